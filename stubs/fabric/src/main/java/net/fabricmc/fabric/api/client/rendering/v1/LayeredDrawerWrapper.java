package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Fabric API's HUD layer list: layers are drawn in the order added. */
public final class LayeredDrawerWrapper {
    public final List<IdentifiedLayer> layers = new ArrayList<>();

    public LayeredDrawerWrapper addLayer(IdentifiedLayer layer) {
        layers.add(layer);
        return this;
    }
}
