// Stand-in for Forge 14.23.5.2847 (BraleLor test host): where a message arrived.
package net.minecraftforge.fml.common.network.simpleimpl;

import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.network.NetHandlerPlayServer;
import net.minecraftforge.fml.relauncher.Side;

public class MessageContext {
    public final Side side;
    private final Object handler;

    public MessageContext(Object handler, Side side) {
        this.handler = handler;
        this.side = side;
    }

    public NetHandlerPlayServer getServerHandler() { return (NetHandlerPlayServer) handler; }

    public NetHandlerPlayClient getClientHandler() { return (NetHandlerPlayClient) handler; }
}
