/*
 * Hooks the mod into the Fabric client: it passes the mod version and config directory to
 * Animatedframes, initialises it, and registers client commands, a HUD layer that draws media each
 * frame, and the payload types and receivers for the plugin and mod channels. Three record types
 * carry each payload as an opaque byte array; receivers wrap those bytes in a class_2540 buffer
 * and hand them to PluginChannelHandler, AnimatedFramesNetworking or ClientMediaTransfer, and the
 * client's execute method carries out the resulting state changes. A static tick counter started
 * on join delays CLIENT_HELLO, and disconnect stops media, resets handshake and server state and
 * cancels any pending hello.
 */
package org.talmevan.animatedframes.fabric.client;

import io.netty.buffer.Unpooled;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.IdentifiedLayer;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

import org.talmevan.animatedframes.AnimatedFramesNetworking;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.ClientCommands;
import org.talmevan.animatedframes.ClientMediaTransfer;
import org.talmevan.animatedframes.MediaDisplay;
import org.talmevan.animatedframes.MediaVideoDisplay;
import org.talmevan.animatedframes.PluginChannelHandler;
import org.talmevan.animatedframes.Serverconnectionstate;

/**
 * Client entry point; all state lives in static fields and static collaborators, so the tick, join
 * and disconnect callbacks share the single ticksSinceJoin counter.
 */
public class AnimatedframesFabricClient implements ClientModInitializer {

    /**
     * Values 0 to HELLO_DELAY_TICKS - 1 mean a hello is being counted down; the join callback
     * starts it and both the tick callback and disconnect return it to -1.
     */
    private static int ticksSinceJoin = -1; // -1 = no hay join pendiente
    private static final int HELLO_DELAY_TICKS = 20; // 1 segundo (20 ticks)

    @Override
    public void onInitializeClient() {
        // Falls back to "?" when no mod container with id "animatedframes" is found, so a version
        // string is always set.
        Animatedframes.setVersion(
            FabricLoader.getInstance()
                .getModContainer("animatedframes")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("?")
        );

        // The version and config directory are set before init() and clientInit() run.
        Animatedframes.setConfigDir(FabricLoader.getInstance().getConfigDir());
        Animatedframes.init();

        Animatedframes.clientInit();

        // Registrar comandos del cliente
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> ClientCommands.register(dispatcher));

        // Payload types are registered before the receivers that reference them.
        registerPayloadTypes();
        registerReceivers();

        // HUD layer — rendering of display slots each frame
        HudLayerRegistrationCallback.EVENT.register(
                layeredDrawer -> layeredDrawer.addLayer(
                        IdentifiedLayer.of(
                                class_2960.method_60655("animatedframes", "media_display"),
                                (graphics, deltaTracker) -> {
                                    // Draws every display slot first and then the current video,
                                    // so the video appears over the slots; both get the same value
                                    // from deltaTracker.method_60636.
                                    MediaDisplay.renderAll(graphics, deltaTracker.method_60636());
                                    if (MediaVideoDisplay.getCurrent() != null) {
                                        MediaVideoDisplay.getCurrent().render(graphics, deltaTracker.method_60636());
                                    }
                                }
                        )
                )
        );

        // Client tick: delayed CLIENT_HELLO, media ticking and handshake timeout
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Trace: join sets 0, each end-of-tick adds 1, and on the tick it reaches 20 the hello
            // is sent and the counter goes back to -1, so exactly one hello goes out per join.
            if (ticksSinceJoin >= 0) {
                ticksSinceJoin++;
                if (ticksSinceJoin == HELLO_DELAY_TICKS) {
                    sendClientHelloFabric();
                    // Reset happens even if the send failed, because sendClientHelloFabric only
                    // logs errors, so a failed hello is not retried.
                    ticksSinceJoin = -1;
                }
            }
            // Slot ticking is skipped entirely while MediaDisplay has no current display.
            if (MediaDisplay.getCurrent() != null)
                MediaDisplay.tickAll();

            // Timeout del handshake plugin
            PluginChannelHandler.checkTimeout();
        });

        // Connection lifecycle: reset server state on join/disconnect
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Server state is cleared on each join so detection flags from a previous server do
            // not carry over.
            Serverconnectionstate.reset();
            ticksSinceJoin = 0; // empezar contador para enviar CLIENT_HELLO
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            stopAllMedia();
            PluginChannelHandler.resetHandshake();
            Serverconnectionstate.reset();
            // Cancels a hello still counting down when the player disconnects within the delay.
            ticksSinceJoin = -1;
        });
    }

    // ---- Helpers ----

    private static void stopAllMedia() {
        // abortAll runs unguarded, so an exception there skips the rest; the next two steps are
        // each wrapped separately so a failure closing the slots still lets the video stop.
        ClientMediaTransfer.abortAll();
        try { MediaDisplay.closeAll(); } catch (Exception ignored) {}
        try {
            MediaVideoDisplay video = MediaVideoDisplay.getCurrent();
            if (video != null) video.stop();
        } catch (Exception ignored) {}
    }

    /**
     * Every type maps to one of the raw byte-array records, so decoding here never interprets the
     * contents; parsing is left to the receivers.
     */
    private void registerPayloadTypes() {
        // Plugin channel types
        PayloadTypeRegistry.playS2C().register(RawPayload.DISPLAY_TYPE, RawPayload.DISPLAY_CODEC);
        PayloadTypeRegistry.playS2C().register(RawPayload.TEST_TYPE, RawPayload.TEST_CODEC);
        // The plugin channels are also registered client-to-server because the sender set up in
        // registerReceivers sends RawPayload on these same two types.
        PayloadTypeRegistry.playC2S().register(RawPayload.DISPLAY_TYPE, RawPayload.DISPLAY_CODEC);
        PayloadTypeRegistry.playC2S().register(RawPayload.TEST_TYPE, RawPayload.TEST_CODEC);

        // Mod channel types (via AnimatedFramesNetworking constants)
        PayloadTypeRegistry.playC2S().register(ModPayloadC2S.CLIENT_HELLO_TYPE, ModPayloadC2S.CLIENT_HELLO_CODEC);
        PayloadTypeRegistry.playS2C().register(ModPayloadS2C.OPEN_DISPLAY_TYPE, ModPayloadS2C.OPEN_DISPLAY_CODEC);
        PayloadTypeRegistry.playS2C().register(ModPayloadS2C.CLOSE_DISPLAY_TYPE, ModPayloadS2C.CLOSE_DISPLAY_CODEC);
        PayloadTypeRegistry.playS2C().register(ModPayloadS2C.CHECK_RESULT_TYPE, ModPayloadS2C.CHECK_RESULT_CODEC);
        PayloadTypeRegistry.playS2C().register(ModPayloadS2C.CLIENT_HELLO_ACK_TYPE, ModPayloadS2C.CLIENT_HELLO_ACK_CODEC);
        PayloadTypeRegistry.playS2C().register(ModPayloadS2C.MEDIA_BEGIN_TYPE, ModPayloadS2C.MEDIA_BEGIN_CODEC);
        PayloadTypeRegistry.playS2C().register(ModPayloadS2C.MEDIA_CHUNK_TYPE, ModPayloadS2C.MEDIA_CHUNK_CODEC);
        PayloadTypeRegistry.playS2C().register(ModPayloadS2C.MEDIA_END_TYPE, ModPayloadS2C.MEDIA_END_CODEC);
    }

    private void registerReceivers() {
        // Plugin channel receivers
        ClientPlayNetworking.registerGlobalReceiver(RawPayload.DISPLAY_TYPE, (payload, context) -> {
            // Plugin channel bytes go straight to PluginChannelHandler with no wrapping in a
            // class_2540 buffer and no scheduling through the client.
            PluginChannelHandler.handleDisplayData(payload.data());
        });
        ClientPlayNetworking.registerGlobalReceiver(RawPayload.TEST_TYPE, (payload, context) -> {
            PluginChannelHandler.handleTestData(payload.data());
        });

        // Mod channel receivers
        ClientPlayNetworking.registerGlobalReceiver(ModPayloadS2C.OPEN_DISPLAY_TYPE, (payload, context) -> {
            var buf = new class_2540(Unpooled.wrappedBuffer(payload.data()));
            // The consumer passed in lets handleOpenDisplay hand its own actions to the client's
            // execute method instead of running them here.
            AnimatedFramesNetworking.handleOpenDisplay(buf, action -> context.client().execute(action));
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloadS2C.CLOSE_DISPLAY_TYPE, (payload, context) -> {
            // Unlike stopAllMedia, this path does not abort transfers and does not catch
            // exceptions from closing or stopping.
            context.client().execute(() -> {
                MediaDisplay.closeAll();

                MediaVideoDisplay videoDisplay = MediaVideoDisplay.getCurrent();
                if (videoDisplay != null)
                    videoDisplay.stop();
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloadS2C.CHECK_RESULT_TYPE, (payload, context) -> {
            var buf = new class_2540(Unpooled.wrappedBuffer(payload.data()));
            buf.readBoolean(); // skipped, only the channel name is used
            // The buffer is read before scheduling, so only the string is captured by the
            // scheduled lambda; a value other than "MOD" or "PLUGIN" changes nothing.
            String ch = buf.method_19772();
            context.client().execute(() -> {
                if ("MOD".equals(ch)) {
                    Serverconnectionstate.markModServerDetected();
                } else if ("PLUGIN".equals(ch)) {
                    Serverconnectionstate.markPluginDetected();
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloadS2C.CLIENT_HELLO_ACK_TYPE, (payload, context) -> {
            var buf = new class_2540(Unpooled.wrappedBuffer(payload.data()));
            // The string is read and discarded; any acknowledgement, whatever it contains, marks a
            // mod server as detected.
            buf.method_19772();
            context.client().execute(Serverconnectionstate::markModServerDetected);
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloadS2C.MEDIA_BEGIN_TYPE, (payload, context) -> {
            // The client's execute method serves as the callback that schedules transfer work.
            ClientMediaTransfer.handleBegin(
                    new class_2540(Unpooled.wrappedBuffer(payload.data())),
                    context.client()::execute);
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloadS2C.MEDIA_CHUNK_TYPE, (payload, context) -> {
            ClientMediaTransfer.handleChunk(
                    new class_2540(Unpooled.wrappedBuffer(payload.data())),
                    context.client()::execute);
        });
        ClientPlayNetworking.registerGlobalReceiver(ModPayloadS2C.MEDIA_END_TYPE, (payload, context) -> {
            ClientMediaTransfer.handleEnd(
                    new class_2540(Unpooled.wrappedBuffer(payload.data())),
                    context.client()::execute);
        });

        // Conectar el sender de PluginChannelHandler a los canales del plugin
        PluginChannelHandler.setPayloadSender((channel, data) -> {
            // Channels other than the two plugin channels match neither branch and are dropped
            // without sending anything.
            if (channel.equals(PluginChannelHandler.DISPLAY_CHANNEL)) {
                ClientPlayNetworking.send(new RawPayload(data, RawPayload.DISPLAY_TYPE));
            } else if (channel.equals(PluginChannelHandler.TEST_CHANNEL)) {
                ClientPlayNetworking.send(new RawPayload(data, RawPayload.TEST_TYPE));
            }
        });
    }

    // ---- Fabric Client Helper ----

    /**
     * Envía <strong>CLIENT_HELLO</strong> al servidor.
     */
    private void sendClientHelloFabric() {
        try {
            // The string is written into a fresh buffer, then copied out into an array sized by
            // writerIndex, so the payload holds exactly the bytes written and nothing beyond.
            var buf = new class_2540(io.netty.buffer.Unpooled.buffer());
            buf.method_10814("1.0");
            byte[] data = new byte[buf.writerIndex()];
            buf.method_52952(0, data);
            ClientPlayNetworking.send(new ModPayloadC2S(data, ModPayloadC2S.CLIENT_HELLO_TYPE));
        } catch (Exception e) {
            // Only the exception message is logged; the caller sees no failure.
            Animatedframes.LOGGER.error("[FABRIC CLIENT] Error enviando CLIENT_HELLO: {}", e.getMessage());
        }
    }

    // ---- Payload Records ----

    public record RawPayload(byte[] data, class_8710.class_9154<RawPayload> payloadType)
            implements class_8710 {
        /**
         * Both type ids reuse PluginChannelHandler's channel constants, so the ids compared in the
         * sender and the ids registered here are the same values.
         */
        public static final class_8710.class_9154<RawPayload> DISPLAY_TYPE = new class_8710.class_9154<>(
                PluginChannelHandler.DISPLAY_CHANNEL);
        public static final class_8710.class_9154<RawPayload> TEST_TYPE = new class_8710.class_9154<>(
                PluginChannelHandler.TEST_CHANNEL);

        /**
         * The encoder writes the stored array as is, and the decoder copies every remaining
         * readable byte into a new array, so an empty packet decodes to a zero-length array.
         */
        public static final class_9139<class_2540, RawPayload> DISPLAY_CODEC = class_9139.method_56437(
                (buf, raw) -> {
                    buf.method_52983(raw.data);
                },
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new RawPayload(bytes, DISPLAY_TYPE);
                });
        public static final class_9139<class_2540, RawPayload> TEST_CODEC = class_9139.method_56437(
                (buf, raw) -> {
                    buf.method_52983(raw.data);
                },
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new RawPayload(bytes, TEST_TYPE);
                });

        /**
         * Returning the stored type lets one record class serve several channels; the type passed
         * to the constructor decides which channel an instance is sent on.
         */
        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return payloadType;
        }
    }

    /**
     * Same raw byte-array scheme as RawPayload, used only for the client-to-server CLIENT_HELLO.
     */
    public record ModPayloadC2S(byte[] data, class_8710.class_9154<ModPayloadC2S> payloadType)
            implements class_8710 {
        public static final class_8710.class_9154<ModPayloadC2S> CLIENT_HELLO_TYPE = new class_8710.class_9154<>(
                AnimatedFramesNetworking.CLIENT_HELLO_PACKET);

        public static final class_9139<class_2540, ModPayloadC2S> CLIENT_HELLO_CODEC = class_9139.method_56437(
                (buf, p) -> { buf.method_52983(p.data); },
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new ModPayloadC2S(bytes, CLIENT_HELLO_TYPE);
                });

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return payloadType;
        }
    }

    /**
     * Server-to-client mod payloads; the type an instance carries is set by whichever codec
     * decoded it.
     */
    public record ModPayloadS2C(byte[] data, class_8710.class_9154<ModPayloadS2C> payloadType)
            implements class_8710 {
        public static final class_8710.class_9154<ModPayloadS2C> OPEN_DISPLAY_TYPE = new class_8710.class_9154<>(
                AnimatedFramesNetworking.OPEN_DISPLAY_PACKET);
        public static final class_8710.class_9154<ModPayloadS2C> CLOSE_DISPLAY_TYPE = new class_8710.class_9154<>(
                AnimatedFramesNetworking.CLOSE_DISPLAY_PACKET);
        public static final class_8710.class_9154<ModPayloadS2C> CHECK_RESULT_TYPE = new class_8710.class_9154<>(
                AnimatedFramesNetworking.CHECK_RESULT_PACKET);
        public static final class_8710.class_9154<ModPayloadS2C> CLIENT_HELLO_ACK_TYPE = new class_8710.class_9154<>(
                AnimatedFramesNetworking.CLIENT_HELLO_ACK_PACKET);
        public static final class_8710.class_9154<ModPayloadS2C> MEDIA_BEGIN_TYPE = new class_8710.class_9154<>(
                AnimatedFramesNetworking.MEDIA_BEGIN_PACKET);
        public static final class_8710.class_9154<ModPayloadS2C> MEDIA_CHUNK_TYPE = new class_8710.class_9154<>(
                AnimatedFramesNetworking.MEDIA_CHUNK_PACKET);
        public static final class_8710.class_9154<ModPayloadS2C> MEDIA_END_TYPE = new class_8710.class_9154<>(
                AnimatedFramesNetworking.MEDIA_END_PACKET);

        /**
         * The first four codecs are written out inline, while the media codecs come from the codec
         * helper below; both forms copy all readable bytes and tag them with the given type.
         */
        public static final class_9139<class_2540, ModPayloadS2C> OPEN_DISPLAY_CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_52983(p.data);
                },
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new ModPayloadS2C(bytes, OPEN_DISPLAY_TYPE);
                });
        public static final class_9139<class_2540, ModPayloadS2C> CLOSE_DISPLAY_CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_52983(p.data);
                },
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new ModPayloadS2C(bytes, CLOSE_DISPLAY_TYPE);
                });
        public static final class_9139<class_2540, ModPayloadS2C> CHECK_RESULT_CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_52983(p.data);
                },
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new ModPayloadS2C(bytes, CHECK_RESULT_TYPE);
                });
        public static final class_9139<class_2540, ModPayloadS2C> CLIENT_HELLO_ACK_CODEC = class_9139.method_56437(
                (buf, p) -> {
                    buf.method_52983(p.data);
                },
                buf -> {
                    byte[] bytes = new byte[buf.readableBytes()];
                    buf.method_52979(bytes);
                    return new ModPayloadS2C(bytes, CLIENT_HELLO_ACK_TYPE);
                });
        /**
         * Builds a pass-through codec that writes the array on encode and copies all readable
         * bytes on decode, stamping each decoded payload with the given type.
         */
        private static class_9139<class_2540, ModPayloadS2C> codec(class_8710.class_9154<ModPayloadS2C> type) {
            return class_9139.method_56437(
                    (buf, p) -> buf.method_52983(p.data),
                    buf -> {
                        byte[] bytes = new byte[buf.readableBytes()];
                        buf.method_52979(bytes);
                        return new ModPayloadS2C(bytes, type);
                    });
        }

        /**
         * These fields are declared after the *_TYPE constants because static initialisation runs
         * in textual order and codec needs those types already assigned.
         */
        public static final class_9139<class_2540, ModPayloadS2C> MEDIA_BEGIN_CODEC  = codec(MEDIA_BEGIN_TYPE);
        public static final class_9139<class_2540, ModPayloadS2C> MEDIA_CHUNK_CODEC  = codec(MEDIA_CHUNK_TYPE);
        public static final class_9139<class_2540, ModPayloadS2C> MEDIA_END_CODEC    = codec(MEDIA_END_TYPE);

        @Override
        public class_8710.class_9154<? extends class_8710> method_56479() {
            return payloadType;
        }
    }
}
