// Stand-in for Forge 14.23.5.2847 (BraleLor test host): a custom payload as FML sees it.
package net.minecraftforge.fml.common.network.internal;

import io.netty.buffer.ByteBuf;

public class FMLProxyPacket {
    private final ByteBuf payload;
    private final String channel;

    public FMLProxyPacket(ByteBuf payload, String channel) { this.payload = payload; this.channel = channel; }

    public String channel() { return channel; }

    public ByteBuf payload() { return payload; }
}
