// Stand-in for Minecraft 1.12.2 (BraleLor test host): the client in the host's process.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.settings.GameSettings;

public class Minecraft {
    private static Minecraft instance;
    public final File field_71412_D;
    public EntityPlayerSP field_71439_g;
    public GuiScreen field_71462_r;
    public final GameSettings field_71474_y = new GameSettings();
    public final FontRenderer field_71466_p = new FontRenderer();
    /** The connection to the server, or null. */
    public NetHandlerPlayClient connection;
    /** Tasks for the start of the next client tick, run by the host on the game thread. */
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    public Minecraft(File gameDir) {
        this.field_71412_D = gameDir;
        instance = this;
    }

    public static Minecraft func_71410_x() { return instance; }

    public NetHandlerPlayClient func_147114_u() { return connection; }

    /** Always queued: runs at the start of the next client tick on the game thread. */
    public void func_152344_a(Runnable task) { tasks.add(task); }

    public boolean func_71356_B() { return false; }

    /** Opens a screen (1920x1080 at GUI scale 2) or, with null, closes the open one. */
    public void func_147108_a(GuiScreen screen) {
        field_71462_r = screen;
        if (screen != null) screen.func_146280_a(this, 960, 540);
    }
}
