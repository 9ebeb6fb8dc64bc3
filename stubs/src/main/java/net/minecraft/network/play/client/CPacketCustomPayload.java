// Stand-in for Minecraft 1.12.2 (BraleLor test host): a client's custom payload packet.
package net.minecraft.network.play.client;

import io.netty.buffer.ByteBuf;

public class CPacketCustomPayload {
    private final String channel;
    private final ByteBuf data;

    public CPacketCustomPayload(String channel, ByteBuf data) { this.channel = channel; this.data = data; }

    public String func_149559_c() { return channel; }

    public ByteBuf func_180760_b() { return data; }
}
