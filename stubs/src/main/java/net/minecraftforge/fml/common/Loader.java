// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the active mod list.
package net.minecraftforge.fml.common;

import java.util.Collections;
import java.util.List;

public class Loader {
    private static Loader instance;
    private final List<ModContainer> mods;
    private final MinecraftDummyContainer minecraft;

    public Loader(List<ModContainer> mods, MinecraftDummyContainer minecraft) {
        this.mods = Collections.unmodifiableList(mods);
        this.minecraft = minecraft;
        instance = this;
    }

    /**
     * Null until constructed, unlike Forge, which creates the instance lazily.
     */
    public static Loader instance() { return instance; }

    public List<ModContainer> getActiveModList() { return mods; }

    public MinecraftDummyContainer getMinecraftModContainer() { return minecraft; }
}
