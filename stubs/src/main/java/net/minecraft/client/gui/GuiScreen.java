// Stand-in for Minecraft 1.12.2 (BraleLor test host): a screen with buttons, input and the clipboard.
package net.minecraft.client.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public class GuiScreen extends Gui {
    private static String clipboard = "";
    public Minecraft field_146297_k;
    public int field_146294_l, field_146295_m;
    public List<GuiButton> field_146292_n = new ArrayList<GuiButton>();
    public FontRenderer field_146289_q;

    /** Sets the client, font and size, then calls initGui. */
    public void func_146280_a(Minecraft mc, int width, int height) {
        field_146297_k = mc;
        field_146289_q = mc.field_71466_p;
        field_146294_l = width;
        field_146295_m = height;
        field_146292_n.clear();
        func_73866_w_();
    }

    public void func_73866_w_() {}

    protected void func_146284_a(GuiButton button) throws IOException {}

    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        for (int i = 0; i < field_146292_n.size(); i++) field_146292_n.get(i).func_191745_a(field_146297_k, mouseX, mouseY, partialTicks);
    }

    /** Presses the first enabled, visible button under the point. */
    protected void func_73864_a(int mouseX, int mouseY, int mouseButton) throws IOException {
        if (mouseButton != 0) return;
        for (int i = 0; i < field_146292_n.size(); i++) {
            GuiButton button = field_146292_n.get(i);
            if (button.func_146116_c(field_146297_k, mouseX, mouseY)) {
                func_146284_a(button);
                return;
            }
        }
    }

    /** The current mouse event: a press goes to mouseClicked. */
    public void func_146274_d() throws IOException {
        if (Mouse.getEventButtonState()) func_73864_a(Mouse.getEventX(), Mouse.getEventY(), Mouse.getEventButton());
    }

    /** The current keyboard event goes to keyTyped. */
    public void func_146282_l() throws IOException {
        if (Keyboard.getEventKeyState()) func_73869_a(Keyboard.getEventCharacter(), Keyboard.getEventKey());
    }

    /** ESC closes the screen. */
    protected void func_73869_a(char typedChar, int keyCode) throws IOException {
        if (keyCode == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(null);
    }

    public boolean func_73868_f() { return true; }

    public static void func_146275_d(String text) { clipboard = text == null ? "" : text; }

    public static String func_146277_j() { return clipboard; }
}
