// Stand-in for Forge 14.23.5.2847 (BraleLor test host): no coremods are loaded.
package net.minecraftforge.fml.relauncher;

import java.util.ArrayList;
import java.util.List;

public class CoreModManager {
    @SuppressWarnings("unused")
    private static List<Object> loadPlugins = new ArrayList<Object>();
}
