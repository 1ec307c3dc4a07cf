package standin.game;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the GPU's texture store: a texture id names the image that was uploaded under it,
 * so the recorded HUD can be turned back into pixels.
 */
public final class Textures {
    private static final Map<Integer, BufferedImage> IMAGES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private Textures() {}

    /** Uploads an image and returns its new texture id (ids start at 1; 0 means none). */
    public static int upload(BufferedImage image) {
        int id = NEXT.getAndIncrement();
        IMAGES.put(id, image);
        return id;
    }

    public static BufferedImage get(int id) {
        return IMAGES.get(id);
    }

    public static void delete(int id) {
        IMAGES.remove(id);
    }
}
