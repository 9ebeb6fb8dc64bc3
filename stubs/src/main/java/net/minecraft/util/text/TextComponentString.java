// Stand-in for Minecraft 1.12.2 (BraleLor test host): a plain chat text.
package net.minecraft.util.text;

public class TextComponentString implements ITextComponent {
    private final String text;

    public TextComponentString(String text) { this.text = text; }

    public String func_150260_c() { return text; }

    /**
     * Gives the bare text here; Minecraft's toString also lists siblings and style.
     */
    @Override public String toString() { return text; }
}
