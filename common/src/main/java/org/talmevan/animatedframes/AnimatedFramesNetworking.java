/*
 * Holds the packet channel identifiers, the server's per-player state and the send and receive
 * helpers for the display and media-transfer protocol. Static handlers decode incoming data from a
 * buffer or a player. Outgoing packets go through one PacketSender, which must be installed with
 * setPlatformSender before the send helpers are used. Two concurrent collections keyed by player
 * UUID record which players announced a modded client and which language each chose; onPlayerLeave
 * clears both. The send helpers handle failure differently: some log and rethrow, some log and
 * swallow, and the media-transfer ones pass exceptions through untouched.
 */
package org.talmevan.animatedframes;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public class AnimatedFramesNetworking {

    // ── Canales de paquetes ───────────────────────────────────────────────────
    public static final class_2960 OPEN_DISPLAY_PACKET =
            class_2960.method_60655("animatedframes", "open_display");

    public static final class_2960 CLOSE_DISPLAY_PACKET =
            class_2960.method_60655("animatedframes", "close_display");

    public static final class_2960 CHECK_RESULT_PACKET =
            class_2960.method_60655("animatedframes", "check_result");

    public static final class_2960 CLIENT_HELLO_PACKET =
            class_2960.method_60655("animatedframes", "client_hello");

    public static final class_2960 CLIENT_HELLO_ACK_PACKET =
            class_2960.method_60655("animatedframes", "client_hello_ack");

    public static final class_2960 SET_LANG_PACKET =
            class_2960.method_60655("animatedframes", "set_lang");

    /**
     * sendMediaBegin, sendMediaChunk and sendMediaEnd each carry a transfer id so the pieces of
     * one file can be matched to each other.
     */
    public static final class_2960 MEDIA_BEGIN_PACKET =
            class_2960.method_60655("animatedframes", "media_begin");

    public static final class_2960 MEDIA_CHUNK_PACKET =
            class_2960.method_60655("animatedframes", "media_chunk");

    public static final class_2960 MEDIA_END_PACKET =
            class_2960.method_60655("animatedframes", "media_end");

    // ── Estado del servidor ───────────────────────────────────────────────────
    private static final Set<UUID> modClients = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Both collections are backed by ConcurrentHashMap, so they can be read and written from
     * different threads without extra locking. This map holds only lowercased codes that passed
     * Clientconfig.isValidLang; players with no entry fall back to "en" in getLangForPlayer.
     */
    private static final Map<UUID, String> playerLangs = new ConcurrentHashMap<>();

    // ── Handlers estáticos (compartidos entre lógicas de plataforma) ──────────

    /**
     * Handler del cliente para OPEN_DISPLAY.
     */
    public static void handleOpenDisplay(class_2540 buf, Consumer<Runnable> scheduleOnMainThread) {
        // Fields must be read in the same order the sender wrote them: a file-name string, a
        // duration float, a position string, a scale float, then an optional int volume.
        String fileName = buf.method_19772();
        float duration = buf.readFloat();
        String position = buf.method_19772();
        float scale = buf.readFloat();
        // When no bytes remain after scale, volume becomes 80, which matches the five-argument
        // sendOpenDisplay overload.
        int volume = buf.readableBytes() > 0 ? buf.readInt() : 80; // backward-compat por si el servidor envía sin volumen
        // Decoding happens on the calling thread. Marking the server as modded and opening the
        // display are handed to scheduleOnMainThread and run later, together and in that order.
        scheduleOnMainThread.accept(() -> {
            Serverconnectionstate.markModServerDetected();
            MediaDisplay.openDisplay(fileName, duration, position, scale, volume);
        });
    }

    /** El servidor recibe CLIENT_HELLO: registra al jugador. */
    public static void handleClientHelloServer(class_3222 player, String modVersion) {
        // A repeated CLIENT_HELLO is harmless because the set ignores duplicate UUIDs; the version
        // is only logged.
        modClients.add(player.method_5667());
        Animatedframes.LOGGER.debug("[Networking] CLIENT_HELLO de {} (v{})", player.method_5477().getString(), modVersion);
    }

    /** El servidor recibe SET_LANG: guarda el idioma del jugador. */
    public static void handleSetLang(class_3222 player, class_2540 buf) {
        // Lowercasing before validation means "EN" is accepted as "en". An invalid code returns
        // early and keeps any earlier choice.
        String newLang = buf.method_19772().toLowerCase();
        if (!org.talmevan.animatedframes.Clientconfig.isValidLang(newLang)) return;
        playerLangs.put(player.method_5667(), newLang);
    }

    public static String getLangForPlayer(class_3222 player) {
        return playerLangs.getOrDefault(player.method_5667(), "en");
    }

    // ── Helpers de envío ──────────────────────────────────────────────────────

    // Referencia al packet sender de plataforma
    private static PacketSender platformSender = null;

    /**
     * Configura el sender de paquetes específico de la plataforma.
     */
    public static void setPlatformSender(PacketSender sender) {
        // Replaces any earlier sender. With null, sendSetLang silently does nothing and the other
        // send helpers throw IllegalStateException.
        platformSender = sender;
    }

    /**
     * Init — no-op; su llamada fuerza la carga de la clase.
     */
    public static void init() {
    }

    public static void sendSetLang(String lang) {
        // Unlike the other helpers, a missing sender here is ignored instead of raising an error,
        // and failures in sending are only logged.
        if (platformSender == null) return;
        try {
            platformSender.sendSetLang(lang);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando SET_LANG: {}", e.getMessage());
        }
    }

    public static void sendMediaBegin(class_3222 p,
            String id, String name, long size, String hash, float duration, String position, float scale, int volume) {
        // The media-transfer helpers neither catch nor log, so any exception from the platform
        // sender reaches the caller.
        requireSender();
        platformSender.sendMediaBegin(p, id, name, size, hash, duration, position, scale, volume);
    }

    public static void sendMediaChunk(class_3222 p, String id, byte[] data) {
        requireSender();
        platformSender.sendMediaChunk(p, id, data);
    }

    public static void sendMediaEnd(class_3222 p, String id) {
        requireSender();
        platformSender.sendMediaEnd(p, id);
    }

    public static void sendOpenDisplay(
            class_3222 player,
            String fileName,
            float duration,
            String position,
            float scale,
            int volume
    ) {
        // A missing sender throws before the try block, so that case is not logged here. Failures
        // from the platform are logged and then rethrown.
        requireSender();
        try {
            platformSender.sendOpenDisplay(player, fileName, duration, position, scale, volume);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando OPEN_DISPLAY: {}", e.getMessage());
            throw e;
        }
    }

    public static void sendOpenDisplay(
            class_3222 player,
            String fileName,
            float duration,
            String position,
            float scale
    ) {
        // Fills in the same default volume of 80 that handleOpenDisplay uses when the field is
        // absent.
        sendOpenDisplay(player, fileName, duration, position, scale, 80);
    }

    public static void sendCloseDisplay(class_3222 player) {
        requireSender();
        try {
            platformSender.sendCloseDisplay(player);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando CLOSE_DISPLAY: {}", e.getMessage());
            throw e;
        }
    }

    public static void sendCheckResult(class_3222 player, boolean hasMod, String channel) {
        // Failures here are logged and swallowed, so the caller gets no sign that the packet was
        // not sent. A missing sender still throws.
        requireSender();
        try {
            platformSender.sendCheckResult(player, hasMod, channel);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando CHECK_RESULT: {}", e.getMessage());
        }
    }

    public static void sendClientHelloAck(class_3222 player) {
        requireSender();
        try {
            platformSender.sendClientHelloAck(player);
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[Networking] Error enviando CLIENT_HELLO_ACK: {}", e.getMessage());
        }
    }

    // ── Consultas de estado ───────────────────────────────────────────────────
    public static boolean doesPlayerHaveModClient(class_3222 player) {
        return modClients.contains(player.method_5667());
    }

    public static void onPlayerLeave(class_3222 player) {
        // Removes both the mod-client flag and the language. A returning player must send
        // CLIENT_HELLO and SET_LANG again to be counted and to get a language other than the
        // default.
        modClients.remove(player.method_5667());
        playerLangs.remove(player.method_5667());
    }

    public static int getModClientCount() {
        return modClients.size();
    }

    private static void requireSender() {
        if (platformSender == null) {
            throw new IllegalStateException("[Networking] Platform sender no configurado");
        }
    }

    // ── Interfaz para senders de plataforma ───────────────────────────────────
    public interface PacketSender {
        /**
         * The common code builds no packets itself; each method of the installed implementation
         * encodes and delivers one packet type.
         */
        void sendOpenDisplay(class_3222 player, String fileName, float duration, String position, float scale, int volume);

        void sendCloseDisplay(class_3222 player);

        void sendCheckResult(class_3222 player, boolean hasMod, String channel);

        void sendClientHelloAck(class_3222 player);

        void sendSetLang(String lang);

        void sendMediaBegin(class_3222 player,
                String transferId, String fileName,
                long totalSize, String hash, float duration, String position, float scale, int volume);

        void sendMediaChunk(class_3222 player,
                String transferId, byte[] chunk);

        void sendMediaEnd(class_3222 player,
                String transferId);
    }
}
