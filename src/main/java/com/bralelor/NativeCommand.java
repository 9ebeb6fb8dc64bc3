/*
 * Provides the "/bralelor" command. Execution hands the arguments, the result of the sender's
 * level-3 check for "bralelor" and the sender's name to BraleLor.SERVICE, together with a callback
 * that reloads BraleLor.CONFIG. Each line the service returns is sent back to the sender.
 */
package com.bralelor;

import net.minecraft.src.ChatMessageComponent;
import net.minecraft.src.CommandBase;
import net.minecraft.src.ICommand;
import net.minecraft.src.ICommandSender;

public final class NativeCommand extends CommandBase
{
    public int compareTo(Object other)
    {
        return super.func_71525_a((ICommand) other);
    }

    public String func_71517_b()
    {
        return "bralelor";
    }

    public String func_71518_a(ICommandSender sender)
    {
        return "/bralelor status|reload|hashupdates|hashupdate accept|reject <key> <hash>";
    }

    public int func_82362_a()
    {
        return 0;
    }

    public void func_71515_b(ICommandSender sender, String[] args)
    {
        // With no service set, the command returns without sending the sender anything.
        if (BraleLor.SERVICE == null)
        {
            return;
        }
        // The service decides whether the reload callback runs, and each line it returns is sent
        // as its own chat message with the "[BraleLor] " prefix.
        for (String line : BraleLor.SERVICE.command(args, sender.func_70003_b(3, "bralelor"), sender.func_70005_c_(), new Runnable()
        {
            @Override
            public void run()
            {
                BraleLor.CONFIG.reload();
            }
        }))
        {
            sender.func_70006_a(ChatMessageComponent.func_111066_d("[BraleLor] " + line));
        }
    }
}
