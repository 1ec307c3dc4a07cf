package org.talmevan.animatedframes;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

import net.minecraft.class_3222;

/**
 * Envía un archivo de la carpeta media del servidor al cliente: MEDIA_BEGIN, los bytes en
 * MEDIA_CHUNKs y MEDIA_END.
 */
public class ServerMediaTransfer {

    /** Bytes per chunk, well under the game's custom payload limit. */
    static final int CHUNK_SIZE = 32 * 1024;

    /**
     * Throws when the file is outside the media folder or does not exist; the command then reports
     * the message as an error.
     */
    public static void send(class_3222 player, String fileName, float duration, String position, float scale, int volume) {
        Path dir = Animatedframes.getImagesDirectory();
        Path file = dir.resolve(fileName);
        if (!file.toAbsolutePath().normalize().startsWith(dir.toAbsolutePath().normalize()) || !Files.isRegularFile(file)) {
            throw new IllegalArgumentException("File not found: " + fileName);
        }
        byte[] data;
        try {
            data = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        String id = UUID.randomUUID().toString();
        AnimatedFramesNetworking.sendMediaBegin(player, id, fileName, data.length, sha256(data),
                duration, position, scale, volume);
        for (int offset = 0; offset < data.length; offset += CHUNK_SIZE) {
            AnimatedFramesNetworking.sendMediaChunk(player, id,
                    Arrays.copyOfRange(data, offset, Math.min(data.length, offset + CHUNK_SIZE)));
        }
        AnimatedFramesNetworking.sendMediaEnd(player, id);
    }

    /** SHA-256 of the bytes as lowercase hex. */
    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
