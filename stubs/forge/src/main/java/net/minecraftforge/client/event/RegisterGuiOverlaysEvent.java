package net.minecraftforge.client.event;

import java.util.List;

import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.neoforged.bus.api.Event;

/** Stand-in for Forge's RegisterGuiOverlaysEvent (mod bus): HUD overlays in drawing order. */
public class RegisterGuiOverlaysEvent extends Event {
    private final List<IGuiOverlay> overlays;

    /** Overlays registered go into the given list, last drawn last. */
    public RegisterGuiOverlaysEvent(List<IGuiOverlay> overlays) {
        this.overlays = overlays;
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        overlays.add(overlay);
    }
}
