// Stand-in for Minecraft 1.12.2 (BraleLor test host): the client's own player.
package net.minecraft.client.entity;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.text.ITextComponent;

public class EntityPlayerSP extends EntityPlayer {
    private final Minecraft mc;

    public EntityPlayerSP(Minecraft mc, GameProfile profile) {
        super(profile);
        this.mc = mc;
    }

    /** Sends chat to the server; "/..." runs there as this player's command. */
    public void func_71165_d(String text) {
        NetHandlerPlayClient connection = mc.func_147114_u();
        if (connection != null && connection.func_147298_b().func_150724_d()) connection.server.chat(text);
    }

    public void func_145747_a(ITextComponent message) {}

    public boolean func_70003_b(int permissionLevel, String commandName) { return false; }
}
