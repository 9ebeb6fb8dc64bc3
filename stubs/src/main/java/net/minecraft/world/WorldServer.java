// Stand-in for Minecraft 1.12.2 (BraleLor test host): the server's world; its tasks go to the server.
package net.minecraft.world;

import net.minecraft.server.MinecraftServer;

public class WorldServer {
    private final MinecraftServer server;

    public WorldServer(MinecraftServer server) { this.server = server; }

    public void func_152344_a(Runnable task) { server.func_152344_a(task); }

    public MinecraftServer func_73046_m() { return server; }
}
