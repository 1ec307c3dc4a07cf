/*
 * Bootstraps the mod on Forge. The constructor initialises the shared core, builds one event
 * channel per packet id, installs a Forge-backed packet sender, and then wires client-only or
 * dedicated-server-only listeners depending on the running side. Server listeners decode hello and
 * language packets from players and pass them to the shared networking code on the main thread.
 * Client listeners decode display, check, acknowledgement, media-transfer and plugin payloads and
 * queue them for the client thread. A client tick loop, armed at login and disarmed at logout,
 * sends the hello pair after a delay and repeats a legacy channel registration, while the nested
 * sender writes the layouts the client handlers read back field by field.
 */
package org.talmevan.animatedframes.forge;

import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

import org.talmevan.animatedframes.AnimatedFramesNetworking;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.ClientCommands;
import org.talmevan.animatedframes.ClientMediaTransfer;
import org.talmevan.animatedframes.Clientconfig;
import org.talmevan.animatedframes.MediaDisplay;
import org.talmevan.animatedframes.MediaVideoDisplay;
import org.talmevan.animatedframes.PluginChannelHandler;
import org.talmevan.animatedframes.ServerCommands;
import org.talmevan.animatedframes.Serverconnectionstate;

@Mod("animatedframes")
public class AnimatedframesForge {

    // Canales programáticos creados con NetworkRegistry.ChannelBuilder
    private static EventNetworkChannel HELLO_CHANNEL;
    /**
     * Each channel field is assigned once in registerChannels, which the constructor runs before
     * any listener is attached; registerClientListeners reads these fields, so it must keep
     * running after registerChannels.
     */
    private static EventNetworkChannel SET_LANG_CHANNEL;
    private static EventNetworkChannel OPEN_DISPLAY_CHANNEL;
    private static EventNetworkChannel CLOSE_DISPLAY_CHANNEL;
    private static EventNetworkChannel CHECK_RESULT_CHANNEL;
    private static EventNetworkChannel HELLO_ACK_CHANNEL;
    private static EventNetworkChannel MEDIA_BEGIN_CHANNEL;
    private static EventNetworkChannel MEDIA_CHUNK_CHANNEL;
    private static EventNetworkChannel MEDIA_END_CHANNEL;
    private static EventNetworkChannel PLUGIN_DISPLAY_CHANNEL;
    private static EventNetworkChannel PLUGIN_TEST_CHANNEL;

    // ═══ Constantes cliente ═══
    static final ResourceLocation RL_HELLO = new ResourceLocation("animatedframes", "hello");
    /** Canal Bukkit/Forge para registrar plugin channels */
    private static final ResourceLocation RL_LEGACY_REGISTER = new ResourceLocation("minecraft", "register");
    /**
     * -1 means the hello countdown is idle. Login sets it to 0, each END client tick adds one, the
     * hello fires when it reaches 20, and it returns to -1 once it reaches 60.
     */
    private volatile int ticksSinceJoin = -1;
    /** Contador para re-registrar plugin channels cada 2s */
    private volatile int pluginRegisterTicks = -1;
    /**
     * Compared with equality in onClientTick, so the hello is sent exactly once per countdown.
     */
    private static final int HELLO_DELAY_TICKS = 20; // 1 segundo

    /**
     * Order matters here: version and config dir are set before Animatedframes.init runs, and
     * channels exist before the sender and any listener that uses them.
     */
    public AnimatedframesForge() {
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        // ── Core (common) ──
        Animatedframes.setVersion(
            ModLoadingContext.get().getActiveContainer()
                .getModInfo().getVersion().toString());
        Animatedframes.setConfigDir(FMLPaths.CONFIGDIR.get());
        Animatedframes.init();

        // ── Network channels ──
        registerChannels();

        // ── Platform-specific: sender (common logic plataform-agnóstica) ──
        AnimatedFramesNetworking.setPlatformSender(new ForgePacketSender());

        // ── Client-only init ──
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // Runs only on the physical client; the nested lambda keeps client-only classes from
            // being touched on a dedicated server.
            Animatedframes.clientInit();

            // The overlay registration goes on the mod bus, while tick, command and login
            // listeners go on the game event bus.
            modBus.addListener(this::registerGuiOverlays);
            MinecraftForge.EVENT_BUS.addListener(this::onClientTick);
            MinecraftForge.EVENT_BUS.addListener(this::registerClientCommands);
            MinecraftForge.EVENT_BUS.addListener(this::onPlayerLogin);
            MinecraftForge.EVENT_BUS.addListener(this::onPlayerLogout);

            // Exponer PayloadSender para PluginChannelHandler
            PluginChannelHandler.setPayloadSender((channel, data) -> {
                // Without a live connection the data is dropped silently. The byte array is
                // wrapped into the outgoing buffer rather than re-encoded.
                Minecraft mc = Minecraft.m_91087_();
                if (mc.m_91403_() != null) {
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
                    mc.m_91403_().m_104955_(
                        new net.minecraft.network.protocol.game.ServerboundCustomPayloadPacket(channel, buf));
                }
            });

            // Client handlers are attached only here, so on a dedicated server the client-bound
            // channels exist but have no listeners.
            registerClientListeners();
        });

        // ── Server-only init (servidor dedicado) ──
        if (FMLEnvironment.dist == Dist.DEDICATED_SERVER) {
            // An integrated (singleplayer) server never reaches this branch, so server commands
            // and the leave listener are registered only on a dedicated server.
            initDedicatedServer();
        }
    }

    /** Init exclusivo para servidor dedicado */
    private void initDedicatedServer() {
        Animatedframes.serverInit();

        MinecraftForge.EVENT_BUS.addListener(this::registerServerCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLeave);

        Animatedframes.LOGGER.info("[AnimatedFrames] Servidor dedicado inicializado correctamente.");
    }

    // ═══════════════════════════════════════════════════════════
    //  NETWORK — Canales Forge programáticos
    // ═══════════════════════════════════════════════════════════

    private void registerChannels() {
        // The hello channel uses the id defined in this class; the other ids come from
        // AnimatedFramesNetworking and PluginChannelHandler.
        HELLO_CHANNEL          = buildEventChannel(RL_HELLO);
        SET_LANG_CHANNEL       = buildEventChannel(AnimatedFramesNetworking.SET_LANG_PACKET);
        OPEN_DISPLAY_CHANNEL   = buildEventChannel(AnimatedFramesNetworking.OPEN_DISPLAY_PACKET);
        CLOSE_DISPLAY_CHANNEL  = buildEventChannel(AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET);
        CHECK_RESULT_CHANNEL   = buildEventChannel(AnimatedFramesNetworking.CHECK_RESULT_PACKET);
        HELLO_ACK_CHANNEL      = buildEventChannel(AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET);
        MEDIA_BEGIN_CHANNEL    = buildEventChannel(AnimatedFramesNetworking.MEDIA_BEGIN_PACKET);
        MEDIA_CHUNK_CHANNEL    = buildEventChannel(AnimatedFramesNetworking.MEDIA_CHUNK_PACKET);
        MEDIA_END_CHANNEL      = buildEventChannel(AnimatedFramesNetworking.MEDIA_END_PACKET);
        // Canales del plugin
        PLUGIN_DISPLAY_CHANNEL = buildPluginEventChannel(PluginChannelHandler.DISPLAY_CHANNEL);
        PLUGIN_TEST_CHANNEL    = buildPluginEventChannel(PluginChannelHandler.TEST_CHANNEL);

        // Listeners servidor-side (HELLO, SET_LANG)
        HELLO_CHANNEL.addListener(this::handleHelloServer);
        SET_LANG_CHANNEL.addListener(this::handleSetLangServer);
    }

    /** Crea un EventNetworkChannel que acepta CUALQUIER versión (mod lateral). */
    private static EventNetworkChannel buildEventChannel(ResourceLocation id) {
        // Both predicates accept any version string, so a peer whose channel version differs from
        // "1" is never rejected at connection time.
        return NetworkRegistry.ChannelBuilder
            .named(id)
            .networkProtocolVersion(() -> "1")
            .clientAcceptedVersions(v -> true)
            .serverAcceptedVersions(v -> true)
            .eventNetworkChannel();
    }

    /**
     * Crea un EventNetworkChannel para los canales del plugin, usando
     * NetworkRegistry.ACCEPTVANILLA como versión de protocolo.
     */
    private static EventNetworkChannel buildPluginEventChannel(ResourceLocation id) {
        return NetworkRegistry.ChannelBuilder
            .named(id)
            .networkProtocolVersion(() -> NetworkRegistry.ACCEPTVANILLA)
            .clientAcceptedVersions(v -> true)
            .serverAcceptedVersions(v -> true)
            .eventNetworkChannel();
    }

    // ── Servidor-side ──

    private void handleHelloServer(NetworkEvent event) {
        // Events travelling the other way return without being marked handled, leaving them to
        // other handling.
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_SERVER) return;
        ServerPlayer player = event.getSource().get().getSender();
        // A packet with no sending player is marked handled and dropped.
        if (player == null) { event.getSource().get().setPacketHandled(true); return; }

        FriendlyByteBuf buf = event.getPayload();
        // An empty payload is dropped before any field is read.
        if (buf == null || buf.readableBytes() == 0) { event.getSource().get().setPacketHandled(true); return; }
        try {
            // The first field selects the branch: "HELLO" carries an optional version, and "LANG"
            // carries a language code. Any other tag is read and ignored.
            String type = buf.m_130136_(32);
            if ("HELLO".equals(type)) {
                // When the version field is missing, both the handler and the log see "unknown".
                String ver = buf.isReadable() ? buf.m_130136_(32) : "unknown";
                // The work is queued onto the main thread; it captures the player and version, not
                // the buffer.
                event.getSource().get().enqueueWork(() -> {
                    AnimatedFramesNetworking.handleClientHelloServer(player, ver);
                    // The acknowledgement reaches the client's HELLO_ACK listener, which marks the
                    // server as a mod server.
                    AnimatedFramesNetworking.sendClientHelloAck(player);
                    Animatedframes.LOGGER.info("[AnimatedFrames] CLIENT_HELLO de {} v{}",
                        player.m_7755_().getString(), ver);
                });
            } else if ("LANG".equals(type) && buf.isReadable()) {
                // The code is lowercased before validation, so "ES" and "es" are checked the same
                // way.
                String lang = buf.m_130136_(8).toLowerCase();
                if (Clientconfig.isValidLang(lang)) {
                    event.getSource().get().enqueueWork(() -> {
                        // Builds a fresh buffer holding only the language, so the queued task does
                        // not depend on the event payload this handler has already read past.
                        FriendlyByteBuf lb = new FriendlyByteBuf(Unpooled.buffer());
                        lb.m_130070_(lang);
                        AnimatedFramesNetworking.handleSetLang(player, lb);
                    });
                }
            }
        } catch (Exception e) {
            // A malformed payload is only logged; execution still reaches the handled mark below.
            Animatedframes.LOGGER.error("[AnimatedFrames] Error en HELLO_CHANNEL: {}", e.getMessage());
        }
        event.getSource().get().setPacketHandled(true);
    }

    /**
     * Same effect as the LANG branch of the hello handler, but here the payload starts directly
     * with the language and has no type tag.
     */
    private void handleSetLangServer(NetworkEvent event) {
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_SERVER) return;
        ServerPlayer player = event.getSource().get().getSender();
        FriendlyByteBuf buf = event.getPayload();
        // A missing player, a missing buffer or an empty buffer each end the handler, with the
        // packet marked handled.
        if (player == null || buf == null || !buf.isReadable()) { event.getSource().get().setPacketHandled(true); return; }
        try {
            String lang = buf.m_130136_(8).toLowerCase();
            if (Clientconfig.isValidLang(lang)) {
                event.getSource().get().enqueueWork(() -> {
                    FriendlyByteBuf lb = new FriendlyByteBuf(Unpooled.buffer());
                    lb.m_130070_(lang);
                    AnimatedFramesNetworking.handleSetLang(player, lb);
                });
            }
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[AnimatedFrames] Error en SET_LANG_CHANNEL: {}", e.getMessage());
        }
        event.getSource().get().setPacketHandled(true);
    }

    // ── Cliente-side ──

    private void registerClientListeners() {
        OPEN_DISPLAY_CHANNEL.addListener(this::handleOpenDisplay);
        CLOSE_DISPLAY_CHANNEL.addListener(this::handleCloseDisplay);
        CHECK_RESULT_CHANNEL.addListener(this::handleCheckResult);
        HELLO_ACK_CHANNEL.addListener(this::handleHelloAck);

        // The integer tells handleTransfer which ClientMediaTransfer step to call for each of the
        // three transfer channels.
        MEDIA_BEGIN_CHANNEL.addListener(evt -> handleTransfer(evt, 0));
        MEDIA_CHUNK_CHANNEL.addListener(evt -> handleTransfer(evt, 1));
        MEDIA_END_CHANNEL.addListener(evt -> handleTransfer(evt, 2));

        PLUGIN_DISPLAY_CHANNEL.addListener(this::handlePluginDisplay);
        PLUGIN_TEST_CHANNEL.addListener(this::handlePluginTest);
    }

    // ── Helpers cliente-side (extraen payload de NetworkEvent) ──

    private void handleTransfer(NetworkEvent event, int type) {
        // The buffer and the executor are passed on unchanged, so ClientMediaTransfer decides what
        // to read now and what to queue. Any type other than 0 or 1 is treated as the end step.
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        FriendlyByteBuf buf = event.getPayload();
        if (buf == null) { event.getSource().get().setPacketHandled(true); return; }
        // The executor queues work on the client thread through this event's context.
        Consumer<Runnable> exec = event.getSource().get()::enqueueWork;
        if (type == 0) ClientMediaTransfer.handleBegin(buf, exec);
        else if (type == 1) ClientMediaTransfer.handleChunk(buf, exec);
        else ClientMediaTransfer.handleEnd(buf, exec);
        event.getSource().get().setPacketHandled(true);
    }

    private void handleOpenDisplay(NetworkEvent event) {
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        FriendlyByteBuf buf = event.getPayload();
        if (buf == null) { event.getSource().get().setPacketHandled(true); return; }
        // Read order must match sendOpenDisplay: name, duration, position, scale, then volume.
        String fileName = buf.m_130277_();
        float duration = buf.readFloat();
        String position = buf.m_130277_();
        float scale = buf.readFloat();
        // Example: a payload that stops after scale leaves 0 readable bytes, so the volume is 80.
        // With the int present, 4 bytes remain and the value sent is used.
        int volume = buf.readableBytes() >= 4 ? buf.readInt() : 80;
        event.getSource().get().enqueueWork(() -> {
            // Any open-display packet also counts as proof that the server runs the mod.
            Serverconnectionstate.markModServerDetected();
            MediaDisplay.openDisplay(fileName, duration, position, scale, volume);
        });
        event.getSource().get().setPacketHandled(true);
    }

    private void handleCloseDisplay(NetworkEvent event) {
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        // Close carries no payload. On the client thread it shuts both the image displays and the
        // current video, if one exists.
        event.getSource().get().enqueueWork(() -> {
            // Cerrar imágenes (GIF)
            MediaDisplay.closeAll();
            // Cerrar videos
            MediaVideoDisplay vd = MediaVideoDisplay.getCurrent();
            if (vd != null) vd.stop();
        });
        event.getSource().get().setPacketHandled(true);
    }

    private void handleCheckResult(NetworkEvent event) {
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        FriendlyByteBuf buf = event.getPayload();
        if (buf == null) { event.getSource().get().setPacketHandled(true); return; }
        // The boolean is read only to advance past it; only the string changes the state.
        buf.readBoolean(); // hasMod
        String ch = buf.m_130277_();
        event.getSource().get().enqueueWork(() -> {
            // Any other string, including the "NONE" the sender writes for a null channel, leaves
            // the detection state unchanged.
            if ("MOD".equals(ch)) Serverconnectionstate.markModServerDetected();
            else if ("PLUGIN".equals(ch)) Serverconnectionstate.markPluginDetected();
        });
        event.getSource().get().setPacketHandled(true);
    }

    private void handleHelloAck(NetworkEvent event) {
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        FriendlyByteBuf buf = event.getPayload();
        // The version string is consumed and ignored, and detection is marked even when the
        // payload is empty.
        if (buf != null && buf.isReadable()) {
            buf.m_130277_(); // sv (ignorado)
        }
        event.getSource().get().enqueueWork(Serverconnectionstate::markModServerDetected);
        event.getSource().get().setPacketHandled(true);
    }

    private void handlePluginDisplay(NetworkEvent event) {
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        FriendlyByteBuf buf = event.getPayload();
        if (buf == null) { event.getSource().get().setPacketHandled(true); return; }
        // Copies the remaining bytes into an array, so the queued task holds its own data rather
        // than the event buffer.
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        event.getSource().get().enqueueWork(() -> PluginChannelHandler.handleDisplayData(data));
        event.getSource().get().setPacketHandled(true);
    }

    /**
     * Same pattern as handlePluginDisplay, but it routes the bytes to the test handler.
     */
    private void handlePluginTest(NetworkEvent event) {
        if (event.getSource().get().getDirection() != NetworkDirection.PLAY_TO_CLIENT) return;
        FriendlyByteBuf buf = event.getPayload();
        if (buf == null) { event.getSource().get().setPacketHandled(true); return; }
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        event.getSource().get().enqueueWork(() -> PluginChannelHandler.handleTestData(data));
        event.getSource().get().setPacketHandled(true);
    }

    // ── Comandos cliente ──

    private void registerClientCommands(RegisterClientCommandsEvent event) {
        ClientCommands.register(event.getDispatcher());
    }

    // ── Overlays ──

    private void registerGuiOverlays(RegisterGuiOverlaysEvent event) {
        // Drawn above all other overlays under the id "media_display". Images are rendered before
        // the video, so a video paints over them.
        event.registerAboveAll("media_display", (gui, graphics, partialTick, screenWidth, screenHeight) -> {
            // Renderizar imágenes (GIF)
            MediaDisplay.renderAll(graphics, partialTick);

            // Renderizar video si hay uno activo
            MediaVideoDisplay vd = MediaVideoDisplay.getCurrent();
            if (vd != null) vd.render(graphics, partialTick);
        });
    }

    // ── Tick (hello handshake + plugin channel re-registration) ──

    private void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase proceeds, so each counter advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Hello handshake
        if (ticksSinceJoin >= 0) {
            // Example: login sets 0, the twentieth tick makes it 20 and the hello is sent, and at
            // 60 it becomes -1 and stops counting.
            ticksSinceJoin++;
            if (ticksSinceJoin == HELLO_DELAY_TICKS) sendClientHello();
            if (ticksSinceJoin >= 60) ticksSinceJoin = -1;
        }

        // Re-registrar canales de plugin cada 2s
        if (pluginRegisterTicks >= 0) {
            // The pre-increment means that from the login value 39 the first tick reaches 40 and
            // sends at once; later sends follow every 40 ticks from 0.
            if (++pluginRegisterTicks >= 40) {
                pluginRegisterTicks = 0;
                sendLegacyPluginChannelRegister();
            }
        }

        // Tick de display
        MediaDisplay.tickAll();

        // Timeout de handshake de plugin
        PluginChannelHandler.checkTimeout();
    }

    /**
     * Envía REGISTER por canal Bukkit/Forge legacy (minecraft:register).
     * Usa utf8 sin length-prefix.
     */
    private void sendLegacyPluginChannelRegister() {
        // Failures are logged as warnings and not rethrown, so the rest of the tick still runs.
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Without a connection nothing is sent, and the cycle simply tries again 40 ticks
            // later.
            if (mc.m_91403_() == null) return;
            // Canales separados por NUL (\0)
            String channels =
                PluginChannelHandler.DISPLAY_CHANNEL + "\0" +
                PluginChannelHandler.TEST_CHANNEL + "\0" +
                AnimatedFramesNetworking.MEDIA_BEGIN_PACKET + "\0" +
                AnimatedFramesNetworking.MEDIA_CHUNK_PACKET + "\0" +
                AnimatedFramesNetworking.MEDIA_END_PACKET;
            // The payload is the raw UTF-8 of the NUL-joined ids, each in "namespace:path" form.
            // Example: two ids "a:b" and "c:d" give the 7 bytes a:b, NUL, c:d.
            FriendlyByteBuf buf = new FriendlyByteBuf(
                Unpooled.wrappedBuffer(channels.getBytes(StandardCharsets.UTF_8)));
            // canal minecraft:register → bytes UTF-8 de los canales, sin varint de longitud
            mc.m_91403_().m_104955_(new ServerboundCustomPayloadPacket(RL_LEGACY_REGISTER, buf));
            // Logged at info level on every send, which is once every 40 ticks while connected.
            Animatedframes.LOGGER.info("[AnimatedFrames] Registro Bukkit enviado: {}", channels);
        } catch (Exception e) {
            Animatedframes.LOGGER.warn("[AnimatedFrames] No se pudo registrar canal Bukkit: {}", e.getMessage());
        }
    }

    /**
     * Sends two packets on the hello channel: a HELLO with version "1.0", then a LANG carrying the
     * current language. The server tells them apart by their first field.
     */
    private void sendClientHello() {
        try {
            Minecraft mc = Minecraft.m_91087_();
            // Without a connection it returns silently. The countdown has already passed 20, so
            // the hello is not retried during this session.
            if (mc.m_91403_() == null) return;
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            buf.m_130070_("HELLO");
            buf.m_130070_("1.0");
            mc.m_91403_().m_104955_(
                new ServerboundCustomPayloadPacket(RL_HELLO, buf)
            );
            // The language follows on the same channel, as the server's "LANG" branch reads it.
            FriendlyByteBuf lang = new FriendlyByteBuf(Unpooled.buffer());
            lang.m_130070_("LANG");
            lang.m_130070_(Animatedframes.getLang());
            mc.m_91403_().m_104955_(new ServerboundCustomPayloadPacket(RL_HELLO, lang));
            Animatedframes.LOGGER.debug("[AnimatedFrames] CLIENT_HELLO enviado al servidor");
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[AnimatedFrames] Error enviando CLIENT_HELLO: {}", e.getMessage());
        }
    }

    /**
     * Detection state is cleared before the counters are armed, so results from a previous server
     * do not carry over.
     */
    private void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        Serverconnectionstate.reset();
        ticksSinceJoin = 0; // iniciar countdown para CLIENT_HELLO
        pluginRegisterTicks = 39; // primer REGISTER en el siguiente tick (39 + 1 = 40)
    }

    /**
     * Media is stopped and the plugin handshake and detection state are reset before the counters
     * are disarmed, so no tick after logout sends a hello or registration.
     */
    private void onPlayerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        stopAllMedia();
        PluginChannelHandler.resetHandshake();
        Serverconnectionstate.reset();
        ticksSinceJoin = -1;
        pluginRegisterTicks = -1;
    }

    /** Detiene todos los GIFs activos, videos activos y transferencias en curso. */
    private static void stopAllMedia() {
        // Transfers are aborted first. Each display shutdown sits in its own try so that a failure
        // closing images does not skip stopping the video.
        ClientMediaTransfer.abortAll();
        try { MediaDisplay.closeAll(); } catch (Exception e) {}
        try { MediaVideoDisplay vd = MediaVideoDisplay.getCurrent(); if (vd != null) vd.stop(); } catch (Exception e) {}
    }

    // ═══════════════════════════════════════════════════════════
    //  COMANDOS SERVIDOR (/medias)
    // ═══════════════════════════════════════════════════════════

    private void registerServerCommands(RegisterCommandsEvent event) {
        // Reached only on a dedicated server, because this listener is added in
        // initDedicatedServer.
        ServerCommands.register(event.getDispatcher());
        Animatedframes.LOGGER.info("[AnimatedFrames] Comandos /medias registrados.");
    }

    private void onPlayerLeave(PlayerEvent.PlayerLoggedOutEvent event) {
        // Disconnects whose entity is not a ServerPlayer are ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            AnimatedFramesNetworking.onPlayerLeave(player);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  PLATFORM SENDER — Forge implementation of PacketSender
    // ═══════════════════════════════════════════════════════════

    private static class ForgePacketSender implements AnimatedFramesNetworking.PacketSender {

        /**
         * Allocates a buffer, lets the caller's writer fill it, and sends it as a clientbound
         * custom payload on the given channel through the player's f_8906_.
         */
        private void send(ServerPlayer player, ResourceLocation channel, Consumer<FriendlyByteBuf> writer) {
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            writer.accept(buf);
            player.f_8906_.m_9829_(new ClientboundCustomPayloadPacket(channel, buf));
        }

        @Override
        public void sendOpenDisplay(ServerPlayer player, String fileName, float duration, String position, float scale, int volume) {
            // A null name becomes "" and a null position becomes "center". Volume is always
            // written, so a client reading this layout never falls back to its default of 80.
            send(player, AnimatedFramesNetworking.OPEN_DISPLAY_PACKET, buf -> {
                buf.m_130070_(fileName != null ? fileName : "");
                buf.writeFloat(duration);
                buf.m_130070_(position != null ? position : "center");
                buf.writeFloat(scale);
                buf.writeInt(volume);
            });
        }

        @Override
        public void sendCloseDisplay(ServerPlayer player) {
            // Close has an empty body; the client acts on the channel alone.
            send(player, AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET, buf -> {});
        }

        @Override
        public void sendCheckResult(ServerPlayer player, boolean mod, String channel) {
            // A null channel is written as "NONE", which the client's check handler does not act
            // on.
            send(player, AnimatedFramesNetworking.CHECK_RESULT_PACKET, buf -> {
                buf.writeBoolean(mod);
                buf.m_130070_(channel != null ? channel : "NONE");
            });
        }

        @Override
        public void sendClientHelloAck(ServerPlayer player) {
            send(player, AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET, buf -> {
                // The version written here is read and discarded by the client.
                buf.m_130070_("1.0");
            });
        }

        @Override
        public void sendSetLang(String lang) {
            // Sin uso en Forge
        }

        @Override
        public void sendMediaBegin(ServerPlayer player, String transferId, String fileName, long fileSize, String sha256, float duration, String position, float scale, int volume) {
            // The field order written here defines the begin layout: id, name, size, hash,
            // duration, position, scale and volume.
            send(player, AnimatedFramesNetworking.MEDIA_BEGIN_PACKET, buf -> {
                buf.m_130070_(transferId);
                buf.m_130070_(fileName);
                buf.writeLong(fileSize);
                buf.m_130070_(sha256);
                buf.writeFloat(duration);
                buf.m_130070_(position);
                buf.writeFloat(scale);
                buf.writeInt(volume);
            });
        }

        @Override
        public void sendMediaChunk(ServerPlayer player, String transferId, byte[] chunk) {
            send(player, AnimatedFramesNetworking.MEDIA_CHUNK_PACKET, buf -> {
                buf.m_130070_(transferId);
                // The id comes first to tie the chunk to its transfer, and the length precedes the
                // bytes so the reader knows how many to take.
                buf.m_130130_(chunk.length);
                buf.writeBytes(chunk);
            });
        }

        @Override
        public void sendMediaEnd(ServerPlayer player, String transferId) {
            // The end packet carries only the transfer id.
            send(player, AnimatedFramesNetworking.MEDIA_END_PACKET, buf -> {
                buf.m_130070_(transferId);
            });
        }
    }
}
