/*
 * Drives the Forge server side through ForgeLauncher with one shared Server, a random clip.gif in
 * the media folder, and two players. Steve says HELLO and is acknowledged as a mod client. Admin,
 * the only operator, sends only a LANG frame naming Spanish. Tests issue console commands or
 * player command packets, then decode the frames captured on each player's Connection.Capture.
 * Mod-client counts are taken as deltas, because all tests share the joined players.
 */
package org.talmevan.animatedframes.forge;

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

import standin.forge.ForgeLauncher;
import standin.game.Connection;
import standin.game.Frame;
import standin.game.Server;

/** The Forge dedicated server's jobs, run through its @Mod class on the stand-in game. */
class ForgeServerTest {
    @TempDir
    static Path gameDir;
    static Server server;
    static final Connection.Capture steveConnection = new Connection.Capture();
    static final Connection.Capture adminConnection = new Connection.Capture();
    static ServerPlayer steve;
    static ServerPlayer admin;
    /**
     * Fixed-seed random bytes so the expected content is the same on each run.
     */
    static byte[] clip = new byte[70_000];

    @BeforeAll
    static void start() throws Exception {
        server = new Server(gameDir, Set.of("Admin"));
        // Must precede Files.write, since the test never creates the media directory itself and
        // Files.write needs it to exist.
        ForgeLauncher.startServer(server);
        new Random(1).nextBytes(clip);
        Files.write(gameDir.resolve("config/animatedframes/media/clip.gif"), clip);
        steve = server.join("Steve", steveConnection);
        // On Forge the hello is one channel carrying a tag string: HELLO with the version marks a
        // mod client, while LANG with a code sets the player's language.
        server.receive(steve, Frame.of("animatedframes:hello", "HELLO", "1.0"));
        admin = server.join("Admin", adminConnection);
        server.receive(admin, Frame.of("animatedframes:hello", "LANG", "ES"));
        // One tick processes both frames, so the ack and the language are in place before any test
        // runs.
        server.tick();
    }

    @Test
    void helloIsAcknowledgedAndLeavingForgetsThePlayer() {
        assertEquals("1.0", steveConnection.on("animatedframes:client_hello_ack").get(0).buffer().m_130277_());
        ServerPlayer bob = server.join("Bob", new Connection.Capture());
        // Taken at run time because Steve already counts; Bob's hello must raise it by one and
        // leaving must lower it back.
        int count = AnimatedFramesNetworking.getModClientCount();
        server.receive(bob, Frame.of("animatedframes:hello", "HELLO", "1.0"));
        server.tick();
        assertEquals(count + 1, AnimatedFramesNetworking.getModClientCount());
        assertTrue(AnimatedFramesNetworking.doesPlayerHaveModClient(bob));

        server.leave(bob);
        assertEquals(count, AnimatedFramesNetworking.getModClientCount());
        assertFalse(AnimatedFramesNetworking.doesPlayerHaveModClient(bob));
    }

    @Test
    void showSendsTheFileInChunks() {
        server.console("medias show Steve clip.gif 5 topleft");
        // media_begin starts with the transfer id, the file name and the 70,000-byte length.
        FriendlyByteBuf begin = steveConnection.on("animatedframes:media_begin").get(0).buffer();
        String id = begin.m_130277_();
        assertEquals("clip.gif", begin.m_130277_());
        assertEquals(clip.length, begin.readLong());

        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Each chunk repeats the transfer id and carries a var-int length then the bytes; joined
        // in order they must equal the clip. The number of chunks is not checked here.
        for (Frame chunk : steveConnection.on("animatedframes:media_chunk")) {
            FriendlyByteBuf b = chunk.buffer();
            assertEquals(id, b.m_130277_());
            byte[] data = new byte[b.readVarInt()];
            b.readBytes(data);
            received.writeBytes(data);
        }
        assertArrayEquals(clip, received.toByteArray());
        assertEquals(id, steveConnection.on("animatedframes:media_end").get(0).buffer().m_130277_());
        assertEquals("§a✓ Playing 'clip.gif' (5.0s, topleft, scale 1.00, volume 80) on 1 player(s)", lastConsole());
    }

    @Test
    void showlocalTellsTheClientToOpenItsOwnCopy() {
        server.console("medias showlocal Steve local.gif 3 fullscreen 50");
        List<Frame> opens = steveConnection.on("animatedframes:open_display");
        // The last open_display is taken, since earlier frames may precede it; the float of 1 sits
        // between position and volume.
        FriendlyByteBuf open = opens.get(opens.size() - 1).buffer();
        assertEquals("local.gif", open.m_130277_());
        assertEquals(3f, open.readFloat());
        assertEquals("fullscreen", open.m_130277_());
        assertEquals(1f, open.readFloat());
        assertEquals(50, open.readInt());
    }

    @Test
    void helpIsInTheLanguageTheClientSentOnTheHelloChannel() {
        // Sent as Admin's own command packet so the reply goes to Admin's chat in the LANG ES
        // language from setup.
        server.receive(admin, Frame.of(Frame.COMMAND, "medias help"));
        List<Frame> chat = adminConnection.on(Frame.CHAT);
        String help = chat.get(chat.size() - 1).buffer().m_130277_();
        assertTrue(help.contains("AnimatedFrames — Comandos de Servidor"), help);
        assertTrue(help.contains("Lista los archivos disponibles"), help);
    }

    static String lastConsole() {
        return server.console.get(server.console.size() - 1).getString();
    }
}
