// Stand-in for Forge 14.23.5.2847 (BraleLor test host): a mod container holding its metadata.
package net.minecraftforge.fml.common;

import java.io.File;

public class DummyModContainer implements ModContainer {
    private final String modId, name, version;
    private final File source;

    public DummyModContainer(String modId, String name, String version, File source) {
        this.modId = modId;
        this.name = name;
        this.version = version;
        this.source = source;
    }

    public String getModId() { return modId; }

    public String getName() { return name; }

    public String getVersion() { return version; }

    public File getSource() { return source; }

    @Override public String toString() { return modId + "@" + version; }
}
