// Stand-in for Minecraft 1.12.2 (BraleLor test host): 6 px per character; records drawn strings while asked.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class FontRenderer {
    /** While not null, each drawn string is added as "\"text\" @x,y" (x,y after the GL11 matrix). */
    public static List<String> recording;

    public int func_78256_a(String text) { return text == null ? 0 : text.length() * 6; }

    public int func_175063_a(String text, float x, float y, int color) {
        List<String> target = recording;
        if (target != null && text != null) target.add("\"" + text + "\" @" + Math.round(GL11.x(x)) + "," + Math.round(GL11.y(y)));
        return (int) x + func_78256_a(text);
    }

    /** Splits the text into lines that fit the width, at spaces where possible. */
    public List<String> func_78271_c(String text, int width) {
        List<String> lines = new ArrayList<String>();
        int max = Math.max(1, width / 6);
        for (String rest : text.split("\n", -1)) {
            while (rest.length() > max) {
                int cut = rest.lastIndexOf(' ', max);
                if (cut <= 0) cut = max;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(rest.charAt(cut) == ' ' ? cut + 1 : cut);
            }
            lines.add(rest);
        }
        return lines;
    }
}
