// Stand-in for Minecraft 1.12.2 (BraleLor test host): a key binding counting its presses.
package net.minecraft.client.settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyBinding {
    /** The registered bindings. */
    public static final List<KeyBinding> REGISTERED = new CopyOnWriteArrayList<KeyBinding>();
    private final String description, category;
    private final int keyCode;
    private int presses;

    public KeyBinding(String description, int keyCode, String category) {
        this.description = description;
        this.keyCode = keyCode;
        this.category = category;
    }

    public int func_151463_i() { return keyCode; }

    /** True once per press. */
    public boolean func_151468_f() {
        if (presses == 0) return false;
        presses--;
        return true;
    }

    /** A press of this key code on every registered binding for it. */
    public static void press(int keyCode) {
        for (KeyBinding binding : REGISTERED) if (binding.keyCode == keyCode) binding.presses++;
    }

    @Override public String toString() { return description + " (" + category + ")"; }
}
