/*
 * Registers a key binding, F8 by default, that opens the BraleLor screen, and after each full HUD
 * pass draws the single text line from ClientModlistScanner.overlay() near the bottom-right
 * corner.
 */
package com.bralelor.client.gui;

import com.bralelor.client.modlist.ClientModlistScanner;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.InputEvent;

import org.lwjgl.input.Keyboard;

public final class ClientGuiHandler {
  private final KeyBinding open = new KeyBinding("key.bralelor.gui", Keyboard.KEY_F8, "key.categories.bralelor");
  public ClientGuiHandler() { ClientRegistry.registerKeyBinding(open); }
  @SubscribeEvent public void onKey(InputEvent.KeyInputEvent event) { if (open.func_151468_f()) Minecraft.func_71410_x().func_147108_a(new GuiBraleLor()); }
  @SubscribeEvent public void renderVerification(RenderGameOverlayEvent.Post event) {
    Minecraft mc = Minecraft.func_71410_x();
    // Draws at most once per frame, on the ALL pass, and only in game with no screen open and the
    // HUD not hidden by the settings flag.
    if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || mc.field_71439_g == null || mc.field_71462_r != null || mc.field_71474_y.field_74319_N) return;
    String text = ClientModlistScanner.overlay();
    // The text sits 6 px from the right edge and is clamped to x ≥ 6, so 100 px of text on a 427
    // px screen starts at x = 321, 74 px above the bottom.
    if (text != null) mc.field_71466_p.func_175063_a(text, Math.max(6, event.getResolution().func_78326_a() - mc.field_71466_p.func_78256_a(text) - 6), event.getResolution().func_78328_b() - 74, 0xEEEEEE);
  }
}
