/*
 * Drives the Forge client through ForgeLauncher with one shared Client joined to a
 * Connection.Capture that records every frame the client sends. Tests either type /mediac commands
 * or feed server frames into client.receive, then check what is drawn, what is written to the
 * media folder, what Serverconnectionstate reports, and which frames went out. Outgoing frames are
 * compared from a mark taken at the start of each test, so earlier traffic does not count. The
 * tick-timing tests rejoin first, so their counts begin from a fresh connection. Media loads away
 * from the client thread, so drawing is polled by ticking until a quad appears.
 */
package org.talmevan.animatedframes.forge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talmevan.animatedframes.Serverconnectionstate;

import standin.forge.ForgeLauncher;
import standin.game.Client;
import standin.game.Connection;
import standin.game.Frame;
import standin.game.Renderer.Quad;

/** The Forge client's jobs, run through its @Mod class on the stand-in game. */
class ForgeClientTest {
    @TempDir
    static Path gameDir;
    static Client client;
    /**
     * Every frame the client sends is appended here; sentSince slices it from a mark taken at the
     * start of a test.
     */
    static final Connection.Capture server = new Connection.Capture();
    static Path media;

    @BeforeAll
    static void start() throws Exception {
        media = gameDir.resolve("config/animatedframes/media");
        Files.createDirectories(media);
        // Copied before the Client is built so pic.png already sits in the media folder the client
        // reads from; the path is relative to the module's working directory.
        Files.copy(Path.of("../testdata/media/pic.png"), media.resolve("pic.png"));
        client = new Client(gameDir);
        ForgeLauncher.startClient(client);
        client.join(server);
    }

    @Test
    void showDrawsTheImageThroughTheOverlay() throws InterruptedException {
        client.command("/mediac show pic.png 0 bottomright 2");
        // Time 0 is reported as infinite, and volume 80 is filled in because the command gave
        // none.
        assertEquals("Playing 'pic.png' (infinite, bottomright, scale 2.00, volume 80)", lastChat());
        Quad quad = awaitQuad();
        // The quad spans 64 units across (363 to 427) and 32 down (208 to 240) in the bottom-right
        // corner at scale 2.
        assertEquals(List.of(363f, 427f, 208f, 240f), List.of(quad.minX(), quad.maxX(), quad.minY(), quad.maxY()));
        // Stopping here keeps this drawing from leaking into later tests' render checks.
        client.command("/mediac stop");
    }

    @Test
    void helloAndLanguageGoOnThe20thTickAndTheAckMarksAModServer() {
        // Rejoining restarts the tick count, so the 20-tick delay below is measured from a fresh
        // connection.
        rejoin();
        int mark = server.frames.size();
        // Nothing goes out for 19 ticks; the 20th sends two hello frames, HELLO with the version
        // and then LANG with the language code.
        for (int i = 0; i < 19; i++) client.tick();
        assertTrue(sentSince(mark, "animatedframes:hello").isEmpty());
        client.tick();
        assertEquals(List.of(List.of("HELLO", "1.0"), List.of("LANG", "en")), strings(sentSince(mark, "animatedframes:hello")));

        // Sending the hello alone does not mark the server as a mod server; that waits for the ack
        // and one tick to handle it.
        assertFalse(Serverconnectionstate.isConnected());
        client.receive(Frame.of("animatedframes:client_hello_ack", "1.0"));
        client.tick();
        assertTrue(Serverconnectionstate.isConnected());
    }

    @Test
    void pluginChannelsAreAnnouncedOnTheFirstTickThenEvery40() {
        rejoin();
        int mark = server.frames.size();
        // The first tick sends minecraft:register, whose payload is the channel names joined by
        // NUL bytes, checked here in this exact order.
        client.tick();
        List<Frame> sent = sentSince(mark, "minecraft:register");
        assertEquals(List.of("animatedframes:display", "animatedframes:test", "animatedframes:media_begin",
                "animatedframes:media_chunk", "animatedframes:media_end"),
                List.of(new String(sent.get(0).data(), StandardCharsets.UTF_8).split("\0")));
        // Ticks 2 through 40 add no announcement and the 41st sends the second, so the gap is 40
        // ticks.
        for (int i = 0; i < 39; i++) client.tick();
        assertEquals(1, sentSince(mark, "minecraft:register").size());
        client.tick();
        assertEquals(2, sentSince(mark, "minecraft:register").size());
    }

    @Test
    void openAndCloseDisplayFromTheServer() throws InterruptedException {
        // Reset first, so the isConnected check shows that open_display alone marks the server as
        // a mod server.
        Serverconnectionstate.reset();
        // open_display fields in order: file name, time, position, a float of 1, then volume 80.
        client.receive(frame("open_display", b -> b.m_130070_("pic.png").writeFloat(0f)
                .m_130070_("center").writeFloat(1f).writeInt(80)));
        awaitQuad();
        assertTrue(Serverconnectionstate.isConnected());
        client.receive(new Frame("animatedframes:close_display", new byte[0]));
        // The close takes effect on the tick, after which nothing is drawn.
        client.tick();
        assertTrue(client.render(0f).isEmpty());
    }

    @Test
    void fileSentByTheServerIsWrittenAndOpened() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 64x32 PNG built in memory, split into two halves, with its hex SHA-256 sent in
        // media_begin.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] bytes = png.toByteArray();
        int half = bytes.length / 2;
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));

        // media_begin fields: transfer id t1, target file name, byte length, hash, time 0,
        // position, a float of 1, volume 80.
        client.receive(frame("media_begin", b -> b.m_130070_("t1").m_130070_("sent.png").writeLong(bytes.length)
                .m_130070_(hash).writeFloat(0f).m_130070_("center").writeFloat(1f).writeInt(80)));
        client.receive(frame("media_chunk", b -> chunk(b, Arrays.copyOfRange(bytes, 0, half))));
        client.receive(frame("media_chunk", b -> chunk(b, Arrays.copyOfRange(bytes, half, bytes.length))));
        client.receive(frame("media_end", b -> b.m_130070_("t1")));

        // After media_end the bytes must be on disk under the name from media_begin, then opened
        // and drawn.
        assertArrayEquals(bytes, Files.readAllBytes(media.resolve("sent.png")));
        awaitQuad();
        client.command("/mediac stop");
    }

    @Test
    void pluginDisplayAndPingAreAnswered() throws InterruptedException {
        int mark = server.frames.size();
        // The display channel's frame carries name, time, position and a float, with no volume.
        client.receive(frame("display", b -> b.m_130070_("pic.png").writeFloat(0f).m_130070_("topleft").writeFloat(1f)));
        client.tick();
        awaitQuad();
        // Starting playback from a display frame is answered on the same channel with
        // MEDIA_STARTED and the file name.
        assertEquals(List.of(List.of("MEDIA_STARTED", "pic.png")), strings(sentSince(mark, "animatedframes:display")));
        client.command("/mediac stop");

        // A PING with 1234 is answered on the test channel by MOD_LOADED with the version first,
        // then PONG echoing the same long.
        client.receive(frame("test", b -> b.m_130070_("PING").writeLong(1234L)));
        client.tick();
        List<Frame> replies = sentSince(mark, "animatedframes:test");
        assertEquals(List.of("MOD_LOADED", "1.0"), strings(replies.subList(0, 1)).get(0));
        FriendlyByteBuf pong = replies.get(1).buffer();
        assertEquals("PONG", pong.m_130277_());
        assertEquals(1234L, pong.readLong());
    }

    @Test
    void disconnectStopsMediaAndResetsTheState() throws InterruptedException {
        client.command("/mediac show pic.png");
        awaitQuad();
        client.receive(Frame.of("animatedframes:client_hello_ack", "1.0"));
        client.tick();
        assertTrue(Serverconnectionstate.isConnected());

        client.leave();
        assertTrue(client.render(0f).isEmpty());
        // Leaving clears whatever is drawn and the connected flag; rejoining afterwards restores
        // the shared connection for later tests.
        assertFalse(Serverconnectionstate.isConnected());
        client.join(server);
    }

    static void rejoin() {
        client.leave();
        client.join(server);
    }

    static void chunk(FriendlyByteBuf b, byte[] data) {
        // Chunk layout: transfer id t1, a var-int byte count, then the bytes.
        b.m_130070_("t1").m_130130_(data.length).writeBytes(data);
    }

    static Frame frame(String path, Consumer<FriendlyByteBuf> writer) {
        // Builds the payload in a fresh buffer and copies out only the written bytes, so a Frame
        // holds exactly what the writer produced.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new Frame("animatedframes:" + path, data);
    }

    static List<Frame> sentSince(int mark, String channel) {
        // Keeps only frames sent after the mark on one channel, so earlier tests' traffic is
        // ignored.
        return server.frames.subList(mark, server.frames.size()).stream().filter(f -> f.channel().equals(channel)).toList();
    }

    static List<List<String>> strings(List<Frame> frames) {
        return frames.stream().map(f -> {
            // Reads strings until the buffer is empty, so it suits only frames made of strings
            // alone; a PONG with its long is read by hand instead.
            FriendlyByteBuf b = f.buffer();
            List<String> values = new ArrayList<>();
            while (b.isReadable()) values.add(b.m_130277_());
            return values;
        }).toList();
    }

    static String lastChat() {
        return client.chat.get(client.chat.size() - 1).getString();
    }

    /** Ticks the client until a quad is drawn (media loads off the client thread). */
    static Quad awaitQuad() throws InterruptedException {
        // Up to 500 rounds of a tick plus 10 ms of sleep, about five seconds, before failing with
        // "nothing drawn".
        for (int i = 0; i < 500 && client.render(0f).isEmpty(); i++) {
            client.tick();
            Thread.sleep(10);
        }
        assertFalse(client.render(0f).isEmpty(), "nothing drawn");
        return client.render(0f).get(0);
    }
}
