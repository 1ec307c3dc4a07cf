package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Stand-in for Forge's player events: the player they are about. */
public class PlayerEvent extends Event {
    private final Entity entity;

    public PlayerEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** A player left the server. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Entity entity) {
            super(entity);
        }
    }
}
