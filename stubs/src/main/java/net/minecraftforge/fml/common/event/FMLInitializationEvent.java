// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the initialization lifecycle event.
package net.minecraftforge.fml.common.event;

public class FMLInitializationEvent {
}
