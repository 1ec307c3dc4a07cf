/*
 * Drives the Fabric server side through FabricLauncher with one shared Server, a clip.gif written
 * into the media folder, and three players. Steve says client_hello and so counts as a mod client;
 * Alex and Admin never do, and only Admin is allowed to run medias. Each test issues a console
 * command or a player packet, then reads the frames captured on that player's Connection.Capture
 * and the server's console log. All state lives in static fields set up once. Tests therefore
 * compare against counts taken beforehand, or against the last captured entry, rather than against
 * fixed totals.
 */
package org.talmevan.animatedframes.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import org.talmevan.animatedframes.AnimatedFramesNetworking;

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
    static final Connection.Capture alexConnection = new Connection.Capture();
    static final Connection.Capture adminConnection = new Connection.Capture();
    static class_3222 alex;
    static class_3222 admin;
    /**
     * Filled from a fixed seed, so the bytes, length and SHA-256 are the same on each run; at
     * 70,000 bytes the show test sees the file arrive in exactly three media_chunk frames.
     */
    static byte[] clip = new byte[70_000];

    @BeforeAll
    static void start() throws Exception {
        // Only "Admin" is in the set; the operator test shows Admin may run medias while Steve,
        // who is not in it, gets the Unknown command reply.
        server = new Server(gameDir, Set.of("Admin"));
        // Must come before Files.write: the test never creates config/animatedframes/media, and
        // Files.write fails when the parent directory is missing, so starting the server is what
        // makes that path exist.
        FabricLauncher.startServer(server);
        new Random(1).nextBytes(clip);
        Files.write(gameDir.resolve("config/animatedframes/media/clip.gif"), clip);
        steve = server.join("Steve", steveConnection);
        // The tick after the hello is what lets the server record Steve and send the ack; Alex and
        // Admin join without a hello and stay non-mod players.
        server.receive(steve, Frame.of("animatedframes:client_hello", "1.0"));
        server.tick();
        alex = server.join("Alex", alexConnection);
        admin = server.join("Admin", adminConnection);
    }

    @Test
    void helloIsRecordedAndAcknowledgedAndLeavingForgetsThePlayer() {
        // The ack carries back the same version string the client sent in its hello.
        assertEquals("1.0", steveConnection.on("animatedframes:client_hello_ack").get(0).buffer().method_19772());
        class_3222 bob = server.join("Bob", new Connection.Capture());
        // Read at run time because Steve is already counted and other tests share the server; the
        // check is a rise by one on Bob's hello and a fall back on leave.
        int count = AnimatedFramesNetworking.getModClientCount();
        server.receive(bob, Frame.of("animatedframes:client_hello", "1.0"));
        server.tick();
        assertEquals(count + 1, AnimatedFramesNetworking.getModClientCount());
        assertTrue(AnimatedFramesNetworking.doesPlayerHaveModClient(bob));

        server.leave(bob);
        assertEquals(count, AnimatedFramesNetworking.getModClientCount());
        assertFalse(AnimatedFramesNetworking.doesPlayerHaveModClient(bob));
    }

    @Test
    void showlocalTellsTheClientToOpenItsOwnCopy() {
        // showlocal sends no file bytes, only open_display naming a file the client is expected to
        // hold: name, time 3, position, a float of 1 since no scale was given, then volume 50.
        server.console("medias showlocal Steve local.gif 3 fullscreen 50");
        List<Frame> opens = steveConnection.on("animatedframes:open_display");
        // Takes the last open_display because earlier tests on the same connection may have added
        // others.
        class_2540 open = opens.get(opens.size() - 1).buffer();
        assertEquals("local.gif", open.method_19772());
        assertEquals(3f, open.readFloat());
        assertEquals("fullscreen", open.method_19772());
        assertEquals(1f, open.readFloat());
        assertEquals(50, open.readInt());
        assertEquals("§a✓ Playing 'local.gif' (3.0s, fullscreen, volume 50) on 1 player(s)", lastConsole().getString());
    }

    @Test
    void stopClosesTheDisplayOfModClients() {
        // Counted first so the check is a delta of one, whatever ran before.
        int closes = steveConnection.on("animatedframes:close_display").size();
        server.console("medias stop @a");
        assertEquals(closes + 1, steveConnection.on("animatedframes:close_display").size());
        // Alex never said hello, so @a reaches only Steve, which is why the message reports 1
        // player.
        assertTrue(alexConnection.on("animatedframes:close_display").isEmpty());
        assertEquals("§a✓ Playback stopped on 1 player(s)", lastConsole().getString());
    }

    @Test
    void listNamesTheServerFiles() {
        server.console("medias list");
        assertEquals("§aServer files (§f1§a):\n§f- clip.gif", lastConsole().getString());
    }

    @Test
    void helpListsTheServerCommands() {
        server.console("medias help");
        String help = lastConsole().getString();
        assertTrue(help.contains("AnimatedFrames — Server Commands"));
        assertTrue(help.contains("§f/medias show <player> < file> [time] [position] [scale]"));
        assertTrue(help.contains("§f/medias list"));
    }

    @Test
    void showReportsPlayersWithoutTheMod() {
        server.console("medias show Alex clip.gif");
        assertEquals("§c✗ Alex does not have the client mod", lastConsole().getString());
        assertEquals(class_124.field_1061, lastConsole().color());
        // Alex gets no frames of any kind, not even a media_begin.
        assertTrue(alexConnection.frames.isEmpty());
    }

    @Test
    void onlyOperatorsMayUseMedias() {
        // Sent as Steve's own command packet rather than through the console, so the operator
        // check applies.
        server.receive(steve, Frame.of(Frame.COMMAND, "medias list"));
        List<Frame> chat = steveConnection.on(Frame.CHAT);
        class_2540 refused = chat.get(chat.size() - 1).buffer();
        assertTrue(refused.method_19772().startsWith("Unknown command"));
        // The refusal's second string is the name of the same class_124 constant the console
        // errors are checked against.
        assertEquals(class_124.field_1061.name(), refused.method_19772());

        server.receive(admin, Frame.of(Frame.COMMAND, "medias list"));
        List<Frame> adminChat = adminConnection.on(Frame.CHAT);
        assertTrue(adminChat.get(adminChat.size() - 1).buffer().method_19772().startsWith("§aServer files"));
    }

    @Test
    void checkResultReachesThePlayer() {
        AnimatedFramesNetworking.sendCheckResult(steve, true, "MOD");
        class_2540 result = steveConnection.on("animatedframes:check_result").get(0).buffer();
        assertTrue(result.readBoolean());
        assertEquals("MOD", result.method_19772());
    }

    @Test
    void showSendsTheFileInChunksToAPlayerWhoSaidHello() throws Exception {
        // media_begin carries a transfer id, then the name, the 70,000-byte length, the lowercase
        // hex SHA-256 of the bytes, the time 5 and the position topleft.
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
        // Each chunk repeats the transfer id, then a length prefix and that many bytes; appending
        // them in arrival order must rebuild the clip exactly.
        for (Frame chunk : chunks) {
            class_2540 b = chunk.buffer();
            assertEquals(id, b.method_19772());
            byte[] data = new byte[b.method_10816()];
            b.readBytes(data);
            received.writeBytes(data);
        }
        assertEquals(3, chunks.size());
        assertArrayEquals(clip, received.toByteArray());
        // media_end closes the transfer under the same id; the message fills in scale 1.00 and
        // volume 80 because the command gave neither.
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
        // The console list keeps every reply in order, so its last entry answers the most recent
        // command.
        return server.console.get(server.console.size() - 1);
    }
}
