/*
 * Drives the Fabric client through its entrypoints: a temporary game directory gets a media folder
 * with three sample files, the client starts and joins a capturing connection, and each test feeds
 * it chat commands, received frames or ticks, then checks chat lines, rendered quads, sent frames
 * and connection state. All tests share one client, one media folder and the static state of the
 * classes under test, so several end by stopping playback or restoring the language or config dir.
 * Only the cache test has an order, which puts it last. The helpers write frames in the field
 * order ClientMediaTransfer and PluginChannelHandler read.
 */
package org.talmevan.animatedframes.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.Clientconfig;
import org.talmevan.animatedframes.MediaCache;
import org.talmevan.animatedframes.MediaDisplay;
import org.talmevan.animatedframes.MediaVideoDisplay;
import org.talmevan.animatedframes.PluginChannelHandler;
import org.talmevan.animatedframes.Serverconnectionstate;

import standin.fabric.FabricLauncher;
import standin.game.Client;
import standin.game.Connection;
import standin.game.Frame;
import standin.game.Renderer.Quad;

/** The Fabric client's jobs, run through its entrypoints on the stand-in game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FabricClientTest {
    /**
     * Being static, the directory is created once and shared by every test in the class.
     */
    @TempDir
    static Path gameDir;
    static Client client;
    /**
     * Collects every frame the client sends; tests take its size as a mark and look only at frames
     * after it through sentSince.
     */
    static final Connection.Capture server = new Connection.Capture();
    static Path media;

    @BeforeAll
    static void start() throws IOException {
        // Later tests point Animatedframes at another config dir and then back to gameDir/config,
        // so the samples must live under this path to be found again.
        media = gameDir.resolve("config/animatedframes/media");
        Files.createDirectories(media);
        for (String name : List.of("pic.png", "anim.gif", "clip.mp4")) {
            // The path is relative to the working directory; a missing sample fails setup for the
            // whole class.
            Files.copy(Path.of("../testdata/media", name), media.resolve(name));
        }
        client = new Client(gameDir);
        FabricLauncher.startClient(client);
        client.join(server);
    }

    @Test
    void startPreloadsTheImagesInTheMediaFolder() throws InterruptedException {
        // No command here opens the files, so passing depends on something else putting both
        // images into MediaCache, such as a preload at start.
        await(() -> MediaCache.get("pic.png") != null && MediaCache.get("anim.gif") != null);
    }

    @Test
    void showDrawsAnImageAtItsCornerAndScale() throws InterruptedException {
        client.command("/mediac show pic.png 0 bottomright 2");
        // Values not given on the command line appear with their defaults: volume 80.
        assertEquals("Playing 'pic.png' (infinite, bottomright, scale 2.00, volume 80)", lastChat().getString());
        // bottomright puts the quad's far corner on the screen's: x runs from 427 − 64 = 363 to
        // 427 and y from 240 − 32 = 208 to 240.
        Quad quad = awaitQuad();
        // 854x480 at GUI scale 2 is 427x240; 64x32 pixels at scale 2 cover 64x32 GUI units
        assertEquals(List.of(363f, 427f, 208f, 240f), List.of(quad.minX(), quad.maxX(), quad.minY(), quad.maxY()));
        // The texture keeps the image's pixel width; the scale changes only the quad.
        assertEquals(64, quad.image().getWidth());
        client.command("/mediac stop");
    }

    @Test
    void gifFramesAdvanceTheSameFileAndPositionReplacesAndTimeEndsIt() throws InterruptedException {
        client.command("/mediac show anim.gif 0.6 topleft");
        // The texture id of the first frame, compared after the sleep and tick to show the GIF
        // moved on.
        int first = awaitQuad().texture();
        Thread.sleep(150);
        client.tick();
        assertNotEquals(first, client.render(0f).get(0).texture());

        // Showing again while one is open replaces it, so render still returns a single quad.
        client.command("/mediac show anim.gif 0.6 topleft");
        awaitQuad();
        assertEquals(1, client.render(0f).size());
        // After the 0.6 s duration has passed, a render is enough for the display to be gone.
        Thread.sleep(700);
        client.render(0f);
        assertNull(MediaDisplay.getCurrent());
    }

    @Test
    void videoIsFittedOnceItsSizeIsSteadyAndFullscreenCrops() throws InterruptedException {
        client.command("/mediac show clip.mp4 0 center 0.5");
        // Half of 320x240 is 160x120; centred in 427x240 it starts at x = (427 − 160) / 2 = 133.5,
        // drawn from 133, and at y = (240 − 120) / 2 = 60.
        Quad fitted = awaitQuad();
        // 320x240 fits the 427x240 screen as 320x240, half of that centred
        assertEquals(List.of(133f, 293f, 60f, 180f), List.of(fitted.minX(), fitted.maxX(), fitted.minY(), fitted.maxY()));

        client.command("/mediac show clip.mp4 0 fullscreen");
        Quad full = awaitQuad();
        assertEquals(List.of(0f, 427f, 0f, 240f), List.of(full.minX(), full.maxX(), full.minY(), full.maxY()));
        // Index 3 of each corner is read as v; 0.125 matches a crop: covering 427 wide scales
        // 320x240 by 427/320 to about 320 tall, so 240/320 = 0.75 of the height shows and 0.125 is
        // cut from each edge.
        float v0 = (float) full.corners().stream().mapToDouble(c -> c[3]).min().orElse(0);
        assertEquals(0.125f, v0, 0.01f);
        Thread.sleep(700);
        client.render(0f);
        assertNull(MediaVideoDisplay.getCurrent());
    }

    @Test
    void aSquareVideoIsShownToo() throws IOException, InterruptedException {
        // clip.mp4 with its track size 320x240 turned into 240x240
        byte[] clip = Files.readAllBytes(media.resolve("clip.mp4"));
        // Each 8-byte window equal to the pattern has its first four bytes overwritten; the result
        // goes to a new file so clip.mp4 stays unchanged for other tests.
        for (int i = 0; i + 8 <= clip.length; i++) {
            if (ByteBuffer.wrap(clip, i, 8).getLong() == 0x0140_0000_00F0_0000L) ByteBuffer.wrap(clip).putInt(i, 0x00F0_0000);
        }
        Files.write(media.resolve("square.mp4"), clip);
        client.command("/mediac show square.mp4 0 center 0.5");
        Quad quad = awaitQuad();
        // A 240x240 video at scale 0.5 is 120 wide, and centred it starts at y = (240 − 120) / 2 =
        // 60.
        assertEquals(List.of(120f, 60f), List.of(quad.maxX() - quad.minX(), quad.minY()));
        client.command("/mediac stop");
        // Removed so the list test still counts exactly the three samples plus its own files.
        Files.delete(media.resolve("square.mp4"));
    }

    @Test
    void showOfAMissingFileIsARedChatError() {
        client.command("/mediac show nope.png");
        // The tick lets any queued chat output run before the check.
        client.tick();
        assertTrue(lastChat().getString().startsWith("File not found: 'nope.png'"));
        assertEquals(class_124.field_1061, lastChat().color());
    }

    @Test
    void listQuotesAndWrapsTheNamesAndReportsEmptyAndMissingFolders() throws IOException {
        // Five empty files with 51-character names force the list onto a second line; with the
        // three samples the header counts 8, and content is never read.
        for (int i = 0; i < 5; i++) Files.write(media.resolve("z" + i + "_".repeat(45) + ".png"), new byte[0]);
        int before = client.chat.size();
        client.command("/mediac list");
        List<String> lines = client.chat.subList(before, client.chat.size()).stream().map(class_2561::getString).toList();
        assertEquals("Available media files (8):", lines.get(0));
        assertEquals(3, lines.size());
        assertTrue(lines.get(1).startsWith("  'anim.gif' | 'clip.mp4' | 'pic.png' | 'z0"));
        // The separator must not be left dangling where the line wraps.
        assertFalse(lines.get(1).endsWith("| "));
        assertTrue(lines.get(2).startsWith("  'z"));
        for (int i = 0; i < 5; i++) Files.delete(media.resolve("z" + i + "_".repeat(45) + ".png"));

        Path other = gameDir.resolve("other");
        // The new config dir has no media folder yet, giving the not-found message; creating it
        // empty then gives the no-files message.
        Animatedframes.setConfigDir(other);
        client.command("/mediac list");
        assertTrue(lastChat().getString().startsWith("Media folder not found: "));
        Files.createDirectories(other.resolve("animatedframes/media"));
        client.command("/mediac list");
        assertEquals("No media files found", lastChat().getString());
        // Restored so later tests find the samples again.
        Animatedframes.setConfigDir(gameDir.resolve("config"));
    }

    @Test
    void stopClosesWhatPlays() throws InterruptedException {
        client.command("/mediac show pic.png");
        awaitQuad();
        client.command("/mediac stop");
        assertEquals("Playback stopped", lastChat().getString());
        assertTrue(client.render(0f).isEmpty());
        // A second stop with nothing open reports no active playback instead of stopping again.
        client.command("/mediac stop");
        assertEquals("No active playback", lastChat().getString());
    }

    @Test
    void completionSuggestsFilesPositionsAndLanguages() {
        assertTrue(client.complete("/mediac show ").containsAll(List.of("anim.gif", "clip.mp4", "pic.png")));
        assertTrue(client.complete("/mediac show pic.png 5 ").containsAll(List.of("fullscreen", "topleft", "rightcenter")));
        // Exact equality, so the order must match Clientconfig.VALID_LANGS.
        assertEquals(List.of("en", "es"), client.complete("/mediac lang "));
    }

    @Test
    void helloGoesOnThe20thTickAfterJoiningAndTheAckMarksAModServer() {
        // Leaving and rejoining restarts the tick count the hello waits for.
        client.leave();
        client.join(server);
        int mark = server.frames.size();
        // Nineteen ticks send nothing; the twentieth sends client_hello carrying "1.0".
        for (int i = 0; i < 19; i++) client.tick();
        assertTrue(sentSince(mark, "animatedframes:client_hello").isEmpty());
        client.tick();
        assertEquals("1.0", sentSince(mark, "animatedframes:client_hello").get(0).buffer().method_19772());

        // The hello alone does not connect; the ack plus a tick does.
        assertFalse(Serverconnectionstate.isConnected());
        client.receive(Frame.of("animatedframes:client_hello_ack", "1.0"));
        client.tick();
        assertTrue(Serverconnectionstate.isConnected());
    }

    @Test
    void openAndCloseDisplayFromTheServer() throws InterruptedException {
        // Payload order: file name, duration float, position, scale float, volume int.
        client.receive(frame("open_display", b -> b.method_10814("pic.png").method_52941(0f)
                .method_10814("center").method_52941(1f).method_53002(80)));
        awaitQuad();
        // Opening a display from the server also marks the connection.
        assertTrue(Serverconnectionstate.isConnected());
        client.receive(new Frame("animatedframes:close_display", new byte[0]));
        client.tick();
        assertTrue(client.render(0f).isEmpty());
    }

    @Test
    void checkResultMarksTheChannelTheServerNames() {
        // Reset first so earlier tests' state cannot make the first check pass.
        Serverconnectionstate.reset();
        client.receive(frame("check_result", b -> b.method_52964(false).method_10814("PLUGIN")));
        client.tick();
        assertFalse(Serverconnectionstate.isConnected());
        client.receive(frame("check_result", b -> b.method_52964(true).method_10814("MOD")));
        client.tick();
        assertTrue(Serverconnectionstate.isConnected());
    }

    @Test
    void pluginDisplayStopAndPingAreAnswered() throws InterruptedException {
        int mark = server.frames.size();
        // No volume is written, so handleDisplayData uses its default of 80.
        client.receive(frame("display", b -> b.method_10814("pic.png").method_52941(0f).method_10814("topleft").method_52941(1f)));
        client.tick();
        awaitQuad();
        client.receive(Frame.of("animatedframes:display", "STOP"));
        client.tick();
        // Only the image display is open, so STOP yields one MEDIA_STOPPED; MEDIA_STARTED carries
        // the file name as a second string.
        assertEquals(List.of(List.of("MEDIA_STARTED", "pic.png"), List.of("MEDIA_STOPPED")), strings(sentSince(mark, "animatedframes:display")));
        assertEquals("Playback stopped by the server plugin", lastChat().getString());

        mark = server.frames.size();
        // Two PINGs: MOD_LOADED is expected once, ahead of both PONGs, because modLoadedSent stays
        // set until resetHandshake.
        client.receive(frame("test", b -> b.method_10814("PING").method_52974(1234L)));
        client.receive(frame("test", b -> b.method_10814("PING").method_52974(1234L)));
        client.tick();
        List<Frame> replies = sentSince(mark, "animatedframes:test");
        assertEquals(List.of("MOD_LOADED", "1.0"), strings(replies.subList(0, 1)).get(0));
        assertEquals(List.of("PONG", "PONG"), replies.subList(1, 3).stream().map(f -> f.buffer().method_19772()).toList());
        // The PONG echoes the plugin's timestamp 1234 unchanged.
        assertEquals(1234L, skipString(replies.get(2)).readLong());
        assertEquals("§aConnected to the server plugin", lastChat().getString());
    }

    @Test
    void pingToThePluginIsAnsweredOrTimesOutAfterFiveSeconds() throws InterruptedException {
        Serverconnectionstate.reset();
        int mark = server.frames.size();
        // True shows a PayloadSender was set when the client started.
        assertTrue(PluginChannelHandler.sendPingToPlugin());
        // The send time written after "PING" is echoed back, so latency is measured on the local
        // clock alone.
        long sent = skipString(sentSince(mark, "animatedframes:test").get(0)).readLong();
        client.receive(frame("test", b -> b.method_10814("PONG").method_52974(sent)));
        client.tick();
        assertTrue(lastChat().getString().matches("§aServer plugin responded \\(\\d+ ms\\)"));
        assertTrue(Serverconnectionstate.isConnected());

        // This ping is never answered; isTimedOut(0) holds while it is pending, and once over 5000
        // ms have passed a tick marks the timeout, after which it no longer holds and the state is
        // not connected.
        PluginChannelHandler.sendPingToPlugin();
        Thread.sleep(4000);
        client.tick();
        assertTrue(Serverconnectionstate.isTimedOut(0));
        Thread.sleep(1100);
        client.tick();
        assertFalse(Serverconnectionstate.isTimedOut(0));
        assertFalse(Serverconnectionstate.isConnected());
    }

    @Test
    void disconnectStopsMediaDropsTransfersAndResetsTheState() throws InterruptedException {
        client.command("/mediac show pic.png");
        awaitQuad();
        // The 1-byte transfer begun here is dropped on leave, so the chunk and end after rejoining
        // find no transfer and handleEnd returns without writing or chatting.
        client.receive(frame("media_begin", b -> begin(b, "t3", "late.png", 1, "00")));
        client.receive(Frame.of("animatedframes:client_hello_ack", "1.0"));
        client.tick();
        assertTrue(Serverconnectionstate.isConnected());

        client.leave();
        assertTrue(client.render(0f).isEmpty());
        assertFalse(Serverconnectionstate.isConnected());
        client.join(server);
        client.receive(frame("media_chunk", b -> chunk(b, "t3", new byte[] {1})));
        int chats = client.chat.size();
        client.receive(frame("media_end", b -> b.method_10814("t3")));
        client.tick();
        // An unknown transfer ends silently, unlike a failed check, which adds a chat error.
        assertEquals(chats, client.chat.size());
        assertFalse(Files.exists(media.resolve("late.png")));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void mediaCacheEvictsPastSixtyEntriesButKeepsThoseInUse() throws Exception {
        // pic.png stays on screen so the cache counts it as in use; 70 loads exceed 60 entries,
        // evicting c0.png but not pic.png. The 70 files are never deleted, which would break the
        // list count in any test run after this one.
        client.command("/mediac show pic.png");
        awaitQuad();
        for (int i = 0; i < 70; i++) {
            ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", media.resolve("c" + i + ".png").toFile());
            MediaCache.load("c" + i + ".png", media);
        }
        await(() -> MediaCache.get("c69.png") != null);
        assertNotNull(MediaCache.get("pic.png"));
        assertNull(MediaCache.get("c0.png"));
        client.command("/mediac stop");
    }

    @Test
    void langAppliesToLaterMessagesAndIsReadBackAtInit() throws IOException {
        // The change applies to the next messages, including the stop reply and usage text.
        client.command("/mediac lang es");
        assertEquals("§aIdioma cambiado a: es", lastChat().getString());
        client.command("/mediac stop");
        assertEquals("No hay reproduccion activa", lastChat().getString());
        client.command("/mediac lang");
        assertEquals("§cUso: /mediac lang <en|es>", lastChat().getString());

        // Only the in-memory language changes; init reads back "es" from the file setLang wrote.
        Animatedframes.setLang("en");
        Clientconfig.init(gameDir.resolve("config"));
        assertEquals("es", Animatedframes.getLang());

        // An invalid code leaves the current language untouched; the test then switches back to
        // English for the tests that follow.
        client.command("/mediac lang xx");
        assertEquals("§cIdioma invalido. Disponibles: en, es", lastChat().getString());
        assertEquals(class_124.field_1061, lastChat().color());
        assertEquals("es", Animatedframes.getLang());
        client.command("/mediac lang en");
    }

    @Test
    void fileSentByTheServerIsWrittenAndOpened() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] bytes = png.toByteArray();
        // Two halves make handleChunk append twice, and the result must equal the original bytes
        // in order.
        int half = bytes.length / 2;
        String hash = sha256(bytes);

        client.receive(frame("media_begin", b -> begin(b, "t1", "sent.png", bytes.length, hash)));
        client.receive(frame("media_chunk", b -> chunk(b, "t1", Arrays.copyOfRange(bytes, 0, half))));
        client.receive(frame("media_chunk", b -> chunk(b, "t1", Arrays.copyOfRange(bytes, half, bytes.length))));
        client.receive(frame("media_end", b -> b.method_10814("t1")));

        // No tick is needed: handleEnd writes the file during receive, and only opening is
        // scheduled.
        assertArrayEquals(bytes, Files.readAllBytes(media.resolve("sent.png")));
        await(() -> !client.render(0f).isEmpty());
        client.command("/mediac stop");
    }

    @Test
    void transferWithABadHashWritesNothing() {
        // The size matches but "00" is not the hash of these bytes, so the transfer is rejected
        // and nothing is written.
        client.receive(frame("media_begin", b -> begin(b, "t2", "bad.png", 3, "00")));
        client.receive(frame("media_chunk", b -> chunk(b, "t2", new byte[] {1, 2, 3})));
        client.receive(frame("media_end", b -> b.method_10814("t2")));
        client.tick();

        assertFalse(Files.exists(media.resolve("bad.png")));
        assertEquals("Failed to load 'bad.png'", lastChat().getString());
        assertEquals(class_124.field_1061, lastChat().color());
    }

    /**
     * Same order handleBegin reads: id, name, size long, hash, duration, position, scale, volume
     * int.
     */
    static void begin(class_2540 b, String id, String name, long size, String hash) {
        b.method_10814(id).method_10814(name).method_52974(size).method_10814(hash)
                .method_52941(0f).method_10814("center").method_52941(1f).method_53002(80);
    }

    static void chunk(class_2540 b, String id, byte[] data) {
        // A varint length then the bytes, as handleChunk reads them.
        b.method_10814(id).method_10804(data.length).method_52983(data);
    }

    static Frame frame(String path, Consumer<class_2540> writer) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        writer.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new Frame("animatedframes:" + path, data);
    }

    /**
     * Lowercase hex like ServerMediaTransfer.sha256, so the strings compare equal.
     */
    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static List<Frame> sentSince(int mark, String channel) {
        return server.frames.subList(mark, server.frames.size()).stream().filter(f -> f.channel().equals(channel)).toList();
    }

    /**
     * Reads strings until the buffer is empty, so it suits only payloads made of strings.
     */
    static List<List<String>> strings(List<Frame> frames) {
        return frames.stream().map(f -> {
            class_2540 b = f.buffer();
            List<String> values = new java.util.ArrayList<>();
            while (b.isReadable()) values.add(b.method_19772());
            return values;
        }).toList();
    }

    /**
     * Leaves the reader just past the command, ready for the timestamp.
     */
    static class_2540 skipString(Frame frame) {
        class_2540 b = frame.buffer();
        b.method_19772();
        return b;
    }

    static Quad awaitQuad() throws InterruptedException {
        await(() -> !client.render(0f).isEmpty());
        return client.render(0f).get(0);
    }

    static class_2561 lastChat() {
        return client.chat.get(client.chat.size() - 1);
    }

    /** Ticks the client until the condition holds (media loads off the client thread). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of a tick plus 10 ms, about five seconds, then fails if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            client.tick();
            Thread.sleep(10);
        }
        assertEquals(true, condition.getAsBoolean(), "condition not reached");
    }
}
