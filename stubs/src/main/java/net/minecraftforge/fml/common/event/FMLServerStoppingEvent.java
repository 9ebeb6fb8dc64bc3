// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the server is stopping.
package net.minecraftforge.fml.common.event;

public class FMLServerStoppingEvent {
}
