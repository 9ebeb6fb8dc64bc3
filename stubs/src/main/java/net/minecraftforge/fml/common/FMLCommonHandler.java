// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the FML bus (the same as MinecraftForge.EVENT_BUS) and the server.
package net.minecraftforge.fml.common;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.eventhandler.EventBus;

public class FMLCommonHandler {
    private static final FMLCommonHandler INSTANCE = new FMLCommonHandler();
    private volatile MinecraftServer server;

    public static FMLCommonHandler instance() { return INSTANCE; }

    public EventBus bus() { return MinecraftForge.EVENT_BUS; }

    public MinecraftServer getMinecraftServerInstance() { return server; }

    public void handleServerAboutToStart(MinecraftServer server) { this.server = server; }
}
