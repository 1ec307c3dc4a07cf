package org.talmevan.animatedframes.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.fabric.FabricLauncher;
import standin.game.Connection;
import standin.game.Frame;
import standin.game.Server;

/** The Fabric dedicated server's jobs, run through its entrypoints on the stand-in game. */
class FabricServerTest {
    @TempDir
    static Path gameDir;
    static Server server;
    static final Connection.Capture steveConnection = new Connection.Capture();
    static class_3222 steve;
    static byte[] clip = new byte[70_000];

    @BeforeAll
    static void start() throws Exception {
        server = new Server(gameDir, Set.of("Admin"));
        FabricLauncher.startServer(server);
        new Random(1).nextBytes(clip);
        Files.write(gameDir.resolve("config/animatedframes/media/clip.gif"), clip);
        steve = server.join("Steve", steveConnection);
        server.receive(steve, Frame.of("animatedframes:client_hello", "1.0"));
        server.tick();
    }

    @Test
    void showSendsTheFileInChunksToAPlayerWhoSaidHello() throws Exception {
        server.console("medias show Steve clip.gif 5 topleft");

        class_2540 begin = steveConnection.on("animatedframes:media_begin").get(0).buffer();
        String id = begin.method_19772();
        assertEquals("clip.gif", begin.method_19772());
        assertEquals(clip.length, begin.readLong());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(clip)), begin.method_19772());
        assertEquals(5f, begin.readFloat());
        assertEquals("topleft", begin.method_19772());

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        List<Frame> chunks = steveConnection.on("animatedframes:media_chunk");
        for (Frame chunk : chunks) {
            class_2540 b = chunk.buffer();
            assertEquals(id, b.method_19772());
            byte[] data = new byte[b.method_10816()];
            b.readBytes(data);
            received.writeBytes(data);
        }
        assertEquals(3, chunks.size());
        assertArrayEquals(clip, received.toByteArray());
        assertEquals(id, steveConnection.on("animatedframes:media_end").get(0).buffer().method_19772());
        assertEquals("§a✓ Playing 'clip.gif' (5.0s, topleft, scale 1.00, volume 80) on 1 player(s)", lastConsole().getString());
    }

    @Test
    void showOfAMissingFileReportsAnError() {
        server.console("medias show Steve nope.gif");
        assertEquals("§cError: File not found: nope.gif", lastConsole().getString());
        assertEquals(class_124.field_1061, lastConsole().color());
    }

    static class_2561 lastConsole() {
        return server.console.get(server.console.size() - 1);
    }
}
