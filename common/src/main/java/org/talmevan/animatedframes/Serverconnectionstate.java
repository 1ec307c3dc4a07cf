package org.talmevan.animatedframes;

/**
 * Lleva el estado de qué mecanismo de control está activo:
 * - Mod de servidor
 * - Plugin de servidor
 * - Ninguno
 *
 * Si ambos se detectan, el mod tiene prioridad sobre el plugin.
 */
public class Serverconnectionstate {

    // === Enum de estado del servidor ===
    public enum Channel {
        NONE,           // No detectado
        MOD,            // Mod de servidor instalado
        PLUGIN          // Plugin de servidor disponible
    }

    public enum Status {
        UNKNOWN,        // Aún no se ha comprobado
        CHECKING,       // Ping enviado, esperando respuesta
        CONNECTED,      // Canal funcional (MOD o PLUGIN lo han respondido)
        DISCONNECTED    // Timeout sin respuesta
    }

    // === Estado global de la conexión ===
    private static volatile Channel activeChannel = Channel.NONE;
    /**
     * Every field is volatile on its own, but updates that touch several fields are not atomic. A
     * reader may see some of them changed before the others.
     */
    private static volatile Status status = Status.UNKNOWN;
    private static volatile boolean modServerDetected = false;
    private static volatile boolean pluginDetected = false;
    /**
     * -1 means "never set". reset() puts this value back.
     */
    private static volatile long lastPingMs = -1;
    private static volatile long lastPingLatencyMs = -1;
    private static volatile long lastSuccessfulCheck = -1;

    // ==============================
    // API
    // ==============================

    /** El servidor tiene el mod instalado */
    public static void markModServerDetected() {
        modServerDetected = true;
        // The mod always takes over, even when PLUGIN is already the active channel.
        activeChannel = Channel.MOD;
        status = Status.CONNECTED;
        lastSuccessfulCheck = System.currentTimeMillis();
    }

    /** El servidor tiene el plugin instalado */
    public static void markPluginDetected() {
        // Records the plugin but leaves status alone. Only a handshake or the mod sets CONNECTED.
        pluginDetected = true;
        // El plugin es fallback; el mod tiene prioridad
        if (activeChannel != Channel.MOD) {
            activeChannel = Channel.PLUGIN;
        }
    }

    /** Plugin confirmado vía handshake */
    public static void markPluginHandshakeComplete(long latencyMs) {
        pluginDetected = true;
        lastPingLatencyMs = latencyMs;
        lastSuccessfulCheck = System.currentTimeMillis();
        // While MOD is active, latency and check time are still stored, but channel and status
        // stay as they are.
        if (activeChannel != Channel.MOD) {
            activeChannel = Channel.PLUGIN;
            status = Status.CONNECTED;
        }
    }

    /** Marca que se envió una comprobación y se espera respuesta */
    public static void markCheckingPlugin() {
        status = Status.CHECKING;
        lastPingMs = System.currentTimeMillis();
    }

    /** El servidor no respondió en el tiempo esperado */
    public static void markTimeout() {
        // Only a pending check can time out, so a late timeout never overwrites CONNECTED.
        if (status == Status.CHECKING) {
            status = Status.DISCONNECTED;
        }
    }

    /** Vuelve al estado inicial */
    public static void reset() {
        activeChannel = Channel.NONE;
        status = Status.UNKNOWN;
        modServerDetected = false;
        pluginDetected = false;
        lastPingMs = -1;
        lastPingLatencyMs = -1;
        lastSuccessfulCheck = -1;
    }

    // === Consultas ===
    public static boolean isConnected() { return status == Status.CONNECTED && activeChannel != Channel.NONE; }

    public static boolean isTimedOut(long timeoutMs) {
        // lastPingMs > 0 skips the -1 left by reset(). Example: ping at 1000, now 6500, timeout
        // 5000 gives 5500 > 5000, so true. At exactly 6000 it is false.
        return status == Status.CHECKING && lastPingMs > 0
                && (System.currentTimeMillis() - lastPingMs) > timeoutMs;
    }
}
