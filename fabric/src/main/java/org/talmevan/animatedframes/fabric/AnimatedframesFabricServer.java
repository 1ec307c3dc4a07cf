/*
 * Wires the mod into a Fabric dedicated server: it sets the version and config directory, runs the
 * shared init steps, registers one client-to-server and seven server-to-client payload types,
 * listens for CLIENT_HELLO, registers commands and disconnect cleanup, and finally installs
 * FabricPacketSender into AnimatedFramesNetworking. Every payload is a record carrying raw bytes,
 * and its codec copies the whole packet body unchanged. The fields inside are encoded by the
 * sender methods and decoded in the CLIENT_HELLO receiver. Shared code reaches the network only
 * through the installed sender, which builds one buffer per message and hands it to
 * ServerPlayNetworking.send.
 */
package org.talmevan.animatedframes.fabric;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_3222;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.talmevan.animatedframes.AnimatedFramesNetworking;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.ServerCommands;

// ─────────────────────────────────────────────────────────────────────────────
//  Inicializador del lado servidor (Fabric dedicated server)
// ─────────────────────────────────────────────────────────────────────────────
public class AnimatedframesFabricServer implements DedicatedServerModInitializer {

    /**
     * Runs once when the dedicated server loads the mod. The version falls back to "?" when no
     * container with id animatedframes is found, and both the version and the config directory are
     * set before init() and serverInit() run.
     */
    @Override
    public void onInitializeServer() {
        // Versión y directorio de configuración desde el loader
        Animatedframes.setVersion(FabricLoader.getInstance()
                .getModContainer("animatedframes")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?"));
        Animatedframes.setConfigDir(FabricLoader.getInstance().getConfigDir());

        // Inicializar el mod y la parte de servidor
        Animatedframes.init();
        Animatedframes.serverInit();

        // Registrar tipos de payload y receptores
        registerPayloadTypes();
        // Payload types are registered before the receiver because the receiver is keyed by
        // CLIENT_HELLO_TYPE, which the registry must already hold.
        registerReceivers();

        // Registrar comandos del servidor
        CommandRegistrationCallback.EVENT.register(
            (dispatcher, registryAccess, environment) -> ServerCommands.register(dispatcher)
        );

        // Limpieza al desconectar jugadores
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            AnimatedFramesNetworking.onPlayerLeave(handler.method_32311())
        );

        // Conectar el sender al sistema de networking
        AnimatedFramesNetworking.setPlatformSender(new FabricPacketSender());
    }

    private void registerPayloadTypes() {
        // Only CLIENT_HELLO travels client-to-server; every other type registered below is
        // server-to-client, and each type is paired with the codec built for it.
        PayloadTypeRegistry.playC2S().register(
            RawPayloadC2S.CLIENT_HELLO_TYPE,
            RawPayloadC2S.CLIENT_HELLO_CODEC
        );
        PayloadTypeRegistry.playS2C().register(
            RawPayloadS2C.OPEN_DISPLAY_TYPE,
            RawPayloadS2C.OPEN_DISPLAY_CODEC
        );
        PayloadTypeRegistry.playS2C().register(
            RawPayloadS2C.CLOSE_DISPLAY_TYPE,
            RawPayloadS2C.CLOSE_DISPLAY_CODEC
        );
        PayloadTypeRegistry.playS2C().register(
            RawPayloadS2C.CHECK_RESULT_TYPE,
            RawPayloadS2C.CHECK_RESULT_CODEC
        );
        PayloadTypeRegistry.playS2C().register(
            RawPayloadS2C.CLIENT_HELLO_ACK_TYPE,
            RawPayloadS2C.CLIENT_HELLO_ACK_CODEC
        );
        PayloadTypeRegistry.playS2C().register(
            RawPayloadS2C.MEDIA_BEGIN_TYPE,
            RawPayloadS2C.MEDIA_BEGIN_CODEC
        );
        PayloadTypeRegistry.playS2C().register(
            RawPayloadS2C.MEDIA_CHUNK_TYPE,
            RawPayloadS2C.MEDIA_CHUNK_CODEC
        );
        PayloadTypeRegistry.playS2C().register(
            RawPayloadS2C.MEDIA_END_TYPE,
            RawPayloadS2C.MEDIA_END_CODEC
        );
    }

    /**
     * Handles CLIENT_HELLO by parsing the bytes on the receiving thread, then running the hello
     * handler and the acknowledgment on the server thread through execute().
     */
    private void registerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(
            RawPayloadC2S.CLIENT_HELLO_TYPE,
            (payload, context) -> {
                try {
                    net.minecraft.class_2540 buf =
                        new net.minecraft.class_2540(Unpooled.wrappedBuffer(payload.data()));
                    // An empty body yields "unknown" instead of a read error, so a hello without a
                    // version is still handled and acknowledged.
                    String modVersion = buf.isReadable() ? buf.method_19772() : "unknown";
                    // Hello handling and the ack share one task, so they always run in that order
                    // on the server thread.
                    context.server().execute(() -> {
                        AnimatedFramesNetworking.handleClientHelloServer(context.player(), modVersion);
                        AnimatedFramesNetworking.sendClientHelloAck(context.player());
                    });
                } catch (Exception e) {
                    // A failure while decoding is logged by message only and nothing is scheduled,
                    // so no ack goes out for that packet; exceptions thrown later inside the
                    // scheduled task are not caught here.
                    Animatedframes.LOGGER.error(
                        "[FABRIC SERVER] Error procesando CLIENT_HELLO: {}", e.getMessage());
                }
            }
        );
    }

    // ── Implementación de PacketSender usando Fabric Networking API ──────────

    private static class FabricPacketSender implements AnimatedFramesNetworking.PacketSender {

        /**
         * Fields are written in the order fileName, duration, position, scale, volume, and the
         * client must read them in the same order. A null fileName is sent as "" and a null
         * position as "center".
         */
        @Override
        public void sendOpenDisplay(class_3222 player, String fileName, float duration,
                                    String position, float scale, int volume) {
            net.minecraft.class_2540 buf = new net.minecraft.class_2540(Unpooled.buffer());
            buf.method_10814(fileName != null ? fileName : "");
            buf.method_52941(duration);
            buf.method_10814(position != null ? position : "center");
            buf.method_52941(scale);
            buf.method_53002(volume);
            ServerPlayNetworking.send(player,
                new RawPayloadS2C(toBytes(buf), RawPayloadS2C.OPEN_DISPLAY_TYPE));
        }

        /**
         * Close carries no fields, so an empty byte array is sent and the packet type alone
         * signals the action.
         */
        @Override
        public void sendCloseDisplay(class_3222 player) {
            ServerPlayNetworking.send(player,
                new RawPayloadS2C(new byte[0], RawPayloadS2C.CLOSE_DISPLAY_TYPE));
        }

        /**
         * Writes hasMod and then the channel name, with a null channel sent as "NONE".
         */
        @Override
        public void sendCheckResult(class_3222 player, boolean hasMod, String channel) {
            net.minecraft.class_2540 buf = new net.minecraft.class_2540(Unpooled.buffer());
            buf.method_52964(hasMod);
            buf.method_10814(channel != null ? channel : "NONE");
            ServerPlayNetworking.send(player,
                new RawPayloadS2C(toBytes(buf), RawPayloadS2C.CHECK_RESULT_TYPE));
        }

        /**
         * The ack body is the fixed string "1.0", independent of the version the client reported.
         */
        @Override
        public void sendClientHelloAck(class_3222 player) {
            net.minecraft.class_2540 buf = new net.minecraft.class_2540(Unpooled.buffer());
            buf.method_10814("1.0");
            ServerPlayNetworking.send(player,
                new RawPayloadS2C(toBytes(buf), RawPayloadS2C.CLIENT_HELLO_ACK_TYPE));
        }

        @Override
        public void sendSetLang(String lang) {
        }

        /**
         * Starts a media transfer by writing id, name, size and hash, followed by the same display
         * fields as sendOpenDisplay in the same order.
         */
        @Override
        public void sendMediaBegin(class_3222 player, String id, String name,
                                   long size, String hash,
                                   float duration, String position, float scale, int volume) {
            net.minecraft.class_2540 b = new net.minecraft.class_2540(Unpooled.buffer());
            b.method_10814(id);
            b.method_10814(name);
            b.method_52974(size);
            b.method_10814(hash);
            b.method_52941(duration);
            b.method_10814(position);
            b.method_52941(scale);
            b.method_53002(volume);
            ServerPlayNetworking.send(player,
                new RawPayloadS2C(toBytes(b), RawPayloadS2C.MEDIA_BEGIN_TYPE));
        }

        /**
         * Each chunk repeats the transfer id, and data.length is written ahead of the bytes so the
         * reader knows how many follow.
         */
        @Override
        public void sendMediaChunk(class_3222 player, String id, byte[] data) {
            net.minecraft.class_2540 b = new net.minecraft.class_2540(Unpooled.buffer());
            b.method_10814(id);
            b.method_10804(data.length);
            b.method_52983(data);
            ServerPlayNetworking.send(player,
                new RawPayloadS2C(toBytes(b), RawPayloadS2C.MEDIA_CHUNK_TYPE));
        }

        /**
         * Sends only the transfer id.
         */
        @Override
        public void sendMediaEnd(class_3222 player, String id) {
            net.minecraft.class_2540 b = new net.minecraft.class_2540(Unpooled.buffer());
            b.method_10814(id);
            ServerPlayNetworking.send(player,
                new RawPayloadS2C(toBytes(b), RawPayloadS2C.MEDIA_END_TYPE));
        }

        /**
         * Copies the written content into an array sized by writerIndex. For a buffer fresh from
         * Unpooled.buffer() that size equals the bytes written, so a buffer with nothing written
         * gives a zero-length array.
         */
        private static byte[] toBytes(net.minecraft.class_2540 buf) {
            byte[] data = new byte[buf.writerIndex()];
            buf.method_52952(0, data);
            return data;
        }
    }

    // =========================================================================
    //  Record payloads
    // =========================================================================

    public record RawPayloadC2S(byte[] data, class_8710.class_9154<RawPayloadC2S> payloadType) implements class_8710 {
        /**
         * Built from the packet identifier held in AnimatedFramesNetworking, so this id stays in
         * step with the shared networking code.
         */
        public static final class_8710.class_9154<RawPayloadC2S> CLIENT_HELLO_TYPE =
            new class_8710.class_9154(AnimatedFramesNetworking.CLIENT_HELLO_PACKET);

        /**
         * Encoding writes the stored bytes as-is and decoding takes every readable byte, so this
         * codec adds no length prefix and the record holds the entire packet body. Field parsing
         * happens later in the receiver.
         */
        public static final class_9139<class_2540, RawPayloadC2S> CLIENT_HELLO_CODEC =
            class_9139.method_56437(
                (buf, p) -> buf.method_52983(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.method_52979(d);
                    return new RawPayloadC2S(d, CLIENT_HELLO_TYPE);
                }
            );

        /**
         * Returns the type stored in this instance rather than a fixed constant.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return payloadType; }
    }

    /**
     * One record class serves all seven outbound packets. The stored type decides which packet id
     * an instance is sent as, so the type given to the constructor must be the one whose codec was
     * registered for it.
     */
    public record RawPayloadS2C(byte[] data, class_8710.class_9154<RawPayloadS2C> payloadType) implements class_8710 {
        public static final class_8710.class_9154<RawPayloadS2C> OPEN_DISPLAY_TYPE =
            new class_8710.class_9154(AnimatedFramesNetworking.OPEN_DISPLAY_PACKET);
        public static final class_8710.class_9154<RawPayloadS2C> CLOSE_DISPLAY_TYPE =
            new class_8710.class_9154(AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET);
        public static final class_8710.class_9154<RawPayloadS2C> CHECK_RESULT_TYPE =
            new class_8710.class_9154(AnimatedFramesNetworking.CHECK_RESULT_PACKET);
        public static final class_8710.class_9154<RawPayloadS2C> CLIENT_HELLO_ACK_TYPE =
            new class_8710.class_9154(AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET);
        public static final class_8710.class_9154<RawPayloadS2C> MEDIA_BEGIN_TYPE =
            new class_8710.class_9154(AnimatedFramesNetworking.MEDIA_BEGIN_PACKET);
        public static final class_8710.class_9154<RawPayloadS2C> MEDIA_CHUNK_TYPE =
            new class_8710.class_9154(AnimatedFramesNetworking.MEDIA_CHUNK_PACKET);
        public static final class_8710.class_9154<RawPayloadS2C> MEDIA_END_TYPE =
            new class_8710.class_9154(AnimatedFramesNetworking.MEDIA_END_PACKET);

        /**
         * Builds a pass-through codec like CLIENT_HELLO_CODEC, capturing the given type so that
         * decoded instances report it.
         */
        private static class_9139<class_2540, RawPayloadS2C> codec(class_8710.class_9154<RawPayloadS2C> type) {
            return class_9139.method_56437(
                (buf, p) -> buf.method_52983(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.method_52979(d);
                    return new RawPayloadS2C(d, type);
                }
            );
        }

        /**
         * These codec fields must stay below the type constants: static fields initialize in
         * textual order, so a codec moved above its type would capture null.
         */
        public static final class_9139<class_2540, RawPayloadS2C> OPEN_DISPLAY_CODEC =
            codec(OPEN_DISPLAY_TYPE);
        public static final class_9139<class_2540, RawPayloadS2C> CLOSE_DISPLAY_CODEC =
            codec(CLOSE_DISPLAY_TYPE);
        public static final class_9139<class_2540, RawPayloadS2C> CHECK_RESULT_CODEC =
            codec(CHECK_RESULT_TYPE);
        public static final class_9139<class_2540, RawPayloadS2C> CLIENT_HELLO_ACK_CODEC =
            codec(CLIENT_HELLO_ACK_TYPE);
        public static final class_9139<class_2540, RawPayloadS2C> MEDIA_BEGIN_CODEC =
            codec(MEDIA_BEGIN_TYPE);
        public static final class_9139<class_2540, RawPayloadS2C> MEDIA_CHUNK_CODEC =
            codec(MEDIA_CHUNK_TYPE);
        public static final class_9139<class_2540, RawPayloadS2C> MEDIA_END_CODEC =
            codec(MEDIA_END_TYPE);

        /**
         * Same per-instance type lookup as in RawPayloadC2S, which is what lets one record stand
         * for several packet ids.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() { return payloadType; }
    }
}
