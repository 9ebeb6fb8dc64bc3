// Stand-in for Minecraft 1.12.2 (BraleLor test host): the dedicated server, also the console command sender.
package net.minecraft.server;

import java.io.PrintStream;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.command.ICommandSender;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.management.PlayerList;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;

public class MinecraftServer implements ICommandSender {
    /** Console replies, chat and disconnects print here. */
    public final PrintStream out;
    /** Tasks for the start of the next tick, run by the host on the game thread. */
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();
    /** Connections closed by a disconnect, removed from the player list by the host's network tick. */
    public final Queue<NetHandlerPlayServer> closed = new ConcurrentLinkedQueue<NetHandlerPlayServer>();
    private final PlayerList players = new PlayerList();
    private final ServerCommandManager commands = new ServerCommandManager(this);
    private final WorldServer world = new WorldServer(this);

    public MinecraftServer(PrintStream out) { this.out = out; }

    /** Always queued: runs at the start of the next tick on the game thread. */
    public void func_152344_a(Runnable task) { tasks.add(task); }

    public boolean func_71262_S() { return true; }

    /** The integrated server's owner; none on a dedicated server. */
    public String func_71214_G() { return null; }

    public PlayerList func_184103_al() { return players; }

    public ServerCommandManager func_71187_D() { return commands; }

    public WorldServer func_71218_a(int dimension) { return world; }

    public String[] func_71213_z() {
        List<EntityPlayerMP> online = players.func_181057_v();
        String[] names = new String[online.size()];
        for (int i = 0; i < names.length; i++) names[i] = online.get(i).func_70005_c_();
        return names;
    }

    public String func_70005_c_() { return "Server"; }

    public void func_145747_a(ITextComponent message) { out.println("[console] " + message.func_150260_c()); }

    public boolean func_70003_b(int permissionLevel, String commandName) { return true; }
}
