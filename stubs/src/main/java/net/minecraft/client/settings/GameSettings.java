// Stand-in for Minecraft 1.12.2 (BraleLor test host): client settings.
package net.minecraft.client.settings;

public class GameSettings {
    /** The GUI is hidden (F1). */
    public boolean field_74319_N;
}
