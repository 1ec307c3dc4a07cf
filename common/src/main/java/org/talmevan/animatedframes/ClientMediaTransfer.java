package org.talmevan.animatedframes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.class_2540;

/**
 * Recibe los archivos que envía el servidor (MEDIA_BEGIN, MEDIA_CHUNK, MEDIA_END), los guarda en la
 * carpeta media del cliente y los abre.
 */
public class ClientMediaTransfer {

    private static final Map<String, Transfer> TRANSFERS = new ConcurrentHashMap<>();

    private record Transfer(String fileName, long size, String hash, float duration, String position,
                            float scale, int volume, ByteArrayOutputStream data) {}

    /** Every field is read at once, in the order ServerMediaTransfer's sender writes them. */
    public static void handleBegin(class_2540 buf, Consumer<Runnable> scheduleOnMainThread) {
        String id = buf.method_19772();
        String fileName = buf.method_19772();
        long size = buf.readLong();
        String hash = buf.method_19772();
        float duration = buf.readFloat();
        String position = buf.method_19772();
        float scale = buf.readFloat();
        int volume = buf.readInt();
        TRANSFERS.put(id, new Transfer(fileName, size, hash, duration, position, scale, volume, new ByteArrayOutputStream()));
    }

    /** Chunks of an unknown transfer (never begun, or aborted) are dropped. */
    public static void handleChunk(class_2540 buf, Consumer<Runnable> scheduleOnMainThread) {
        String id = buf.method_19772();
        byte[] chunk = new byte[buf.method_10816()];
        buf.method_52979(chunk);
        Transfer transfer = TRANSFERS.get(id);
        if (transfer != null) transfer.data().writeBytes(chunk);
    }

    /**
     * Checks size and hash, writes the file into the media folder and opens it on the main thread.
     * A failed check writes nothing and tells the player.
     */
    public static void handleEnd(class_2540 buf, Consumer<Runnable> scheduleOnMainThread) {
        Transfer transfer = TRANSFERS.remove(buf.method_19772());
        if (transfer == null) return;
        byte[] data = transfer.data().toByteArray();
        Path dir = Animatedframes.getImagesDirectory();
        Path file = dir.resolve(transfer.fileName());
        if (data.length != transfer.size() || !ServerMediaTransfer.sha256(data).equals(transfer.hash())
                || !file.toAbsolutePath().normalize().startsWith(dir.toAbsolutePath().normalize())) {
            Animatedframes.LOGGER.warn("[ClientMediaTransfer] Transferencia rechazada: {}", transfer.fileName());
            scheduleOnMainThread.accept(() ->
                    MediaDisplay.sendErrorToPlayer(Clientlang.FILE_LOAD_ERROR.format(transfer.fileName())));
            return;
        }
        try {
            Files.createDirectories(file.getParent());
            Files.write(file, data);
        } catch (IOException e) {
            Animatedframes.LOGGER.error("[ClientMediaTransfer] No se pudo guardar {}", file, e);
            scheduleOnMainThread.accept(() ->
                    MediaDisplay.sendErrorToPlayer(Clientlang.FILE_LOAD_ERROR.format(transfer.fileName())));
            return;
        }
        scheduleOnMainThread.accept(() -> {
            Serverconnectionstate.markModServerDetected();
            MediaDisplay.openDisplay(transfer.fileName(), transfer.duration(), transfer.position(),
                    transfer.scale(), transfer.volume());
        });
    }

    /** Drops every transfer in progress. */
    public static void abortAll() {
        TRANSFERS.clear();
    }
}
