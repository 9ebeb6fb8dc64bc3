/*
 * Reports the running Forge client's active mods as LoadedMod records, along with the game
 * directory and the file this mod was loaded from. loadedMods reads coremod sources once, then for
 * each active mod picks an origin kind and attaches the Minecraft runtime source and coremod
 * candidates. The platform components mcp, FML and Forge get neither.
 */
package com.bralelor.client.modlist;

import com.bralelor.BraleLor;
import com.bralelor.shared.platform.ClientInstallation;
import com.bralelor.shared.platform.LoadedMod;

import java.io.File;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.InjectedModContainer;
import net.minecraftforge.fml.common.Loader;
import net.minecraftforge.fml.common.MCPDummyContainer;
import net.minecraftforge.fml.common.MinecraftDummyContainer;
import net.minecraftforge.fml.common.ModContainer;

final class ForgeClientInstallation implements ClientInstallation {
    @Override
    public List<LoadedMod> loadedMods() {
        List<LoadedMod> mods = new ArrayList<LoadedMod>();
        // Captured once before the loop so every mod is matched against the same map.
        Map<String, List<File>> coreModSources = CoremodSourceResolver.capture();
        MinecraftDummyContainer minecraft = Loader.instance().getMinecraftModContainer();
        // Stays null when Loader has no Minecraft container, and that null is passed on to every
        // non-platform mod.
        File runtimeSource = minecraft == null ? null : minecraft.getSource();
        for (ModContainer mod : Loader.instance().getActiveModList()) {
            // Platform ids are matched case-insensitively, so "forge" and "FORGE" both count.
            boolean builtIn = isPlatformComponent(mod.getModId());
            String originKind;
            // Only an injected container wrapping the MCP dummy is marked "non-jar"; every other
            // container, injected or not, is "unclassified".
            if (mod instanceof InjectedModContainer
                    && ((InjectedModContainer) mod).wrappedContainer instanceof MCPDummyContainer) {
                originKind = "non-jar";
            } else {
                originKind = "unclassified";
            }
            mods.add(new LoadedMod(
                    mod.getModId(), mod.getName(), mod.getVersion(), mod.getSource(),
                    originKind, builtIn ? null : runtimeSource,
                    builtIn ? Collections.<File>emptyList() : CoremodSourceResolver.candidates(mod, coreModSources)));
        }
        return mods;
    }

    @Override
    public File instanceRoot() {
        return Minecraft.func_71410_x().field_71412_D;
    }

    @Override
    public File selfSource() {
        try {
            final CodeSource source = BraleLor.class.getProtectionDomain().getCodeSource();
            if (source == null || source.getLocation() == null) {
                return null;
            }
            // Converting through a URI handles escaped characters in the path; a non-file URL or
            // malformed URI throws and falls through to null.
            return new File(source.getLocation().toURI());
        } catch (final Throwable ignored) {
            return null;
        }
    }

    private boolean isPlatformComponent(String id) {
        return "mcp".equalsIgnoreCase(id)
                || "FML".equalsIgnoreCase(id)
                || "Forge".equalsIgnoreCase(id);
    }
}
