/*
 * Drives the NeoForge client through NeoForgeLauncher with one shared Client joined to a
 * Connection.Capture. Tests either type /mediac commands or feed server frames in, then check the
 * drawn quads, the files written to the media folder, Serverconnectionstate, and the frames sent
 * since a mark. Hello timing, announcements and plugin replies follow the same ticks as on Forge.
 * The hello, though, is a single client_hello string, and channel announcements are compared as a
 * set. Media loads off the client thread, so await ticks and sleeps until a condition holds.
 */
package org.talmevan.animatedframes.neoforge;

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
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talmevan.animatedframes.Serverconnectionstate;

import standin.game.Client;
import standin.game.Connection;
import standin.game.Frame;
import standin.game.Renderer.Quad;
import standin.neoforge.NeoForgeLauncher;

/** The NeoForge client's own jobs, run through its @Mod classes on the stand-in game. */
class NeoForgeClientTest {
    @TempDir
    static Path gameDir;
    static Client client;
    static final Connection.Capture server = new Connection.Capture();
    static Path media;

    @BeforeAll
    static void start() throws Exception {
        media = gameDir.resolve("config/animatedframes/media");
        Files.createDirectories(media);
        // Placed before the Client starts so /mediac show can find pic.png.
        Files.copy(Path.of("../testdata/media/pic.png"), media.resolve("pic.png"));
        client = new Client(gameDir);
        NeoForgeLauncher.startClient(client);
        client.join(server);
    }

    @Test
    void showDrawsOnceAfterTheChatLayer() throws InterruptedException {
        client.command("/mediac show pic.png 0 bottomright 2");
        Quad quad = awaitQuad();
        // Exactly one quad per render call, so the image is drawn once and not again after the
        // chat layer.
        assertEquals(1, client.render(0f).size());
        assertEquals(List.of(363f, 427f, 208f, 240f), List.of(quad.minX(), quad.maxX(), quad.minY(), quad.maxY()));
        client.command("/mediac stop");
    }

    @Test
    void helloGoesOnThe20thTickAndTheAckMarksAModServer() {
        rejoin();
        int mark = server.frames.size();
        for (int i = 0; i < 19; i++) client.tick();
        assertTrue(sentSince(mark, "animatedframes:client_hello").isEmpty());
        client.tick();
        // The 20th tick sends one client_hello carrying only the version, unlike the tagged hello
        // frames on Forge.
        assertEquals("1.0", sentSince(mark, "animatedframes:client_hello").get(0).buffer().readUtf());
        assertFalse(Serverconnectionstate.isConnected());
        client.receive(Frame.of("animatedframes:client_hello_ack", "1.0"));
        client.tick();
        assertTrue(Serverconnectionstate.isConnected());
    }

    @Test
    void channelsAreAnnouncedOnTheFirstTickThenEvery40() {
        rejoin();
        int mark = server.frames.size();
        client.tick();
        List<Frame> registers = sentSince(mark, "minecraft:register");
        assertEquals(1, registers.size());
        // Compared as sets, so only the five names are fixed, not their order.
        assertEquals(Set.of("animatedframes:display", "animatedframes:test", "animatedframes:media_begin",
                "animatedframes:media_chunk", "animatedframes:media_end"),
                Set.of(new String(registers.get(0).data(), StandardCharsets.UTF_8).split("\0")));
        for (int i = 0; i < 39; i++) client.tick();
        assertEquals(1, sentSince(mark, "minecraft:register").size());
        client.tick();
        assertEquals(2, sentSince(mark, "minecraft:register").size());
    }

    @Test
    void openAndCloseDisplayFromTheServer() throws InterruptedException {
        // open_display: name, time 0, position, a float of 1, volume 80; drawing starts once
        // loading finishes.
        client.receive(frame("open_display", b -> b.writeUtf("pic.png").writeFloat(0f).writeUtf("center").writeFloat(1f).writeInt(80)));
        awaitQuad();
        client.receive(new Frame("animatedframes:close_display", new byte[0]));
        client.tick();
        // The tick applies the close, after which nothing is drawn.
        assertTrue(client.render(0f).isEmpty());
    }

    @Test
    void fileSentByTheServerIsWrittenAndOpened() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
        byte[] bytes = png.toByteArray();
        int half = bytes.length / 2;
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));

        // The same two-half upload as on Forge, under transfer id t1, writing sent.png.
        client.receive(frame("media_begin", b -> begin(b, "t1", "sent.png", bytes.length, hash)));
        client.receive(frame("media_chunk", b -> chunk(b, "t1", Arrays.copyOfRange(bytes, 0, half))));
        client.receive(frame("media_chunk", b -> chunk(b, "t1", Arrays.copyOfRange(bytes, half, bytes.length))));
        client.receive(frame("media_end", b -> b.writeUtf("t1")));

        assertArrayEquals(bytes, Files.readAllBytes(media.resolve("sent.png")));
        // The drawn image being 64 wide shows the file just received is what is shown.
        assertEquals(64, awaitQuad().image().getWidth());
        client.command("/mediac stop");
    }

    @Test
    void pluginDisplayAndPingAreAnswered() throws InterruptedException {
        // Rejoining resets the connection, so the replies below come from this test alone.
        rejoin();
        int mark = server.frames.size();
        client.receive(frame("display", b -> b.writeUtf("pic.png").writeFloat(0f).writeUtf("topleft").writeFloat(1f)));
        client.tick();
        awaitQuad();
        FriendlyByteBuf started = sentSince(mark, "animatedframes:display").get(0).buffer();
        // The display request is answered on its own channel with MEDIA_STARTED and the file name.
        assertEquals(List.of("MEDIA_STARTED", "pic.png"), List.of(started.readUtf(), started.readUtf()));
        client.command("/mediac stop");

        client.receive(frame("test", b -> b.writeUtf("PING").writeLong(1234L)));
        client.tick();
        List<Frame> replies = sentSince(mark, "animatedframes:test");
        FriendlyByteBuf loaded = replies.get(0).buffer();
        // The first reply on the test channel is MOD_LOADED with the version; the PONG after it
        // echoes the 1234 long.
        assertEquals(List.of("MOD_LOADED", "1.0"), List.of(loaded.readUtf(), loaded.readUtf()));
        FriendlyByteBuf pong = replies.get(1).buffer();
        assertEquals("PONG", pong.readUtf());
        assertEquals(1234L, pong.readLong());
    }

    @Test
    void disconnectStopsMediaDropsTransfersAndResetsTheState() throws InterruptedException {
        client.command("/mediac show pic.png");
        awaitQuad();
        // Transfer t3 is begun before leaving and never finished while connected.
        client.receive(frame("media_begin", b -> begin(b, "t3", "late.png", 1, "00")));
        client.receive(Frame.of("animatedframes:client_hello_ack", "1.0"));
        client.tick();
        assertTrue(Serverconnectionstate.isConnected());

        client.leave();
        assertTrue(client.render(0f).isEmpty());
        assertFalse(Serverconnectionstate.isConnected());
        client.join(server);
        // After rejoining, t3's chunk and end arrive but late.png must not appear, so leaving
        // drops unfinished transfers.
        client.receive(frame("media_chunk", b -> chunk(b, "t3", new byte[] {1})));
        client.receive(frame("media_end", b -> b.writeUtf("t3")));
        client.tick();
        assertFalse(Files.exists(media.resolve("late.png")));
    }

    static void rejoin() {
        client.leave();
        client.join(server);
    }

    /** MEDIA_BEGIN as NeoForgePacketSender writes it. */
    static void begin(FriendlyByteBuf b, String id, String name, long size, String hash) {
        // Fixed trailing fields: time 0, center, a float of 1, volume 80.
        b.writeUtf(id).writeUtf(name).writeLong(size).writeUtf(hash).writeFloat(0f).writeUtf("center").writeFloat(1f).writeInt(80);
    }

    static void chunk(FriendlyByteBuf b, String id, byte[] data) {
        // Chunk layout: transfer id, var-int byte count, then the bytes.
        b.writeUtf(id).writeVarInt(data.length).writeBytes(data);
    }

    static Frame frame(String path, Consumer<FriendlyByteBuf> writer) {
        // Copies only the written bytes into the Frame's payload.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new Frame("animatedframes:" + path, data);
    }

    static List<Frame> sentSince(int mark, String channel) {
        // Frames sent after the mark on one channel only.
        return server.frames.subList(mark, server.frames.size()).stream().filter(f -> f.channel().equals(channel)).toList();
    }

    static Quad awaitQuad() throws InterruptedException {
        // Waits until something is drawn, then returns the first quad.
        await(() -> !client.render(0f).isEmpty());
        return client.render(0f).get(0);
    }

    /** Ticks the client until the condition holds (media loads off the client thread). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a tick plus 10 ms of sleep, about five seconds, then fails if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            client.tick();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean(), "condition not reached");
    }
}
