package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.Entity;

/** Stand-in for NeoForge's IPayloadContext: the main-thread queue and the player a payload came with. */
public interface IPayloadContext {
    /** Runs the task on the game's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    /** On the server, the ServerPlayer who sent the payload (the stand-in client's player is no entity: null there). */
    Entity player();
}
