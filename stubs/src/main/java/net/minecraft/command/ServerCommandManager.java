// Stand-in for Minecraft 1.12.2 (BraleLor test host): runs and completes server commands.
package net.minecraft.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;

import org.apache.logging.log4j.LogManager;

public class ServerCommandManager {
    private final MinecraftServer server;
    private final Map<String, ICommand> commands = new TreeMap<String, ICommand>();

    /**
     * Starts empty, unlike Minecraft, whose constructor registers the vanilla commands.
     */
    public ServerCommandManager(MinecraftServer server) { this.server = server; }

    public ICommand func_71560_a(ICommand command) {
        // Aliases are not mapped, unlike Minecraft, which also registers each alias.
        commands.put(command.func_71517_b().toLowerCase(Locale.ROOT), command);
        return command;
    }

    public Map<String, ICommand> func_71555_a() { return commands; }

    /** Runs one command line (leading / optional); 1 when it ran. */
    public int func_71556_a(ICommandSender sender, String line) {
        line = line.trim();
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split(" ");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        ICommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            // Plain English text, unlike Minecraft, which replies with red translatable
            // components.
            reply(sender, "Unknown command. Try /help for a list of commands");
        } else if (!command.func_184882_a(server, sender)) {
            reply(sender, "You do not have permission to use this command");
        } else {
            try {
                command.func_184881_a(server, sender, args);
                // Always 1, with no @-selector expansion, unlike Minecraft, which returns how many
                // selected targets the command ran on.
                return 1;
            } catch (WrongUsageException usage) {
                reply(sender, "Usage: " + format(usage));
            } catch (CommandException failure) {
                reply(sender, format(failure));
            } catch (Throwable failure) {
                LogManager.getLogger("minecraft").error("Couldn't process command: " + line, failure);
                reply(sender, "An unknown error occurred while attempting to perform this command: " + failure);
            }
        }
        return 0;
    }

    /** Command names for the first word, else the command's own completions. */
    public List<String> func_180524_a(ICommandSender sender, String line, BlockPos pos) {
        if (line.startsWith("/")) line = line.substring(1);
        String[] words = line.split(" ", -1);
        if (words.length == 1) {
            List<String> names = new ArrayList<String>();
            for (ICommand command : commands.values())
                if (command.func_184882_a(server, sender)) names.add(command.func_71517_b());
            return CommandBase.func_71530_a(words, names.toArray(new String[0]));
        }
        ICommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || !command.func_184882_a(server, sender)) return new ArrayList<String>();
        return command.func_184883_a(server, sender, Arrays.copyOfRange(words, 1, words.length), pos);
    }

    private static String format(CommandException failure) {
        String message = failure.getMessage();
        Object[] args = failure.func_74844_a();
        if ("commands.generic.player.notFound".equals(message))
            return args.length == 0 ? "That player cannot be found" : "Player " + args[0] + " cannot be found";
        if (message.contains("%")) return String.format(message, args);
        StringBuilder text = new StringBuilder(message);
        for (Object arg : args) text.append(' ').append(arg);
        return text.toString();
    }

    private static void reply(ICommandSender sender, String text) {
        sender.func_145747_a(new TextComponentString(text));
    }
}
