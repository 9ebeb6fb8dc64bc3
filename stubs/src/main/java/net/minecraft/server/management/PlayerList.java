// Stand-in for Minecraft 1.12.2 (BraleLor test host): online players, operators and bans.
package net.minecraft.server.management;

import com.mojang.authlib.GameProfile;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.entity.player.EntityPlayerMP;

public class PlayerList {
    private final List<EntityPlayerMP> players = new CopyOnWriteArrayList<EntityPlayerMP>();
    /** Lower-case operator names. */
    public final Set<String> ops = new HashSet<String>();
    /** Lower-case banned names with their reasons. */
    public final Map<String, String> bans = new LinkedHashMap<String, String>();

    /** The live list of online players. */
    public List<EntityPlayerMP> func_181057_v() { return players; }

    public boolean func_152596_g(GameProfile profile) {
        return profile != null && ops.contains(profile.getName().toLowerCase(Locale.ROOT));
    }

    public EntityPlayerMP func_152612_a(String name) {
        for (EntityPlayerMP player : players) if (player.func_70005_c_().equalsIgnoreCase(name)) return player;
        return null;
    }
}
