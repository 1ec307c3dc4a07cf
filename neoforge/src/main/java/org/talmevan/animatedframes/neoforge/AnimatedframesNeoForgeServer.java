/*
 * Sets up the animatedframes mod on a NeoForge dedicated server: it passes the mod version and
 * config directory to the shared core, starts it, and hooks command registration, player logout
 * and payload registration into the event buses. The networking layer reaches players through the
 * nested sender, which packs each message into a byte array and sends it as a raw payload record.
 * Every registered payload type uses a codec that copies bytes through unchanged, so the field
 * layout lives entirely in the sender methods and in the CLIENT_HELLO reader.
 */
package org.talmevan.animatedframes.neoforge;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.talmevan.animatedframes.AnimatedFramesNetworking;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.PluginChannelHandler;
import org.talmevan.animatedframes.ServerCommands;

/**
 * NeoForge dedicated server; uses {@link RegisterPayloadHandlersEvent}.
 */
@Mod(value = "animatedframes", dist = Dist.DEDICATED_SERVER)
public class AnimatedframesNeoForgeServer {
    /**
     * Runs once when the mod loads; the version and config directory are set before init() and
     * serverInit() are called, and the platform sender is installed last.
     */
    public AnimatedframesNeoForgeServer(final IEventBus modBus) {
        Animatedframes.setVersion(ModLoadingContext.get().getActiveContainer().getModInfo().getVersion().toString());
        Animatedframes.setConfigDir(FMLPaths.CONFIGDIR.get());
        Animatedframes.init();
        Animatedframes.serverInit();
        modBus.addListener(this::registerPayloads);
        NeoForge.EVENT_BUS.addListener(this::registerServerCommands);

        // Clean up on player leave
        NeoForge.EVENT_BUS.addListener(this::onPlayerLeave);

        // Wire platform sender
        AnimatedFramesNetworking.setPlatformSender(new NeoForgePacketSender());
    }

    /**
     * Hands the command dispatcher from NeoForge's command event to the shared command
     * definitions.
     */
    private void registerServerCommands(net.neoforged.neoforge.event.RegisterCommandsEvent event) {
        ServerCommands.register(event.getDispatcher());
    }

    /**
     * Logout events are filtered to ServerPlayer so the networking layer only receives server-side
     * players.
     */
    private void onPlayerLeave(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            AnimatedFramesNetworking.onPlayerLeave(player);
        }
    }

    /**
     * Everything is registered under the "animatedframes" namespace; each registration pairs a
     * payload type with the codec that turns it into bytes.
     */
    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        var registrar = event.registrar("animatedframes");

        // Client -> Server: CLIENT_HELLO
        registrar.playToServer(
            RawPayloadC2S.CLIENT_HELLO_TYPE,
            RawPayloadC2S.CLIENT_HELLO_CODEC,
            this::handleClientHello
        );

        // Server -> Client handlers (needed for registration, server doesn't process them)
        registrar.playToClient(
            RawPayloadS2C.OPEN_DISPLAY_TYPE,
            RawPayloadS2C.OPEN_DISPLAY_CODEC,
            (payload, context) -> {}
        );

        // The same empty-handler pattern follows for each server-to-client type, so the server can
        // send it even though it never handles one.
        registrar.playToClient(
            RawPayloadS2C.CLOSE_DISPLAY_TYPE,
            RawPayloadS2C.CLOSE_DISPLAY_CODEC,
            (payload, context) -> {}
        );

        registrar.playToClient(
            RawPayloadS2C.CHECK_RESULT_TYPE,
            RawPayloadS2C.CHECK_RESULT_CODEC,
            (payload, context) -> {}
        );

        registrar.playToClient(
            RawPayloadS2C.CLIENT_HELLO_ACK_TYPE,
            RawPayloadS2C.CLIENT_HELLO_ACK_CODEC,
            (payload, context) -> {}
        );

        // The media transfer messages are registered in the same way; their codecs come from the
        // codec(type) helper.
        registrar.playToClient(RawPayloadS2C.MEDIA_BEGIN_TYPE, RawPayloadS2C.MEDIA_BEGIN_CODEC, (p, c) -> {});
        registrar.playToClient(RawPayloadS2C.MEDIA_CHUNK_TYPE, RawPayloadS2C.MEDIA_CHUNK_CODEC, (p, c) -> {});
        registrar.playToClient(RawPayloadS2C.MEDIA_END_TYPE, RawPayloadS2C.MEDIA_END_CODEC, (p, c) -> {});

        // Optional plugin message channels
        registrar.playBidirectional(
            RawPluginPayload.DISPLAY_TYPE,
            RawPluginPayload.DISPLAY_CODEC,
            this::handlePluginDisplay
        ).optional();

        // Both plugin channels are marked optional, so a peer that lacks them can still connect.
        registrar.playBidirectional(
            RawPluginPayload.TEST_TYPE,
            RawPluginPayload.TEST_CODEC,
            this::handlePluginTest
        ).optional();
    }

    /**
     * The decoded bytes are read inside enqueueWork, which defers the work to the main server
     * thread before touching player state.
     */
    private void handleClientHello(RawPayloadC2S payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // If the context has no ServerPlayer, the hello is dropped silently and no ack is
            // sent.
            if (context.player() instanceof ServerPlayer player) {
                try {
                    // The raw bytes are wrapped in a buffer so the leading length-prefixed UTF
                    // string can be read; any extra bytes after it are ignored.
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
                    String modVersion = buf.readUtf();
                    AnimatedFramesNetworking.handleClientHelloServer(player, modVersion);
                    // The ack is sent only after the hello is handled; if handling throws, the
                    // catch below skips the ack.
                    AnimatedFramesNetworking.sendClientHelloAck(player);
                } catch (Exception e) {
                    // Only the exception message is logged, so a malformed or empty payload shows
                    // up as one log line with no stack trace.
                    Animatedframes.LOGGER.error("[NEOFORGE SERVER] Error procesando CLIENT_HELLO: {}", e.getMessage());
                }
            }
        });
    }

    /**
     * Registered only so the optional channel exists; incoming display messages do nothing here.
     */
    private void handlePluginDisplay(RawPluginPayload payload, IPayloadContext context) {
        // No-op on the dedicated server
    }

    /**
     * Same as the display channel: the test channel is registered but its messages are ignored.
     */
    private void handlePluginTest(RawPluginPayload payload, IPayloadContext context) {
        // No-op on the dedicated server
    }

    /**
     * Implementation of PacketSender for NeoForge using PacketDistributor.
     */
    private static class NeoForgePacketSender implements AnimatedFramesNetworking.PacketSender {
        /**
         * Layout is UTF name, float duration, UTF position, float scale, int volume; a null name
         * is sent as an empty string and a null position as "center".
         */
        @Override
        public void sendOpenDisplay(ServerPlayer player, String fileName, float duration,
                                     String position, float scale, int volume) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeUtf(fileName != null ? fileName : "");
            buf.writeFloat(duration);
            buf.writeUtf(position != null ? position : "center");
            buf.writeFloat(scale);
            buf.writeInt(volume);

            // Only the bytes up to writerIndex are copied, because the buffer's capacity can
            // exceed what was written. For example, "a.gif" with "center" gives 6 + 4 + 7 + 4 + 4
            // = 25 bytes.
            byte[] data = new byte[buf.writerIndex()];
            buf.getBytes(0, data);

            PacketDistributor.sendToPlayer(player,
                new RawPayloadS2C(data, RawPayloadS2C.OPEN_DISPLAY_TYPE));
        }

        @Override
        public void sendCloseDisplay(ServerPlayer player) {
            // Close carries no fields, so an empty array is sent.
            PacketDistributor.sendToPlayer(player,
                new RawPayloadS2C(new byte[0], RawPayloadS2C.CLOSE_DISPLAY_TYPE));
        }

        @Override
        public void sendCheckResult(ServerPlayer player, boolean hasMod, String channel) {
            // Layout is one boolean byte, then the channel name, which defaults to "NONE" when
            // null.
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeBoolean(hasMod);
            buf.writeUtf(channel != null ? channel : "NONE");

            byte[] data = new byte[buf.writerIndex()];
            buf.getBytes(0, data);

            PacketDistributor.sendToPlayer(player,
                new RawPayloadS2C(data, RawPayloadS2C.CHECK_RESULT_TYPE));
        }

        @Override
        public void sendClientHelloAck(ServerPlayer player) {
            // The ack always carries the fixed string "1.0", which encodes to 4 bytes (a 1-byte
            // length and 3 characters).
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeUtf("1.0");

            byte[] data = new byte[buf.writerIndex()];
            buf.getBytes(0, data);

            PacketDistributor.sendToPlayer(player,
                new RawPayloadS2C(data, RawPayloadS2C.CLIENT_HELLO_ACK_TYPE));
        }

        /**
         * Takes no player and sends nothing on this side.
         */
        @Override
        public void sendSetLang(String lang) {
            // Not used on the dedicated server
        }

        /**
         * Shared by the three media methods: the writer fills a fresh buffer, and the written
         * bytes are copied out and sent with the given type.
         */
        private void transfer(ServerPlayer p, CustomPacketPayload.Type<RawPayloadS2C> type,
                              java.util.function.Consumer<FriendlyByteBuf> writer) {
            FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
            writer.accept(b);
            byte[] d = new byte[b.writerIndex()];
            b.getBytes(0, d);
            PacketDistributor.sendToPlayer(p, new RawPayloadS2C(d, type));
        }

        @Override
        public void sendMediaBegin(ServerPlayer p, String id, String name, long size, String hash,
                                   float duration, String position, float scale, int volume) {
            // Unlike sendOpenDisplay, the strings here are written as given, with no null
            // defaults.
            transfer(p, RawPayloadS2C.MEDIA_BEGIN_TYPE, b -> {
                b.writeUtf(id); b.writeUtf(name); b.writeLong(size); b.writeUtf(hash);
                b.writeFloat(duration); b.writeUtf(position); b.writeFloat(scale); b.writeInt(volume);
            });
        }

        @Override
        public void sendMediaChunk(ServerPlayer p, String id, byte[] data) {
            // The chunk length goes first as a VarInt so the reader knows how many bytes follow; a
            // 1000-byte chunk gets a 2-byte prefix.
            transfer(p, RawPayloadS2C.MEDIA_CHUNK_TYPE, b -> {
                b.writeUtf(id); b.writeVarInt(data.length); b.writeBytes(data);
            });
        }

        @Override
        public void sendMediaEnd(ServerPlayer p, String id) {
            // The end marker carries only the transfer id.
            transfer(p, RawPayloadS2C.MEDIA_END_TYPE, b -> b.writeUtf(id));
        }
    }

    // ==================== CUSTOM PAYLOAD RECORDS ====================

    /**
     * Generic raw payload for Client -> Server.
     */
    public record RawPayloadC2S(byte[] data) implements CustomPacketPayload {
        /**
         * Only one client-to-server type exists, so type() below always returns it.
         */
        public static final Type<RawPayloadC2S> CLIENT_HELLO_TYPE =
            new Type<>(AnimatedFramesNetworking.CLIENT_HELLO_PACKET);

        /**
         * Encoding writes the stored bytes with no length prefix, and decoding takes every
         * readable byte, so the payload boundary is set by the enclosing packet.
         */
        public static final StreamCodec<FriendlyByteBuf, RawPayloadC2S> CLIENT_HELLO_CODEC =
            StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.readBytes(d);
                    return new RawPayloadC2S(d);
                }
            );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return CLIENT_HELLO_TYPE;
        }
    }

    /**
     * Generic raw payload for Server -> Client.
     */
    public record RawPayloadS2C(byte[] data, Type<RawPayloadS2C> payloadType) implements CustomPacketPayload {
        /**
         * A single record class serves all server-to-client messages; the type stored with each
         * instance picks its packet id.
         */
        public static final Type<RawPayloadS2C> OPEN_DISPLAY_TYPE =
            new Type<>(AnimatedFramesNetworking.OPEN_DISPLAY_PACKET);

        public static final Type<RawPayloadS2C> CLOSE_DISPLAY_TYPE =
            new Type<>(AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET);

        public static final Type<RawPayloadS2C> CHECK_RESULT_TYPE =
            new Type<>(AnimatedFramesNetworking.CHECK_RESULT_PACKET);

        public static final Type<RawPayloadS2C> CLIENT_HELLO_ACK_TYPE =
            new Type<>(AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET);

        /**
         * Every decoder attaches its own type constant, so a decoded payload reports the id it
         * arrived on.
         */
        public static final StreamCodec<FriendlyByteBuf, RawPayloadS2C> OPEN_DISPLAY_CODEC =
            StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.readBytes(d);
                    return new RawPayloadS2C(d, OPEN_DISPLAY_TYPE);
                }
            );

        public static final StreamCodec<FriendlyByteBuf, RawPayloadS2C> CLOSE_DISPLAY_CODEC =
            StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.readBytes(d);
                    return new RawPayloadS2C(d, CLOSE_DISPLAY_TYPE);
                }
            );

        public static final StreamCodec<FriendlyByteBuf, RawPayloadS2C> CHECK_RESULT_CODEC =
            StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.readBytes(d);
                    return new RawPayloadS2C(d, CHECK_RESULT_TYPE);
                }
            );

        public static final StreamCodec<FriendlyByteBuf, RawPayloadS2C> CLIENT_HELLO_ACK_CODEC =
            StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.readBytes(d);
                    return new RawPayloadS2C(d, CLIENT_HELLO_ACK_TYPE);
                }
            );

        /**
         * Static fields initialise top to bottom, so these types must stay above the codec fields
         * below; otherwise codec(...) would capture null.
         */
        public static final Type<RawPayloadS2C> MEDIA_BEGIN_TYPE = new Type<>(AnimatedFramesNetworking.MEDIA_BEGIN_PACKET);
        public static final Type<RawPayloadS2C> MEDIA_CHUNK_TYPE = new Type<>(AnimatedFramesNetworking.MEDIA_CHUNK_PACKET);
        public static final Type<RawPayloadS2C> MEDIA_END_TYPE = new Type<>(AnimatedFramesNetworking.MEDIA_END_PACKET);

        /**
         * Builds the same pass-through codec as the hand-written ones above, with the type
         * captured in the decoder.
         */
        private static StreamCodec<FriendlyByteBuf, RawPayloadS2C> codec(Type<RawPayloadS2C> type) {
            return StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data),
                buf -> { byte[] d = new byte[buf.readableBytes()]; buf.readBytes(d); return new RawPayloadS2C(d, type); }
            );
        }

        public static final StreamCodec<FriendlyByteBuf, RawPayloadS2C> MEDIA_BEGIN_CODEC = codec(MEDIA_BEGIN_TYPE);
        public static final StreamCodec<FriendlyByteBuf, RawPayloadS2C> MEDIA_CHUNK_CODEC = codec(MEDIA_CHUNK_TYPE);
        public static final StreamCodec<FriendlyByteBuf, RawPayloadS2C> MEDIA_END_CODEC = codec(MEDIA_END_TYPE);

        /**
         * Returns the type chosen when the payload was built, either in a sender method or by the
         * decoder.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return payloadType;
        }
    }

    /**
     * Raw plugin message payloads on the PluginChannelHandler channels.
     */
    public record RawPluginPayload(byte[] data, Type<RawPluginPayload> payloadType) implements CustomPacketPayload {
        /**
         * The types are keyed by channel ids from PluginChannelHandler rather than the networking
         * class's packet ids.
         */
        public static final Type<RawPluginPayload> DISPLAY_TYPE =
            new Type<>(PluginChannelHandler.DISPLAY_CHANNEL);

        public static final Type<RawPluginPayload> TEST_TYPE =
            new Type<>(PluginChannelHandler.TEST_CHANNEL);

        /**
         * The same pass-through pattern as the other codecs; the decoder marks the payload with
         * DISPLAY_TYPE.
         */
        public static final StreamCodec<FriendlyByteBuf, RawPluginPayload> DISPLAY_CODEC =
            StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.readBytes(d);
                    return new RawPluginPayload(d, DISPLAY_TYPE);
                }
            );

        /**
         * Identical to DISPLAY_CODEC except that decoded payloads carry TEST_TYPE.
         */
        public static final StreamCodec<FriendlyByteBuf, RawPluginPayload> TEST_CODEC =
            StreamCodec.of(
                (buf, p) -> buf.writeBytes(p.data),
                buf -> {
                    byte[] d = new byte[buf.readableBytes()];
                    buf.readBytes(d);
                    return new RawPluginPayload(d, TEST_TYPE);
                }
            );

        /**
         * As in RawPayloadS2C, the stored type decides which plugin channel the payload belongs
         * to.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return payloadType;
        }
    }
}
