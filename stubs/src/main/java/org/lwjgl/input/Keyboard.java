// Stand-in for LWJGL 2 (BraleLor test host): key codes and the current keyboard event, set by the host.
package org.lwjgl.input;

public class Keyboard {
    public static final int KEY_ESCAPE = 1, KEY_F8 = 66;
    private static final String[] NAMES = ("ESCAPE 1 2 3 4 5 6 7 8 9 0 MINUS EQUALS BACK TAB Q W E R T Y U I O P LBRACKET RBRACKET"
            + " RETURN LCONTROL A S D F G H J K L SEMICOLON APOSTROPHE GRAVE LSHIFT BACKSLASH Z X C V B N M COMMA PERIOD SLASH"
            + " RSHIFT MULTIPLY LMENU SPACE CAPITAL F1 F2 F3 F4 F5 F6 F7 F8 F9 F10").split(" ");
    private static int key;
    private static char character;

    /** The code of a key name (ESCAPE 1, RETURN 28, F8 66, ...), 0 when unknown. */
    public static int getKeyIndex(String name) {
        for (int i = 0; i < NAMES.length; i++) if (NAMES[i].equals(name)) return i + 1;
        return 0;
    }

    public static String getKeyName(int code) { return code >= 1 && code <= NAMES.length ? NAMES[code - 1] : null; }

    public static int getEventKey() { return key; }

    public static char getEventCharacter() { return character; }

    public static boolean getEventKeyState() { return key != 0; }

    /** Sets the current event: a press of that key (0 for none) typing that character. */
    public static void setEvent(int eventKey, char eventCharacter) { key = eventKey; character = eventCharacter; }
}
