// Stand-in for Minecraft 1.12.2 (BraleLor test host): a connected player on the server.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.NetHandlerPlayServer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.world.WorldServer;

public class EntityPlayerMP extends EntityPlayer {
    private final MinecraftServer server;
    public NetHandlerPlayServer field_71135_a;

    public EntityPlayerMP(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    public WorldServer func_71121_q() { return server.func_71218_a(0); }

    public void func_145747_a(ITextComponent message) {
        server.out.println("[chat to " + func_70005_c_() + "] " + message.func_150260_c());
    }

    /** Operators have level 4, everyone else 0. */
    public boolean func_70003_b(int permissionLevel, String commandName) {
        // Ops get 4, non-ops pass level 0; Minecraft reads per-op levels and refuses non-ops most
        // commands.
        return permissionLevel <= (server.func_184103_al().func_152596_g(func_146103_bH()) ? 4 : 0);
    }
}
