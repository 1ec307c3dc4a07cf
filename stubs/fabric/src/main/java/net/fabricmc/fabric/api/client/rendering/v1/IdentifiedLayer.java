package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_9779;

/** Stand-in for Fabric API's identified HUD layer. */
public interface IdentifiedLayer {

    class_2960 id();

    void render(class_332 graphics, class_9779 tickCounter);

    static IdentifiedLayer of(class_2960 id, Layer layer) {
        return new IdentifiedLayer() {
            @Override
            public class_2960 id() {
                return id;
            }

            @Override
            public void render(class_332 graphics, class_9779 tickCounter) {
                layer.render(graphics, tickCounter);
            }
        };
    }

    /**
     * Fabric's of accepts the game's own HUD layer type; this nested interface exists only in the
     * stub.
     */
    interface Layer {
        void render(class_332 graphics, class_9779 tickCounter);
    }
}
