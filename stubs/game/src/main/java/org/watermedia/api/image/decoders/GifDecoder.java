// Stand-in for watermedia's GifDecoder: decodes every frame of a GIF with javax.imageio.
package org.watermedia.api.image.decoders;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import org.w3c.dom.Node;

public class GifDecoder {
    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";
    private static final String STREAM_FORMAT = "javax_imageio_gif_stream_1.0";

    private final List<BufferedImage> frames = new ArrayList<>();
    private final List<Long> delays = new ArrayList<>();

    /** Decodes every frame of the GIF in {@code in}; throws if the stream is not a GIF. */
    public void read(InputStream in) throws IOException {
        // Watermedia's decoder reports a bad stream through a status code that read returns; this
        // stub returns nothing and throws IOException instead.
        frames.clear();
        delays.clear();
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream stream = new MemoryCacheImageInputStream(in)) {
            checkSignature(stream);
            reader.setInput(stream, false, false);
            decodeFrames(reader);
        } finally {
            reader.dispose();
        }
    }

    /** Number of decoded frames. */
    public int getFrameCount() {
        return frames.size();
    }

    /** Frame {@code i}, composited onto the full canvas (ARGB). */
    public BufferedImage getFrame(int i) {
        return frames.get(i);
    }

    /** Delay of frame {@code i} in milliseconds. */
    public long getDelay(int i) {
        return delays.get(i);
    }

    private static void checkSignature(ImageInputStream stream) throws IOException {
        byte[] header = new byte[6];
        stream.mark();
        stream.readFully(header);
        stream.reset();
        String signature = new String(header, StandardCharsets.US_ASCII);
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            throw new IOException("Not a GIF stream");
        }
    }

    private void decodeFrames(ImageReader reader) throws IOException {
        int count = reader.getNumImages(true);
        if (count < 1) {
            throw new IOException("GIF has no frames");
        }
        BufferedImage canvas = null;
        for (int i = 0; i < count; i++) {
            BufferedImage image = reader.read(i);
            IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree(IMAGE_FORMAT);
            IIOMetadataNode descriptor = child(root, "ImageDescriptor");
            IIOMetadataNode control = child(root, "GraphicControlExtension");
            int left = intAttribute(descriptor, "imageLeftPosition");
            int top = intAttribute(descriptor, "imageTopPosition");
            String disposal = control == null ? "none" : control.getAttribute("disposalMethod");
            long delay = control == null ? 0 : intAttribute(control, "delayTime") * 10L;

            if (canvas == null) {
                canvas = createCanvas(reader, image, left, top);
            }
            BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;

            Graphics2D g = canvas.createGraphics();
            g.drawImage(image, left, top, null);
            frames.add(copy(canvas));
            delays.add(delay);

            // Dispose of this frame before the next one is drawn.
            if (disposal.equals("restoreToBackgroundColor")) {
                g.setComposite(AlphaComposite.Clear);
                g.fillRect(left, top, image.getWidth(), image.getHeight());
            } else if (previous != null) {
                canvas = previous;
            }
            g.dispose();
        }
    }

    private static BufferedImage createCanvas(ImageReader reader, BufferedImage first, int left, int top)
            throws IOException {
        int width = 0;
        int height = 0;
        IIOMetadata streamMetadata = reader.getStreamMetadata();
        if (streamMetadata != null) {
            IIOMetadataNode root = (IIOMetadataNode) streamMetadata.getAsTree(STREAM_FORMAT);
            IIOMetadataNode screen = child(root, "LogicalScreenDescriptor");
            width = intAttribute(screen, "logicalScreenWidth");
            height = intAttribute(screen, "logicalScreenHeight");
        }
        if (width <= 0 || height <= 0) {
            width = left + first.getWidth();
            height = top + first.getHeight();
        }
        return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    private static BufferedImage copy(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    private static IIOMetadataNode child(IIOMetadataNode parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) {
                return (IIOMetadataNode) node;
            }
        }
        return null;
    }

    private static int intAttribute(IIOMetadataNode node, String name) {
        if (node == null) {
            return 0;
        }
        String value = node.getAttribute(name);
        return value.isEmpty() ? 0 : Integer.parseInt(value);
    }
}
