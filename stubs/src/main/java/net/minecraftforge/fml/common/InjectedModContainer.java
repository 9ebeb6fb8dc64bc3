// Stand-in for Forge 14.23.5.2847 (BraleLor test host): a container wrapping another.
package net.minecraftforge.fml.common;

import java.io.File;

public class InjectedModContainer implements ModContainer {
    public final ModContainer wrappedContainer;

    public InjectedModContainer(ModContainer wrapped) { this.wrappedContainer = wrapped; }

    public String getModId() { return wrappedContainer.getModId(); }

    public String getName() { return wrappedContainer.getName(); }

    public String getVersion() { return wrappedContainer.getVersion(); }

    public File getSource() { return wrappedContainer.getSource(); }
}
