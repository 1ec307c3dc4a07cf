/*
 * Registering a receiver again replaces it, whereas Fabric API returns false; encode is not part
 * of Fabric API and turns a payload into the game's Frame.
 */
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

import standin.game.Frame;

/** Stand-in for Fabric API's server play networking: receivers by payload id, and sending to a player. */
public final class ServerPlayNetworking {
    public static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.comp_2242(), handler);
    }

    public static void send(class_3222 player, class_8710 payload) {
        player.field_13987.connection.send(encode(PayloadTypeRegistry.playS2C(), payload));
    }

    /** Encodes a payload with the codec registered for its id. */
    public static Frame encode(PayloadTypeRegistry registry, class_8710 payload) {
        class_2960 id = payload.method_56479().comp_2242();
        if (registry.codec(id) == null) throw new IllegalArgumentException("Payload " + id + " is not registered");
        class_2540 buf = new class_2540(Unpooled.buffer());
        registry.codec(id).encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new Frame(id.toString(), data);
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_3222 player, MinecraftServer server) {
    }
}
