// Stand-in for Minecraft 1.12.2 (BraleLor test host): the client's side of its connection.
package net.minecraft.client.network;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.network.NetworkManager;

public class NetHandlerPlayClient {
    private final NetworkManager manager;
    /** The server's side of this connection (the in-process network delivers there). */
    public final NetHandlerPlayServer server;

    public NetHandlerPlayClient(NetworkManager manager, NetHandlerPlayServer server) {
        this.manager = manager;
        this.server = server;
    }

    public NetworkManager func_147298_b() { return manager; }
}
