// Stand-in for Forge 14.23.5.2847 (BraleLor test host): input events.
package net.minecraftforge.fml.common.gameevent;

import net.minecraftforge.fml.common.eventhandler.Event;

public class InputEvent extends Event {
    /** A key was pressed while no screen was open. */
    public static class KeyInputEvent extends InputEvent {
    }
}
