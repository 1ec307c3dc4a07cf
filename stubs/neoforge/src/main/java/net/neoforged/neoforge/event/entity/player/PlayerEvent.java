package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's PlayerEvent (game bus): an event about a player. */
public abstract class PlayerEvent extends Event {
    private final Entity entity;

    protected PlayerEvent(Entity entity) {
        this.entity = entity;
    }

    /** The player (a Player in NeoForge; the stand-in game's players are entities). */
    public Entity getEntity() {
        return entity;
    }

    /** A player left the server. */
    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(ServerPlayer player) {
            super(player);
        }
    }
}
