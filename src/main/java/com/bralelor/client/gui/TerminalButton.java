/*
 * Draws a 20-pixel-high button as flat rectangles with a one-pixel border and a centred label
 * instead of vanilla textures, colouring border, fill and text by enabled and hover state.
 */
package com.bralelor.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;

/** Custom-drawn button that does not use Minecraft's vanilla widget textures. */
public final class TerminalButton extends GuiButton {
    public TerminalButton(int id, int x, int y, int width, String label) { super(id, x, y, width, 20, label); }

    @Override
    public void func_191745_a(Minecraft minecraft, int mouseX, int mouseY, float partialTicks) {
        // Hidden buttons draw nothing and skip the hover update.
        if (!field_146125_m) return;
        // Hover is recomputed every frame, with the right and bottom edges excluded.
        field_146123_n = mouseX >= field_146128_h && mouseY >= field_146129_i
            && mouseX < field_146128_h + field_146120_f && mouseY < field_146129_i + field_146121_g;
        // The disabled colour wins over hover, so a disabled button never lights up.
        int outer = !field_146124_l ? 0xFF33433A : field_146123_n ? 0xFF62D98B : 0xFF356B49;
        int inner = field_146123_n ? 0xD0223028 : 0xC0121915;
        func_73734_a(field_146128_h, field_146129_i, field_146128_h + field_146120_f, field_146129_i + field_146121_g, outer);
        func_73734_a(field_146128_h + 1, field_146129_i + 1, field_146128_h + field_146120_f - 1,
            field_146129_i + field_146121_g - 1, inner);
        int textColor = !field_146124_l ? 0xFF667069 : field_146123_n ? 0xFFB9FFD0 : 0xFF7FDDA0;
        func_73732_a(minecraft.field_71466_p, field_146126_j, field_146128_h + field_146120_f / 2, field_146129_i + 6, textColor);
    }
}
