// Stand-in for Minecraft 1.12.2 (BraleLor test host): a player with its profile.
package net.minecraft.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.command.ICommandSender;

public abstract class EntityPlayer implements ICommandSender {
    private final GameProfile profile;

    protected EntityPlayer(GameProfile profile) { this.profile = profile; }

    public GameProfile func_146103_bH() { return profile; }

    public String func_70005_c_() { return profile.getName(); }
}
