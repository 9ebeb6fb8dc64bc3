// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the Forge version.
package net.minecraftforge.common;

public class ForgeVersion {
    public static String getVersion() { return "14.23.5.2847"; }
}
