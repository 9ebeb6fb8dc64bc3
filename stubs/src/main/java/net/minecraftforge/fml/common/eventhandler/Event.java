// Stand-in for Forge 14.23.5.2847 (BraleLor test host): base of bus events.
package net.minecraftforge.fml.common.eventhandler;

public class Event {
}
