// Stand-in for Minecraft 1.12.2 (BraleLor test host): a chat text.
package net.minecraft.util.text;

public interface ITextComponent {
    /** The plain text. */
    String func_150260_c();
}
