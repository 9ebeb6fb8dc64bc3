// Stand-in for Minecraft 1.12.2 (BraleLor test host): a connection around a netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;

public class NetworkManager {
    private final Channel channel;

    public NetworkManager(Channel channel) { this.channel = channel; }

    public Channel channel() { return channel; }

    /** True while the channel is open. */
    public boolean func_150724_d() { return channel.isOpen(); }
}
