package standin.game;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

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

    /** Returns the quads drawn since the last call and starts a new frame. */
    public static synchronized List<Quad> take() {
        List<Quad> drawn = new ArrayList<>(QUADS);
        QUADS.clear();
        return drawn;
    }
}
