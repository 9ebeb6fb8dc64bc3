// Stand-in for Forge 14.23.5.2847 (BraleLor test host): Minecraft's entry of the mod list.
package net.minecraftforge.fml.common;

import java.io.File;

public class MinecraftDummyContainer extends DummyModContainer {
    public MinecraftDummyContainer(File source) { super("minecraft", "Minecraft", "1.12.2", source); }
}
