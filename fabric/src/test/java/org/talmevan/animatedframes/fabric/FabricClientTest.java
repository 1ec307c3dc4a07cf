package org.talmevan.animatedframes.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talmevan.animatedframes.Animatedframes;
import org.talmevan.animatedframes.Clientconfig;

import standin.fabric.FabricLauncher;
import standin.game.Client;
import standin.game.Connection;
import standin.game.Frame;

/** The Fabric client's jobs, run through its entrypoints on the stand-in game. */
class FabricClientTest {
    @TempDir
    static Path gameDir;
    static Client client;
    static final Connection.Capture server = new Connection.Capture();
    static Path media;

    @BeforeAll
    static void start() {
        client = new Client(gameDir);
        FabricLauncher.startClient(client);
        client.join(server);
        media = gameDir.resolve("config/animatedframes/media");
    }

    @Test
    void langAppliesToLaterMessagesAndIsReadBackAtInit() throws IOException {
        client.command("/mediac lang es");
        assertEquals("§aIdioma cambiado a: es", lastChat().getString());
        client.command("/mediac stop");
        assertEquals("No hay reproduccion activa", lastChat().getString());

        Animatedframes.setLang("en");
        Clientconfig.init(gameDir.resolve("config"));
        assertEquals("es", Animatedframes.getLang());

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
        int half = bytes.length / 2;
        String hash = sha256(bytes);

        client.receive(frame("media_begin", b -> begin(b, "t1", "sent.png", bytes.length, hash)));
        client.receive(frame("media_chunk", b -> chunk(b, "t1", Arrays.copyOfRange(bytes, 0, half))));
        client.receive(frame("media_chunk", b -> chunk(b, "t1", Arrays.copyOfRange(bytes, half, bytes.length))));
        client.receive(frame("media_end", b -> b.method_10814("t1")));

        assertArrayEquals(bytes, Files.readAllBytes(media.resolve("sent.png")));
        await(() -> !client.render(0f).isEmpty());
        client.command("/mediac stop");
    }

    @Test
    void transferWithABadHashWritesNothing() {
        client.receive(frame("media_begin", b -> begin(b, "t2", "bad.png", 3, "00")));
        client.receive(frame("media_chunk", b -> chunk(b, "t2", new byte[] {1, 2, 3})));
        client.receive(frame("media_end", b -> b.method_10814("t2")));
        client.tick();

        assertFalse(Files.exists(media.resolve("bad.png")));
        assertEquals("Failed to load 'bad.png'", lastChat().getString());
        assertEquals(class_124.field_1061, lastChat().color());
    }

    static void begin(class_2540 b, String id, String name, long size, String hash) {
        b.method_10814(id).method_10814(name).method_52974(size).method_10814(hash)
                .method_52941(0f).method_10814("center").method_52941(1f).method_53002(80);
    }

    static void chunk(class_2540 b, String id, byte[] data) {
        b.method_10814(id).method_10804(data.length).method_52983(data);
    }

    static Frame frame(String path, Consumer<class_2540> writer) {
        class_2540 buf = new class_2540(Unpooled.buffer());
        writer.accept(buf);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new Frame("animatedframes:" + path, data);
    }

    static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    static class_2561 lastChat() {
        return client.chat.get(client.chat.size() - 1);
    }

    /** Ticks the client until the condition holds (media loads off the client thread). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            client.tick();
            Thread.sleep(10);
        }
        assertEquals(true, condition.getAsBoolean(), "condition not reached");
    }
}
