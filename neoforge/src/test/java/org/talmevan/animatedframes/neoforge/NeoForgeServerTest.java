/*
 * Starts one NeoForge server for the whole class with Steve joined and handshaked, then drives it
 * through console commands and client frames. Each test checks the frames Steve's capturing
 * connection recorded and the last console line. The server, the capture and the mod's client
 * count are static and shared across tests, so each test picks its frames by channel and checks
 * counts against their value just before it acts.
 */
package org.talmevan.animatedframes.neoforge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talmevan.animatedframes.AnimatedFramesNetworking;

import standin.game.Connection;
import standin.game.Frame;
import standin.game.Server;
import standin.neoforge.NeoForgeLauncher;

/** The NeoForge dedicated server's own jobs, run through its @Mod classes on the stand-in game. */
class NeoForgeServerTest {
    /**
     * JUnit fills this static folder before start runs, and it becomes the server's game
     * directory.
     */
    @TempDir
    static Path gameDir;
    static Server server;
    static final Connection.Capture steveConnection = new Connection.Capture();
    static ServerPlayer steve;
    static byte[] clip = new byte[70_000];

    @BeforeAll
    static void start() throws Exception {
        server = new Server(gameDir, Set.of());
        NeoForgeLauncher.startServer(server);
        // Seeded with 1, so the 70,000 bytes are identical on every run; the show test compares
        // the reassembled chunks against this array.
        new Random(1).nextBytes(clip);
        // Files.write does not create parent folders, so this depends on startServer having
        // already made config/animatedframes/media.
        Files.write(gameDir.resolve("config/animatedframes/media/clip.gif"), clip);
        steve = server.join("Steve", steveConnection);
        server.receive(steve, Frame.of("animatedframes:client_hello", "1.0"));
        // The tick after receive lets the hello be processed before any test reads its
        // acknowledgement.
        server.tick();
    }

    @Test
    void helloIsAcknowledgedAndLeavingForgetsThePlayer() {
        assertEquals("1.0", steveConnection.on("animatedframes:client_hello_ack").get(0).buffer().readUtf());
        ServerPlayer bob = server.join("Bob", new Connection.Capture());
        // Other tests may have changed the count, so only a difference of one is checked.
        int count = AnimatedFramesNetworking.getModClientCount();
        server.receive(bob, Frame.of("animatedframes:client_hello", "1.0"));
        server.tick();
        assertTrue(AnimatedFramesNetworking.doesPlayerHaveModClient(bob));
        assertEquals(count + 1, AnimatedFramesNetworking.getModClientCount());

        server.leave(bob);
        assertFalse(AnimatedFramesNetworking.doesPlayerHaveModClient(bob));
        assertEquals(count, AnimatedFramesNetworking.getModClientCount());
    }

    @Test
    void showSendsTheFileInChunks() {
        // The arguments are player, file name in the media folder, duration in seconds and
        // position; the reply shows 5 as 5.0s.
        server.console("medias show Steve clip.gif 5 topleft");
        // media_begin carries the transfer id, file name and total length as a long, in that
        // order.
        FriendlyByteBuf begin = steveConnection.on("animatedframes:media_begin").get(0).buffer();
        String id = begin.readUtf();
        assertEquals("clip.gif", begin.readUtf());
        assertEquals(clip.length, begin.readLong());

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Each chunk holds the id, a VarInt length and that many bytes; joined in arrival order
        // they must rebuild the clip exactly.
        for (Frame chunk : steveConnection.on("animatedframes:media_chunk")) {
            FriendlyByteBuf b = chunk.buffer();
            assertEquals(id, b.readUtf());
            byte[] data = new byte[b.readVarInt()];
            b.readBytes(data);
            received.writeBytes(data);
        }
        assertArrayEquals(clip, received.toByteArray());
        assertEquals(id, steveConnection.on("animatedframes:media_end").get(0).buffer().readUtf());
        assertTrue(lastConsole().startsWith("§a✓ Playing 'clip.gif' (5.0s, topleft"));
    }

    @Test
    void showlocalTellsTheClientToOpenItsOwnCopy() {
        server.console("medias showlocal Steve local.gif 3 fullscreen 50");
        List<Frame> opens = steveConnection.on("animatedframes:open_display");
        // The capture keeps every frame since Steve joined, so the newest open_display is the one
        // this command sent.
        FriendlyByteBuf open = opens.get(opens.size() - 1).buffer();
        // The fourth field, 1f, is not given on the command line, and the last argument, 50, is
        // read as an int.
        assertEquals(List.of("local.gif", 3f, "fullscreen", 1f, 50),
                List.of(open.readUtf(), open.readFloat(), open.readUtf(), open.readFloat(), open.readInt()));
        assertTrue(lastConsole().endsWith("on 1 player(s)"));
    }

    static String lastConsole() {
        return server.console.get(server.console.size() - 1).getString();
    }
}
