// Stand-in host (BraleLor test host): the vanilla commands help, op and ban.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.command.CommandBase;
import net.minecraft.command.CommandException;
import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.command.WrongUsageException;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;

final class VanillaCommand extends CommandBase {
    static final String BANNED = "You are banned from this server.";
    private final String name;

    VanillaCommand(String name) { this.name = name; }

    public String func_71517_b() { return name; }

    public int func_82362_a() { return "help".equals(name) ? 0 : 3; }

    public String func_71518_a(ICommandSender sender) {
        return "help".equals(name) ? "/help" : "op".equals(name) ? "/op <player>" : "/ban <name> [reason ...]";
    }

    public void func_184881_a(MinecraftServer server, ICommandSender sender, String[] args) throws CommandException {
        if ("help".equals(name)) {
            // Lists every usable command's usage at once, unlike Minecraft's /help, which shows
            // pages of seven with a header.
            for (ICommand command : server.func_71187_D().func_71555_a().values())
                if (command.func_184882_a(server, sender)) reply(sender, command.func_71518_a(sender));
            return;
        }
        if (args.length < 1 || args[0].isEmpty()) throw new WrongUsageException(func_71518_a(sender));
        PlayerList players = server.func_184103_al();
        String key = args[0].toLowerCase(Locale.ROOT);
        if ("op".equals(name)) {
            // Adds any name, online or not, unlike Minecraft, whose /op fails when the name
            // matches no known profile.
            players.ops.add(key);
            reply(sender, "Opped " + args[0]);
            return;
        }
        StringBuilder reason = new StringBuilder();
        for (int i = 1; i < args.length; i++) reason.append(i > 1 ? " " : "").append(args[i]);
        players.bans.put(key, reason.toString());
        EntityPlayerMP online = players.func_152612_a(args[0]);
        if (online != null) online.field_71135_a.func_194028_b(new TextComponentString(BANNED));
        reply(sender, "Banned player " + args[0]);
    }

    public List<String> func_184883_a(MinecraftServer server, ICommandSender sender, String[] args, BlockPos pos) {
        return args.length == 1 && !"help".equals(name) ? func_71530_a(args, server.func_71213_z()) : new ArrayList<String>();
    }

    private static void reply(ICommandSender sender, String text) { sender.func_145747_a(new TextComponentString(text)); }
}
