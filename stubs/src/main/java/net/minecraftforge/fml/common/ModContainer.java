// Stand-in for Forge 14.23.5.2847 (BraleLor test host): a loaded mod.
package net.minecraftforge.fml.common;

import java.io.File;

public interface ModContainer {
    String getModId();

    String getName();

    String getVersion();

    File getSource();
}
