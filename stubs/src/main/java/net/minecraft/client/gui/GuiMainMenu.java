// Stand-in for Minecraft 1.12.2 (BraleLor test host): the title screen (the host never opens it).
package net.minecraft.client.gui;

public class GuiMainMenu extends GuiScreen {
}
