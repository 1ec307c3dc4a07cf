/*
 * Writes channel ids as UTF-8 text joined by NUL bytes; reading splits on NUL, drops empty pieces
 * and splits each at its first colon.
 */
package net.neoforged.neoforge.network.payload;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for NeoForge's minecraft:register payload: the channel names a side listens on, NUL-separated. */
public record MinecraftRegisterPayload(Set<ResourceLocation> newChannels) implements CustomPacketPayload {
    public static final Type<MinecraftRegisterPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("minecraft", "register"));
    public static final StreamCodec<FriendlyByteBuf, MinecraftRegisterPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> buf.writeBytes(payload.newChannels.stream().map(ResourceLocation::toString)
                    .collect(Collectors.joining("\0")).getBytes(StandardCharsets.UTF_8)),
            buf -> {
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                return new MinecraftRegisterPayload(Arrays.stream(new String(data, StandardCharsets.UTF_8).split("\0"))
                        .filter(name -> !name.isEmpty()).map(name -> name.split(":", 2))
                        .map(parts -> ResourceLocation.fromNamespaceAndPath(parts[0], parts[1])).collect(Collectors.toSet()));
            });

    @Override
    public Type<MinecraftRegisterPayload> type() {
        return TYPE;
    }
}
