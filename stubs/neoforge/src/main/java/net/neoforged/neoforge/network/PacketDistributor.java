package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import standin.game.Hooks;

/** Stand-in for NeoForge's PacketDistributor: sends a payload, encoded by its registered codec, to a player. */
public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.connection.send(Hooks.encodePayload.apply(payload));
    }
}
