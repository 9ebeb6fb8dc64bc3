// Stand-in for Forge 14.23.5.2847 (BraleLor test host): network events (the host does not post them).
package net.minecraftforge.fml.common.network;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.common.eventhandler.Event;
import net.minecraftforge.fml.common.network.internal.FMLProxyPacket;

public class FMLNetworkEvent extends Event {
    public static class ServerCustomPacketEvent extends FMLNetworkEvent {
        private final FMLProxyPacket packet;
        private final NetHandlerPlayServer handler;

        public ServerCustomPacketEvent(FMLProxyPacket packet, NetHandlerPlayServer handler) {
            this.packet = packet;
            this.handler = handler;
        }

        public FMLProxyPacket getPacket() { return packet; }

        public NetHandlerPlayServer getHandler() { return handler; }
    }
}
