package standin.game;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.class_1041;

/** The stand-in renderer: records every textured quad drawn in a frame. */
public final class Renderer {
    private static final List<Quad> QUADS = new ArrayList<>();

    private Renderer() {}

    /** A textured quad: its texture id and four corners of {x, y, u, v} in GUI coordinates. */
    public record Quad(int texture, List<float[]> corners) {
        public float minX() { return (float) corners.stream().mapToDouble(c -> c[0]).min().orElse(0); }
        public float minY() { return (float) corners.stream().mapToDouble(c -> c[1]).min().orElse(0); }
        public float maxX() { return (float) corners.stream().mapToDouble(c -> c[0]).max().orElse(0); }
        public float maxY() { return (float) corners.stream().mapToDouble(c -> c[1]).max().orElse(0); }

        public BufferedImage image() {
            return Textures.get(texture);
        }

        @Override
        public String toString() {
            return String.format("quad texture=%d x=%.1f..%.1f y=%.1f..%.1f", texture, minX(), maxX(), minY(), maxY());
        }
    }

    public static synchronized void draw(int texture, List<float[]> vertices) {
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            QUADS.add(new Quad(texture, List.copyOf(vertices.subList(i, i + 4))));
        }
    }

    /** Writes the quads of a frame as a PNG of the window's size, each from its texture's image. */
    public static void screenshot(List<Quad> quads, class_1041 window, Path file) {
        BufferedImage shot = new BufferedImage(window.width(), window.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = shot.createGraphics();
        double scale = window.method_4495();
        for (Quad quad : quads) {
            BufferedImage image = quad.image();
            if (image == null) continue;
            float[] first = quad.corners().stream().filter(c -> c[0] == quad.minX() && c[1] == quad.minY()).findFirst().orElseThrow();
            float[] last = quad.corners().stream().filter(c -> c[0] == quad.maxX() && c[1] == quad.maxY()).findFirst().orElseThrow();
            g.drawImage(image, (int) (quad.minX() * scale), (int) (quad.minY() * scale),
                    (int) (quad.maxX() * scale), (int) (quad.maxY() * scale),
                    (int) (first[2] * image.getWidth()), (int) (first[3] * image.getHeight()),
                    (int) (last[2] * image.getWidth()), (int) (last[3] * image.getHeight()), null);
        }
        g.dispose();
        try {
            ImageIO.write(shot, "png", file.toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Returns the quads drawn since the last call and starts a new frame. */
    public static synchronized List<Quad> take() {
        List<Quad> drawn = new ArrayList<>(QUADS);
        QUADS.clear();
        return drawn;
    }
}
