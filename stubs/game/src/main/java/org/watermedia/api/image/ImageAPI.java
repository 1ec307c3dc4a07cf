// Stand-in for watermedia's ImageAPI: builds renderers and caches.
package org.watermedia.api.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import org.watermedia.api.image.decoders.GifDecoder;

public final class ImageAPI {
    private ImageAPI() {}

    /** A renderer with a single frame (delay 0) showing {@code image}. */
    public static ImageRenderer renderer(BufferedImage image) {
        return new ImageRenderer(new BufferedImage[] {toArgb(image)}, new long[] {0});
    }

    /** A renderer with one frame per decoded GIF frame. */
    public static ImageRenderer renderer(GifDecoder decoder) {
        int count = decoder.getFrameCount();
        if (count == 0) {
            throw new IllegalArgumentException("GifDecoder has no frames");
        }
        BufferedImage[] frames = new BufferedImage[count];
        long[] delay = new long[count];
        for (int i = 0; i < count; i++) {
            frames[i] = decoder.getFrame(i);
            delay[i] = decoder.getDelay(i);
        }
        return new ImageRenderer(frames, delay);
    }

    public static ImageCache createCache(ImageRenderer renderer) {
        return new ImageCache(renderer);
    }

    private static BufferedImage toArgb(BufferedImage image) {
        BufferedImage argb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = argb.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return argb;
    }
}
