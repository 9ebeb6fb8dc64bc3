// Stand-in for Minecraft 1.12.2 (BraleLor test host): the server's side of a player's connection.
package net.minecraft.network;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;

public class NetHandlerPlayServer {
    private final MinecraftServer server;
    public final NetworkManager field_147371_a;
    public final EntityPlayerMP field_147369_b;

    public NetHandlerPlayServer(MinecraftServer server, NetworkManager manager, EntityPlayerMP player) {
        this.server = server;
        this.field_147371_a = manager;
        this.field_147369_b = player;
        player.field_71135_a = this;
    }

    /** Disconnect: closes the channel and prints the reason; the host's network tick removes the player. */
    public void func_194028_b(ITextComponent reason) {
        if (!field_147371_a.func_150724_d()) return;
        field_147371_a.channel().close();
        server.out.println(field_147369_b.func_70005_c_() + " disconnected: " + reason.func_150260_c());
        server.closed.add(this);
    }

    /** Chat from this player, handled on the server's next tick: "/..." runs as the player's command. */
    public void chat(final String text) {
        server.func_152344_a(new Runnable() {
            public void run() {
                if (text.startsWith("/")) server.func_71187_D().func_71556_a(field_147369_b, text);
                else server.out.println("<" + field_147369_b.func_70005_c_() + "> " + text);
            }
        });
    }
}
