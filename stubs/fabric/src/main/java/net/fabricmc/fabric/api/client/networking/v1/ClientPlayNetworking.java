/*
 * Registering a payload id again replaces its receiver here, whereas Fabric API keeps the first
 * receiver and returns false.
 */
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;

/** Stand-in for Fabric API's client play networking: receivers by payload id, and sending to the server. */
public final class ClientPlayNetworking {
    public static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    public static <T extends class_8710> void registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        RECEIVERS.put(type.comp_2242(), handler);
    }

    public static void send(class_8710 payload) {
        if (class_310.method_1551().method_1562() == null) throw new IllegalStateException("Cannot send packets when not in game!");
        class_310.method_1551().method_1562().connection.send(ServerPlayNetworking.encode(PayloadTypeRegistry.playC2S(), payload));
    }

    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    public record Context(class_310 client) {
    }
}
