// Stand-in for Minecraft 1.12.2 (BraleLor test host): base of commands with permission level and helpers.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;

public abstract class CommandBase implements ICommand {
    public int func_82362_a() { return 4; }

    public boolean func_184882_a(MinecraftServer server, ICommandSender sender) {
        return sender.func_70003_b(func_82362_a(), func_71517_b());
    }

    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos pos) {
        return new ArrayList<String>();
    }

    /** The options that start with the last argument, ignoring case. */
    public static List<String> func_71530_a(String[] args, String... options) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> matches = new ArrayList<String>();
        for (String option : options) if (option.toLowerCase(Locale.ROOT).startsWith(last)) matches.add(option);
        return matches;
    }

    /** The online player of that name. */
    public static EntityPlayerMP func_184888_a(MinecraftServer server, ICommandSender sender, String name) throws PlayerNotFoundException {
        EntityPlayerMP player = server.func_184103_al().func_152612_a(name);
        if (player == null) throw new PlayerNotFoundException("commands.generic.player.notFound", name);
        return player;
    }
}
