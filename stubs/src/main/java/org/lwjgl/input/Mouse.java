// Stand-in for LWJGL 2 (BraleLor test host): the current mouse event, set by the host.
package org.lwjgl.input;

public class Mouse {
    private static int x, y, button = -1, wheel;

    public static int getEventX() { return x; }

    public static int getEventY() { return y; }

    public static int getEventButton() { return button; }

    public static boolean getEventButtonState() { return button >= 0; }

    public static int getEventDWheel() { return wheel; }

    /** Sets the current event: button -1 for none, wheel 0 for none. */
    public static void setEvent(int eventX, int eventY, int eventButton, int eventWheel) {
        x = eventX; y = eventY; button = eventButton; wheel = eventWheel;
    }
}
