/*
 * Exchanges byte payloads with a plugin on the other end over two channels. Outgoing messages are
 * written into a buffer, copied to a byte array and handed to the PayloadSender installed by
 * setPayloadSender; incoming arrays are parsed by handleDisplayData and handleTestData. TEST
 * carries a PING/PONG handshake whose progress is recorded in Serverconnectionstate:
 * sendPingToPlugin marks the check as started, and checkTimeout later marks a timeout against
 * PING_TIMEOUT_MS. DISPLAY opens or stops media and answers with status strings. Until a sender is
 * installed, every send only logs an error.
 */
package org.talmevan.animatedframes;

import io.netty.buffer.Unpooled;

import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Handler de los payloads intercambiados con el plugin por los canales DISPLAY y TEST.
 */
public class PluginChannelHandler {

    public static final class_2960 DISPLAY_CHANNEL =
            class_2960.method_60655("animatedframes", "display");
    public static final class_2960 TEST_CHANNEL =
            class_2960.method_60655("animatedframes", "test");

    /**
     * Set once MOD_LOADED has gone out; only resetHandshake clears it, which lets the next PING
     * send it again.
     */
    private static volatile boolean modLoadedSent = false;
    /**
     * Budget passed to Serverconnectionstate.isTimedOut by checkTimeout.
     */
    private static final long PING_TIMEOUT_MS = 5000L;

    /**
     * Stays null until setPayloadSender is called; both sendPingToPlugin and sendPayload check for
     * null and log instead of throwing.
     */
    private static PayloadSender payloadSender = null;

    @FunctionalInterface
    public interface PayloadSender {
        void send(class_2960 channel, byte[] data);
    }

    private static boolean initialized = false;

    /**
     * The flag is the only effect, so later calls return at once.
     */
    public static void init() {
        if (initialized) return;
        initialized = true;
    }

    public static void resetHandshake() {
        modLoadedSent = false;
    }

    /**
     * Returns false when no sender is installed or when building the message throws; otherwise it
     * returns true once the payload is handed off. The payload is the string PING followed by the
     * local clock in milliseconds; handleTestData subtracts a PONG's echoed value from the clock
     * to get latency.
     */
    public static boolean sendPingToPlugin() {
        if (payloadSender == null) {
            Animatedframes.LOGGER.warn("[PluginChannel] No hay PayloadSender");
            return false;
        }

        try {
            class_2540 buf = new class_2540(Unpooled.buffer());
            buf.method_10814("PING");
            buf.method_52974(System.currentTimeMillis());

            // Copies exactly the written bytes rather than the buffer's whole backing storage,
            // which can be larger.
            byte[] data = new byte[buf.readableBytes()];
            buf.method_52979(data);

            // Marked before sending, so the timeout window starts no later than the send itself.
            Serverconnectionstate.markCheckingPlugin();
            sendPayload(TEST_CHANNEL, data);
            return true;

        } catch (Exception e) {
            Animatedframes.LOGGER.error("[PluginChannel] Error enviando PING", e);
            return false;
        }
    }

    public static void checkTimeout() {
        if (Serverconnectionstate.isTimedOut(PING_TIMEOUT_MS)) {
            Serverconnectionstate.markTimeout();
        }
    }

    // ==========================================================
    // HANDLERS DE DATA RAW
    // ==========================================================

    /**
     * Procesa data recibida en el canal DISPLAY.
     */
    public static void handleDisplayData(byte[] data) {
        try {
            // An empty array is dropped before the plugin is marked as detected.
            if (data.length == 0) return;

            Animatedframes.LOGGER.info("[PluginChannel] DISPLAY recibido ({} bytes)", data.length);
            // Any non-empty DISPLAY payload counts as the plugin being present, even if parsing
            // then fails.
            Serverconnectionstate.markPluginDetected();

            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));

            // This first string is either the STOP command or the file name of an open request.
            String first = buf.method_19772();

            if ("STOP".equals(first)) {
                // The still and video displays are checked independently, so if both are active
                // each is stopped and each sends its own MEDIA_STOPPED reply and chat line.
                class_310.method_1551().execute(() -> {
                    MediaDisplay current = MediaDisplay.getCurrent();
                    if (current != null) {
                        current.close();
                        sendMediaResponse("MEDIA_STOPPED");
                        sendChatIfOnline(Clientlang.PLUGIN_PLAYBACK_STOPPED.get());
                    }
                    MediaVideoDisplay videoDisplay = MediaVideoDisplay.getCurrent();
                    if (videoDisplay != null) {
                        videoDisplay.stop();
                        sendMediaResponse("MEDIA_STOPPED");
                        sendChatIfOnline(Clientlang.PLUGIN_PLAYBACK_STOPPED.get());
                    }
                });
                return;
            }

            // Formato: file(string) + duration(float) + position(string) + scale(float) [+ volume(varint)]
            if (buf.readableBytes() < 4) return;
            // A payload with fewer than 4 bytes left before either float returns silently: nothing
            // opens and no reply is sent.
            float duration = buf.readFloat();

            String position = buf.method_19772();
            if (buf.readableBytes() < 4) return;
            float scale = buf.readFloat();

            // Volume is optional trailing data; a payload ending right after scale gets 80, the
            // same default ServerCommands uses.
            int volume = (buf.readableBytes() > 0) ? buf.method_10816() : 80;

            final String fileName = first;

            Animatedframes.LOGGER.info(
                    "[PluginChannel] Abriendo media desde plugin: file={} duration={} position={} scale={} volume={}",
                    fileName, duration, position, scale, volume);

            // Opening runs in the deferred task, so its exceptions are caught there and sent back
            // as ERROR plus the message; the outer catch only sees parsing failures.
            class_310.method_1551().execute(() -> {
                try {
                    MediaDisplay.openDisplay(fileName, duration, position, scale, volume);
                    sendMediaResponse("MEDIA_STARTED", fileName);
                } catch (Exception e) {
                    Animatedframes.LOGGER.error("[PluginChannel] Error abriendo display", e);
                    sendMediaResponse("ERROR", "Failed: " + e.getMessage());
                }
            });

        } catch (Exception e) {
            Animatedframes.LOGGER.error("[PluginChannel] Error procesando DISPLAY data", e);
        }
    }

    /**
     * Procesa data recibida en el canal TEST.
     */
    public static void handleTestData(byte[] data) {
        try {
            if (data.length == 0) return;

            Serverconnectionstate.markPluginDetected();

            class_2540 buf = new class_2540(Unpooled.wrappedBuffer(data));
            if (buf.readableBytes() == 0) return;

            String command = buf.method_19772();

            switch (command) {
                case "PING": {
                    // PING and PONG each need 8 more bytes for the timestamp; shorter payloads get
                    // no reply.
                    if (buf.readableBytes() < 8) return;
                    long ts = buf.readLong();
                    class_310.method_1551().execute(() -> {
                        // MOD_LOADED is sent before the PONG, so on the first PING after a reset
                        // the plugin receives MOD_LOADED and then PONG.
                        sendModLoadedConfirmation();

                        class_2540 resp = new class_2540(Unpooled.buffer());
                        resp.method_10814("PONG");
                        resp.method_52974(ts);
                        byte[] respData = new byte[resp.readableBytes()];
                        resp.method_52979(respData);
                        sendPayload(TEST_CHANNEL, respData);

                        // ts is the plugin's clock, so no round trip is measured here.
                        Serverconnectionstate.markPluginHandshakeComplete(-1);
                        sendChatIfOnline(Clientlang.PLUGIN_CONNECTED.get());
                    });
                    break;
                }

                case "PONG": {
                    if (buf.readableBytes() < 8) return;
                    long ts = buf.readLong();
                    // Computed before deferring, so queue delay is not counted; e.g. a PING
                    // stamped 1000 whose PONG is parsed at 1042 gives 42 ms.
                    long latency = System.currentTimeMillis() - ts;
                    class_310.method_1551().execute(() -> {
                        Serverconnectionstate.markPluginHandshakeComplete(latency);
                        sendChatIfOnline(Clientlang.PLUGIN_RESPONDED.format(latency));
                    });
                    break;
                }

                default:
                    Animatedframes.LOGGER.warn("[PluginChannel] Comando desconocido: '{}'", command);
                    break;
            }

        } catch (Exception e) {
            Animatedframes.LOGGER.error("[PluginChannel] Error procesando TEST data", e);
        }
    }

    // ==========================================================
    // UTILIDADES
    // ==========================================================

    private static void sendModLoadedConfirmation() {
        // The second string, 1.0, follows the command name.
        if (modLoadedSent) return;
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814("MOD_LOADED");
        buf.method_10814("1.0");
        byte[] data = new byte[buf.readableBytes()];
        buf.method_52979(data);
        sendPayload(TEST_CHANNEL, data);
        // Set even when sendPayload found no sender and only logged, so MOD_LOADED is not retried
        // until resetHandshake.
        modLoadedSent = true;
    }

    private static void sendMediaResponse(String status) {
        sendMediaResponse(status, "");
    }

    /**
     * Replies are one or two strings on DISPLAY; an empty extra is left out, so the one-argument
     * overload sends the status alone.
     */
    private static void sendMediaResponse(String status, String extra) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        buf.method_10814(status);
        if (!extra.isEmpty()) buf.method_10814(extra);
        byte[] data = new byte[buf.readableBytes()];
        buf.method_52979(data);
        sendPayload(DISPLAY_CHANNEL, data);
    }

    private static void sendChatIfOnline(String message) {
        class_310 mc = class_310.method_1551();
        // Nothing is shown while mc.field_1724 is null.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(message), false);
        }
    }

    public static void setPayloadSender(PayloadSender sender) { payloadSender = sender; }

    private static void sendPayload(class_2960 channel, byte[] data) {
        if (payloadSender != null) {
            payloadSender.send(channel, data);
        } else {
            Animatedframes.LOGGER.error("[PluginChannel] PayloadSender no disponible");
        }
    }
}
