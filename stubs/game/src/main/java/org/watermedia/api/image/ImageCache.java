// Stand-in for watermedia's ImageCache: holds a renderer and counts its users.
package org.watermedia.api.image;

public class ImageCache {
    private final ImageRenderer renderer;
    private int uses;

    ImageCache(ImageRenderer renderer) {
        this.renderer = renderer;
    }

    public ImageRenderer getRenderer() {
        return renderer;
    }

    public synchronized void use() {
        uses++;
    }

    public synchronized void deuse() {
        if (uses > 0) {
            uses--;
        }
    }

    public synchronized boolean isUsed() {
        return uses > 0;
    }

    /** Releases the renderer's textures. */
    public void release() {
        renderer.release();
    }
}
