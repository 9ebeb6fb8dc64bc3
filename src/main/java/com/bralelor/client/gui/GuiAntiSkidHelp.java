/*
 * Shows a scrollable, locally bundled administrator guide with buttons to go back, open the config
 * folder or the guide file through the operating system, and copy a sample managed-path JSON to
 * the clipboard. Initialisation lays out four buttons in two columns and wraps the guide text into
 * display lines. The wheel handler and clampScroll keep the scroll offset inside those lines, and
 * drawing renders the visible window plus the notice left by the last button action. Escape or
 * BACK returns to the parent screen.
 */
package com.bralelor.client.gui;

import com.bralelor.BraleLor;
import com.bralelor.config.AdministratorGuide;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Bundled offline operator guide. The interface never performs network access. */
public final class GuiAntiSkidHelp extends GuiScreen {
    /**
     * Copied to the clipboard by button 4: a single rule keyed "hmg-packs" with its path and type.
     */
    private static final String MANAGED_EXAMPLE = "{\n  \"hmg-packs\": {\n    \"path\": \"handmadeguns_Packs\",\n    \"type\": \"directory\"\n  }\n}";

    private final GuiScreen parent;
    private final List<String> lines = new ArrayList<String>();
    /**
     * Index of the first visible wrapped line, kept between 0 and lines.size() minus the visible
     * line count by clampScroll.
     */
    private int scroll;
    /**
     * Result of the last button action; an empty string draws nothing, and a "[WARN]" prefix
     * selects the amber colour.
     */
    private String notice = "";

    public GuiAntiSkidHelp(GuiScreen parent) { this.parent = parent; }

    @Override
    public void func_73866_w_() {
        // Clearing first keeps a repeated initialisation from stacking duplicate buttons.
        field_146292_n.clear();
        int gap = 4;
        // Each column is at most 180 wide, otherwise half of the width left after a 24-pixel
        // margin and the gap; at width 300 that is (300-28)/2 = 136, and x = (300-276)/2 = 12
        // centres the pair.
        int width = Math.min(180, (field_146294_l - 24 - gap) / 2);
        int x = (field_146294_l - (width * 2 + gap)) / 2;
        // The two rows sit 24 pixels apart so the 20-pixel-high buttons leave a 4-pixel gap,
        // matching the column gap.
        field_146292_n.add(new TerminalButton(1, x, field_146295_m - 50, width, "BACK"));
        field_146292_n.add(new TerminalButton(2, x + width + gap, field_146295_m - 50, width, "OPEN CONFIG FOLDER"));
        field_146292_n.add(new TerminalButton(3, x, field_146295_m - 26, width, "OPEN HOW_TO_USE"));
        field_146292_n.add(new TerminalButton(4, x + width + gap, field_146295_m - 26, width, "COPY PATH EXAMPLE"));
        // Rewrapped here because the screen width may have changed since the last initialisation.
        rebuildLines();
    }

    private void rebuildLines() {
        lines.clear();
        // At least 120 pixels; a 400-pixel-wide screen wraps at 352.
        int wrapWidth = Math.max(120, field_146294_l - 48);
        // Carriage returns are stripped and the limit of -1 keeps trailing empty paragraphs, so
        // blank lines in the guide survive as spacers.
        for (String paragraph : AdministratorGuide.bundledText().replace("\r", "").split("\n", -1)) {
            if (paragraph.length() == 0) lines.add("");
            else lines.addAll(field_146289_q.func_78271_c(paragraph, wrapWidth));
        }
        // The wrapped line count may have shrunk, so the old scroll offset is clamped again.
        clampScroll();
    }

    @Override
    protected void func_146284_a(GuiButton button) {
        // Button ids match the ones assigned in initialisation.
        if (button.field_146127_k == 1) field_146297_k.func_147108_a(parent);
        else if (button.field_146127_k == 2) open(BraleLor.instance.getPaths().directory(), "config folder");
        else if (button.field_146127_k == 3) open(BraleLor.instance.getPaths().administratorGuide(), "HOW_TO_USE.txt");
        else if (button.field_146127_k == 4) {
            // Puts the example on the system clipboard; only the notice confirms it.
            GuiScreen.func_146275_d(MANAGED_EXAMPLE);
            notice = "[PASS] Local managed-path example copied.";
        }
    }

    /**
     * Any failure, whether missing desktop support, no OPEN action or an exception from open
     * itself, ends as a "[WARN]" notice instead of propagating.
     */
    private void open(File target, String label) {
        try {
            // Uses the AWT desktop integration API rather than platform-specific commands.
            if (!Desktop.isDesktopSupported()) throw new UnsupportedOperationException("Desktop integration is unavailable");
            Desktop desktop = Desktop.getDesktop();
            if (!desktop.isSupported(Desktop.Action.OPEN)) throw new UnsupportedOperationException("OS open action is unavailable");
            desktop.open(target);
            notice = "[PASS] Opened " + label + ".";
        } catch (Exception exception) {
            notice = "[WARN] Could not open " + label + ": " + exception.getMessage();
            // Logging only happens when both the mod instance and its logger exist.
            if (BraleLor.instance != null && BraleLor.instance.getLogger() != null) {
                BraleLor.instance.getLogger().warn("[BraleLor] Could not open " + target + " using desktop integration.", exception);
            }
        }
    }

    @Override
    public void func_146274_d() throws IOException {
        super.func_146274_d();
        int wheel = Mouse.getEventDWheel();
        if (wheel != 0) {
            // Only the sign of the wheel delta counts: scrolling up moves three lines toward the
            // start, scrolling down three toward the end.
            scroll += wheel > 0 ? -3 : 3;
            clampScroll();
        }
    }

    @Override
    protected void func_73869_a(char typed, int key) throws IOException {
        // Escape returns to the parent screen instead of the default close.
        if (key == Keyboard.KEY_ESCAPE) field_146297_k.func_147108_a(parent);
        else super.func_73869_a(typed, key);
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) {
        func_73734_a(0, 0, field_146294_l, field_146295_m, 0xF0080C09);
        func_73732_a(field_146289_q, "HOW TO USE BRALELOR", field_146294_l / 2, 10, 0x78D99A);
        func_73732_a(field_146289_q, "Scroll with the mouse wheel  |  Offline administrator guide", field_146294_l / 2, 22, 0x789180);

        int y = 38;
        int contentBottom = field_146295_m - 62;
        // Height minus 102 pixels of header and button space, divided by the 10-pixel line height
        // and at least 1; a 240-pixel-high screen shows 13 lines, and clampScroll must use the
        // same formula.
        int visibleLines = Math.max(1, (field_146295_m - 102) / 10);
        for (int index = scroll; index < lines.size() && index < scroll + visibleLines; index++) {
            String line = lines.get(index);
            // Lines made only of capitals, spaces, slashes and hyphens, at least two characters
            // long, count as headings and take the green heading colour.
            int color = line.matches("[A-Z][A-Z /-]+") ? 0x78D99A : 0xD8E5DC;
            func_73731_b(field_146289_q, line, 24, y, color);
            y += 10;
        }
        if (notice.length() > 0) {
            func_73732_a(field_146289_q, notice, field_146294_l / 2, contentBottom, notice.startsWith("[WARN]") ? 0xE2B85C : 0x789180);
        }
        // Shows the 1-based first visible line over the total, with a total of 1 when the guide is
        // empty.
        func_73731_b(field_146289_q, (scroll + 1) + " / " + Math.max(1, lines.size()), 12, contentBottom, 0x789180);
        // Buttons are drawn last so they sit above the text.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    private void clampScroll() {
        int visibleLines = Math.max(1, (field_146295_m - 102) / 10);
        // With 50 lines and 13 visible, the offset stays within 0..37; with fewer lines than fit,
        // it is pinned at 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, lines.size() - visibleLines)));
    }
}
