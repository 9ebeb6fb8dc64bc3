// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the side of a connection.
package net.minecraftforge.fml.relauncher;

public enum Side { CLIENT, SERVER }
