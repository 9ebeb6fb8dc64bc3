// Stand-in for Minecraft 1.12.2 (BraleLor test host): a 1920x1080 window at GUI scale 2.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class ScaledResolution {
    public ScaledResolution(Minecraft mc) {}

    public int func_78326_a() { return 960; }

    public int func_78328_b() { return 540; }
}
