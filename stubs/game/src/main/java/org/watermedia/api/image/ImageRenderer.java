// Stand-in for watermedia's ImageRenderer: the frames of an image, uploaded as textures.
package org.watermedia.api.image;

import java.awt.image.BufferedImage;
import standin.game.Textures;

public class ImageRenderer {
    public final int width;
    public final int height;
    /** One texture id per frame. */
    public final int[] textures;
    /** Each frame's delay in milliseconds. */
    public final long[] delay;

    private boolean released;

    ImageRenderer(BufferedImage[] frames, long[] delay) {
        this.width = frames[0].getWidth();
        this.height = frames[0].getHeight();
        this.delay = delay;
        this.textures = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            textures[i] = Textures.upload(frames[i]);
        }
    }

    /** Texture id of frame {@code i}. */
    public int texture(int i) {
        return textures[i];
    }

    /** Deletes this renderer's textures. */
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        for (int texture : textures) {
            Textures.delete(texture);
        }
    }
}
