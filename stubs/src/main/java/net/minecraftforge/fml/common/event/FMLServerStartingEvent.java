// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the server is starting; commands register here.
package net.minecraftforge.fml.common.event;

import net.minecraft.command.ICommand;
import net.minecraft.server.MinecraftServer;

public class FMLServerStartingEvent {
    private final MinecraftServer server;

    public FMLServerStartingEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public void registerServerCommand(ICommand command) { server.func_71187_D().func_71560_a(command); }
}
