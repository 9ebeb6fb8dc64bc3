// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the server has started.
package net.minecraftforge.fml.common.event;

public class FMLServerStartedEvent {
}
