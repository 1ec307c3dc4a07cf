/*
 * Wires the mod into NeoForge: the constructor runs the shared setup on both sides, and on the
 * client only it hooks payload registration, ticking, client commands, login/logout and GUI
 * rendering. Every custom payload is a record around an opaque byte array. Its codec copies the
 * packet body in and writes it back unchanged, and the handlers wrap those bytes in a
 * FriendlyByteBuf for the shared classes to parse. Two tick counters are armed at login and
 * cleared at logout: one times a one-shot hello to a mod server, the other a repeating legacy
 * channel registration for plugin servers. Logout stops all media, resets the plugin handshake and
 * clears the detected server state.
 */
package org.talmevan.animatedframes.neoforge;

import io.netty.buffer.Unpooled;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.payload.MinecraftRegisterPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.talmevan.animatedframes.AnimatedFramesNetworking;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.ClientCommands;
import org.talmevan.animatedframes.ClientMediaTransfer;
import org.talmevan.animatedframes.MediaDisplay;
import org.talmevan.animatedframes.MediaVideoDisplay;
import org.talmevan.animatedframes.PluginChannelHandler;
import org.talmevan.animatedframes.Serverconnectionstate;

/**
 * NeoForge builds this class through its constructor, which may ask for the mod event bus and the
 * physical side as arguments.
 */
@Mod("animatedframes")
public class AnimatedframesNeoForge {

    /**
     * Ticks counted since login for the hello, where -1 means counting is off. Login sets it to 0,
     * and it returns to -1 once the hello check fires or on logout.
     */
    private volatile int ticksSinceJoin = -1;
    /**
     * Counter for the legacy channel registration, where -1 turns it off. While logged in it
     * cycles from 0 up to 40 and fires a registration each time it reaches 40.
     */
    private volatile int pluginRegisterTicks = -1;
    /**
     * Tick at which the hello is attempted. Login sets ticksSinceJoin to 0 and each client tick
     * adds one, so the check matches on the 20th tick after login.
     */
    private static final int HELLO_DELAY_TICKS = 20; // 1 segundo tras unirse

    /**
     * dist decides whether the client-only hooks are installed. On a dedicated server only the
     * shared setup runs.
     */
    public AnimatedframesNeoForge(IEventBus modBus, Dist dist) {
        // ── Lógica compartida ──
        Animatedframes.setVersion(
                ModLoadingContext.get().getActiveContainer()
                        .getModInfo().getVersion().toString()
        );
        Animatedframes.setConfigDir(FMLPaths.CONFIGDIR.get());
        // Shared initialisation runs on both physical sides, after the version from the active mod
        // container and the config directory have been handed over.
        Animatedframes.init();

        // ── Solo en cliente ──
        if (dist == Dist.CLIENT) {
            // Client-only shared setup, run before any of the listeners below are registered.
            Animatedframes.clientInit();

            // Payload registration is a mod-bus event, while the other hooks are game events on
            // NeoForge.EVENT_BUS.
            modBus.addListener(this::registerPayloads);
            NeoForge.EVENT_BUS.addListener(this::onClientTick);
            NeoForge.EVENT_BUS.addListener(this::registerClientCommands);
            NeoForge.EVENT_BUS.addListener(this::onPlayerLogout);
            NeoForge.EVENT_BUS.addListener(this::onPlayerLogin);
            NeoForge.EVENT_BUS.addListener(this::onRenderGuiLayer);
        }
    }

    /**
     * Adds the shared client commands to the dispatcher NeoForge supplies for client-side
     * commands.
     */
    private void registerClientCommands(RegisterClientCommandsEvent event) {
        ClientCommands.register(event.getDispatcher());
    }

    // ── Renderizado: se dibuja tras la capa del chat ──
    private void onRenderGuiLayer(RenderGuiLayerEvent.Post event) {
        // The Post event fires after each GUI layer. Filtering on CHAT makes the media draw once
        // per frame, right after that layer.
        if (!event.getName().equals(VanillaGuiLayers.CHAT)) return;
        MediaDisplay.renderAll(event.getGuiGraphics(), 0f);
        // The video overlay is optional, and only the current one, if any, is drawn.
        if (MediaVideoDisplay.getCurrent() != null)
            MediaVideoDisplay.getCurrent().render(event.getGuiGraphics(), 0f);
    }

    // ── Registro de canales ────────────────────────────────────────────────

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Every payload below is bound to its type id and codec under this namespace. Work that
        // touches game state goes through context.enqueueWork, so it runs on the main thread
        // rather than inside the network handler.
        PayloadRegistrar registrar = event.registrar("animatedframes");

        // ── C2S ────────────────────────────────────────────────────────────────

        // CLIENT_HELLO: solo se envía; el cliente no lo procesa
        registrar.playToServer(
                ModPayloadC2S.CLIENT_HELLO_TYPE,
                ModPayloadC2S.CLIENT_HELLO_CODEC,
                (payload, context) -> {}
        );

        // ── S2C ────────────────────────────────────────────────────────────────

        // CLIENT_HELLO_ACK: Servidor del mod confirma que el mod está instalado
        registrar.playToClient(
                ModPayloadS2C.CLIENT_HELLO_ACK_TYPE,
                ModPayloadS2C.CLIENT_HELLO_ACK_CODEC,
                (payload, context) -> {
                    // The ACK body starts with a UTF string, which is read and thrown away. A body
                    // without it throws here, before the server is marked as a mod server.
                    FriendlyByteBuf bbuf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
                    bbuf.readUtf();
                    context.enqueueWork(Serverconnectionstate::markModServerDetected);
                }
        );

        registrar.playToClient(
                ModPayloadS2C.OPEN_DISPLAY_TYPE,
                ModPayloadS2C.OPEN_DISPLAY_CODEC,
                (payload, context) -> {
                    FriendlyByteBuf bbuf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
                    // Parsing is left to the shared networking class, which gets enqueueWork so it
                    // can schedule its own main-thread work.
                    AnimatedFramesNetworking.handleOpenDisplay(bbuf, context::enqueueWork);
                }
        );

        // None of the CLOSE_DISPLAY body is read. Any such packet closes all image displays and
        // stops the current video.
        registrar.playToClient(
                ModPayloadS2C.CLOSE_DISPLAY_TYPE,
                ModPayloadS2C.CLOSE_DISPLAY_CODEC,
                (payload, context) -> context.enqueueWork(() -> {
                    MediaDisplay.closeAll();
                    MediaVideoDisplay vd = MediaVideoDisplay.getCurrent();
                    if (vd != null) vd.stop();
                })
        );

        registrar.playToClient(
                ModPayloadS2C.CHECK_RESULT_TYPE,
                ModPayloadS2C.CHECK_RESULT_CODEC,
                (payload, context) -> {
                    FriendlyByteBuf bbuf = new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data()));
                    // The leading boolean is skipped, and only the channel string after it decides
                    // the result. "MOD" marks a mod server, "PLUGIN" marks a plugin server, and
                    // any other value changes nothing.
                    bbuf.readBoolean();
                    String  ch    = bbuf.readUtf();
                    context.enqueueWork(() -> {
                        if ("MOD".equals(ch)) {
                            Serverconnectionstate.markModServerDetected();
                        } else if ("PLUGIN".equals(ch)) {
                            Serverconnectionstate.markPluginDetected();
                        }
                    });
                }
        );

        // The three media transfer stages share one pattern: the raw body is wrapped and passed to
        // ClientMediaTransfer together with enqueueWork.
        registrar.playToClient(
                ModPayloadS2C.MEDIA_BEGIN_TYPE,
                ModPayloadS2C.MEDIA_BEGIN_CODEC,
                (payload, context) -> ClientMediaTransfer.handleBegin(
                        new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data())), context::enqueueWork)
        );

        registrar.playToClient(
                ModPayloadS2C.MEDIA_CHUNK_TYPE,
                ModPayloadS2C.MEDIA_CHUNK_CODEC,
                (payload, context) -> ClientMediaTransfer.handleChunk(
                        new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data())), context::enqueueWork)
        );

        registrar.playToClient(
                ModPayloadS2C.MEDIA_END_TYPE,
                ModPayloadS2C.MEDIA_END_CODEC,
                (payload, context) -> ClientMediaTransfer.handleEnd(
                        new FriendlyByteBuf(Unpooled.wrappedBuffer(payload.data())), context::enqueueWork)
        );

        // ── Bidireccionales (Plugin Bukkit) ────────────────────────────────────────────────

        registrar.playBidirectional(
                PluginPayload.DISPLAY_TYPE,
                PluginPayload.DISPLAY_CODEC,
                this::handleDisplayPayload
        );

        // Plugin channels are registered in both directions, so the same PluginPayload type both
        // receives server data and carries the client's outgoing data through the sender set
        // below.
        registrar.playBidirectional(
                PluginPayload.TEST_TYPE,
                PluginPayload.TEST_CODEC,
                this::handleTestPayload
        );

        // Callback para que PluginChannelHandler envíe payloads.
        PluginChannelHandler.setPayloadSender((channel, data) -> {
            // The connection is looked up when the send happens. If there is none, the data is
            // dropped without a message.
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() == null) return;

            // Only the display and test channels map to payload types. Data for any other channel
            // is ignored.
            if (channel.equals(PluginChannelHandler.DISPLAY_CHANNEL)) {
                mc.getConnection().send(new PluginPayload(data, PluginPayload.DISPLAY_TYPE));
            } else if (channel.equals(PluginChannelHandler.TEST_CHANNEL)) {
                mc.getConnection().send(new PluginPayload(data, PluginPayload.TEST_TYPE));
            }
        });
    }

    /**
     * Plugin display bytes are passed unparsed to PluginChannelHandler on the main thread.
     */
    private void handleDisplayPayload(PluginPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                PluginChannelHandler.handleDisplayData(payload.data()));
    }

    private void handleTestPayload(PluginPayload payload, IPayloadContext context) {
        context.enqueueWork(() ->
                PluginChannelHandler.handleTestData(payload.data()));
    }

    // ── Tick ───────────────────────────────────────────────────────────────

    private void onClientTick(ClientTickEvent.Post event) {
        // CLIENT_HELLO tras unirse
        if (ticksSinceJoin >= 0) {
            // Timing example: login sets this to 0, so the check matches after 20 increments. The
            // hello is sent only if a player and a connection exist at that moment. The counter is
            // switched off either way, so the hello is not retried.
            ticksSinceJoin++;
            if (ticksSinceJoin == HELLO_DELAY_TICKS) {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null && mc.getConnection() != null) {
                    sendClientHelloNative();
                }
                ticksSinceJoin = -1;
            }
        }

        // Registro legacy de canales (Bukkit)
        if (pluginRegisterTicks >= 0) {
            pluginRegisterTicks++;
            // With 39 set at login, the first tick after login reaches 40 and registers at once.
            // Resetting to 0 then repeats the registration every 40 ticks until logout sets -1.
            if (pluginRegisterTicks >= 40) {
                pluginRegisterTicks = 0;
                sendLegacyPluginChannelRegister();
            }
        }

        // Display ticking is skipped while there is no current display.
        if (MediaDisplay.getCurrent() != null) {
            MediaDisplay.tickAll();
        }

        // Timeout del handshake del plugin
        PluginChannelHandler.checkTimeout();
    }

    /**
     * Announces the plugin and media channel ids through the vanilla minecraft:register payload,
     * which plugin servers read to learn which custom channels a client accepts. Failures are
     * logged as warnings instead of propagating into the tick handler.
     */
    private void sendLegacyPluginChannelRegister() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.getConnection() == null) return;

            // Set.of builds an immutable set and throws on duplicate elements, so these five
            // channel ids must stay distinct.
            Set<ResourceLocation> channels =
                    Set.of(
                            PluginChannelHandler.DISPLAY_CHANNEL,
                            PluginChannelHandler.TEST_CHANNEL,
                            AnimatedFramesNetworking.MEDIA_BEGIN_PACKET,
                            AnimatedFramesNetworking.MEDIA_CHUNK_PACKET,
                            AnimatedFramesNetworking.MEDIA_END_PACKET
                    );

            mc.getConnection().send(new MinecraftRegisterPayload(channels));
            Animatedframes.LOGGER.info("[AnimatedFrames] Registro Bukkit enviado: {}", channels);
        } catch (Exception e) {
            Animatedframes.LOGGER.warn("[AnimatedFrames] No se pudo registrar canal Bukkit: {}", e.getMessage());
        }
    }

    /**
     * Builds the hello body. writeUtf writes a VarInt length followed by the UTF-8 bytes, so "1.0"
     * becomes 4 bytes: 1 length byte plus 3 characters.
     */
    private void sendClientHelloNative() {
        try {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.writeUtf("1.0");
            // writerIndex is the count of bytes written, so the array holds exactly the encoded
            // string and none of the buffer's spare capacity.
            byte[] dataBytes = new byte[buf.writerIndex()];
            buf.getBytes(0, dataBytes);
            // Any exception thrown while building or sending the hello is logged rather than
            // passed up into the tick handler.
            Minecraft.getInstance().getConnection().send(
                    new ModPayloadC2S(dataBytes, ModPayloadC2S.CLIENT_HELLO_TYPE)
            );
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[NEOFORGE CLIENT] Error enviando CLIENT_HELLO: {}", e.getMessage());
        }
    }

    // ── Eventos de sesión ────────────────────────────────────────────────────

    private void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // A new session starts with no detected server and with both tick counters armed.
        Serverconnectionstate.reset();
        ticksSinceJoin = 0;
        pluginRegisterTicks = 39; // 1 tick antes del primer intento
    }

    /**
     * Media is stopped before the handshake and connection state are reset. Both counters go to
     * -1, so no hello or registration fires after leaving.
     */
    private void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAllMedia();
        PluginChannelHandler.resetHandshake();
        Serverconnectionstate.reset();
        ticksSinceJoin = -1;
        pluginRegisterTicks = -1;
    }

    /**
     * Pending transfers are aborted first, then displays are closed and the video stopped. Each
     * close is wrapped on its own, so a failure in one still lets the other run, and exceptions
     * are swallowed.
     */
    private static void stopAllMedia() {
        ClientMediaTransfer.abortAll();
        try { MediaDisplay.closeAll(); } catch (Exception ignored) {}
        try {
            MediaVideoDisplay vd = MediaVideoDisplay.getCurrent();
            if (vd != null) vd.stop();
        } catch (Exception ignored) {}
    }

    // ── Payloads: C2S ────────────────────────────────────────────────────────

    public record ModPayloadC2S(byte[] data, Type<ModPayloadC2S> payloadType)
            implements CustomPacketPayload {

        public static final Type<ModPayloadC2S> CLIENT_HELLO_TYPE =
                new Type<>(AnimatedFramesNetworking.CLIENT_HELLO_PACKET);

        /**
         * Pass-through codec: encoding writes the bytes as-is with no length prefix, and decoding
         * takes every remaining readable byte. The payload therefore fills the whole packet body,
         * and an empty body decodes to a zero-length array.
         */
        public static final StreamCodec<FriendlyByteBuf, ModPayloadC2S> CLIENT_HELLO_CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> {
                            byte[] d = new byte[buf.readableBytes()];
                            buf.readBytes(d);
                            return new ModPayloadC2S(d, CLIENT_HELLO_TYPE);
                        }
                );

        /**
         * Returns the type stored in the instance, which lets one record class stand for several
         * packet ids.
         */
        @Override
        public Type<? extends CustomPacketPayload> type() { return payloadType; }
    }

    // ── Payloads: S2C ────────────────────────────────────────────────────────

    public record ModPayloadS2C(byte[] data, Type<ModPayloadS2C> payloadType)
            implements CustomPacketPayload {

        /**
         * Each server-to-client packet id gets its own Type over the same record class, and each
         * decoder tags its payload with the matching one.
         */
        public static final Type<ModPayloadS2C> OPEN_DISPLAY_TYPE =
                new Type<>(AnimatedFramesNetworking.OPEN_DISPLAY_PACKET);
        public static final Type<ModPayloadS2C> CLOSE_DISPLAY_TYPE =
                new Type<>(AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET);
        public static final Type<ModPayloadS2C> CHECK_RESULT_TYPE =
                new Type<>(AnimatedFramesNetworking.CHECK_RESULT_PACKET);
        public static final Type<ModPayloadS2C> CLIENT_HELLO_ACK_TYPE =
                new Type<>(AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET);
        public static final Type<ModPayloadS2C> MEDIA_BEGIN_TYPE =
                new Type<>(AnimatedFramesNetworking.MEDIA_BEGIN_PACKET);
        public static final Type<ModPayloadS2C> MEDIA_CHUNK_TYPE =
                new Type<>(AnimatedFramesNetworking.MEDIA_CHUNK_PACKET);
        public static final Type<ModPayloadS2C> MEDIA_END_TYPE =
                new Type<>(AnimatedFramesNetworking.MEDIA_END_PACKET);

        /**
         * Same pass-through pattern as the client-to-server codec, with the decoded payload tagged
         * as OPEN_DISPLAY.
         */
        public static final StreamCodec<FriendlyByteBuf, ModPayloadS2C> OPEN_DISPLAY_CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> {
                            byte[] d = new byte[buf.readableBytes()];
                            buf.readBytes(d);
                            return new ModPayloadS2C(d, OPEN_DISPLAY_TYPE);
                        }
                );

        public static final StreamCodec<FriendlyByteBuf, ModPayloadS2C> CLOSE_DISPLAY_CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> {
                            byte[] d = new byte[buf.readableBytes()];
                            buf.readBytes(d);
                            return new ModPayloadS2C(d, CLOSE_DISPLAY_TYPE);
                        }
                );

        public static final StreamCodec<FriendlyByteBuf, ModPayloadS2C> CHECK_RESULT_CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> {
                            byte[] d = new byte[buf.readableBytes()];
                            buf.readBytes(d);
                            return new ModPayloadS2C(d, CHECK_RESULT_TYPE);
                        }
                );

        public static final StreamCodec<FriendlyByteBuf, ModPayloadS2C> CLIENT_HELLO_ACK_CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> {
                            byte[] d = new byte[buf.readableBytes()];
                            buf.readBytes(d);
                            return new ModPayloadS2C(d, CLIENT_HELLO_ACK_TYPE);
                        }
                );

        /**
         * These fields capture the Type constants declared above them. Static fields initialise in
         * textual order, so moving them above those constants would capture null types.
         */
        public static final StreamCodec<FriendlyByteBuf, ModPayloadS2C> MEDIA_BEGIN_CODEC =
                codec(ModPayloadS2C.MEDIA_BEGIN_TYPE);
        public static final StreamCodec<FriendlyByteBuf, ModPayloadS2C> MEDIA_CHUNK_CODEC =
                codec(ModPayloadS2C.MEDIA_CHUNK_TYPE);
        public static final StreamCodec<FriendlyByteBuf, ModPayloadS2C> MEDIA_END_CODEC =
                codec(ModPayloadS2C.MEDIA_END_TYPE);

        /**
         * Returns a pass-through codec that tags each decoded payload with the given type. It
         * matches the hand-written codecs above.
         */
        private static StreamCodec<FriendlyByteBuf, ModPayloadS2C> codec(
                Type<ModPayloadS2C> type) {
            return StreamCodec.of(
                    (buf, p) -> buf.writeBytes(p.data),
                    buf -> {
                        byte[] d = new byte[buf.readableBytes()];
                        buf.readBytes(d);
                        return new ModPayloadS2C(d, type);
                    }
            );
        }

        @Override
        public Type<? extends CustomPacketPayload> type() { return payloadType; }
    }

    // ── Payloads: Bidireccionales (Plugin Bukkit) ───────────────────────────────────────────

    public record PluginPayload(byte[] data, Type<PluginPayload> payloadType)
            implements CustomPacketPayload {

        /**
         * Plugin payload types use the plugin channel ids directly, the same constants the sender
         * callback compares against.
         */
        public static final Type<PluginPayload> DISPLAY_TYPE =
                new Type<>(PluginChannelHandler.DISPLAY_CHANNEL);
        public static final Type<PluginPayload> TEST_TYPE =
                new Type<>(PluginChannelHandler.TEST_CHANNEL);

        /**
         * Decoded plugin bodies keep every byte and reach PluginChannelHandler without any framing
         * removed.
         */
        public static final StreamCodec<FriendlyByteBuf, PluginPayload> DISPLAY_CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> {
                            byte[] d = new byte[buf.readableBytes()];
                            buf.readBytes(d);
                            return new PluginPayload(d, DISPLAY_TYPE);
                        }
                );

        public static final StreamCodec<FriendlyByteBuf, PluginPayload> TEST_CODEC =
                StreamCodec.of(
                        (buf, p) -> buf.writeBytes(p.data),
                        buf -> {
                            byte[] d = new byte[buf.readableBytes()];
                            buf.readBytes(d);
                            return new PluginPayload(d, TEST_TYPE);
                        }
                );

        @Override
        public Type<? extends CustomPacketPayload> type() { return payloadType; }
    }
}
