// Stand-in for Forge 14.23.5.2847 (BraleLor test host): the in-game overlay render event.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.ScaledResolution;
import net.minecraftforge.fml.common.eventhandler.Event;

public class RenderGameOverlayEvent extends Event {
    /**
     * Only four element types; Forge also has CROSSHAIRS, HEALTH, EXPERIENCE and more.
     */
    public enum ElementType { ALL, HOTBAR, CHAT, TEXT }

    private final ScaledResolution resolution;
    private final ElementType type;

    public RenderGameOverlayEvent(ScaledResolution resolution, ElementType type) {
        this.resolution = resolution;
        this.type = type;
    }

    public ElementType getType() { return type; }

    public ScaledResolution getResolution() { return resolution; }

    public static class Post extends RenderGameOverlayEvent {
        public Post(ScaledResolution resolution, ElementType type) { super(resolution, type); }
    }
}
