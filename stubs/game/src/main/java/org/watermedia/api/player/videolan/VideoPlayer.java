// Stand-in for watermedia's VideoPlayer: reads an MP4's header for its size and length,
// and plays a blank texture on a wall clock. It decodes nothing.
package org.watermedia.api.player.videolan;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import standin.game.Textures;

public class VideoPlayer {
    private enum State { NONE, BROKEN, PAUSED, PLAYING, ENDED, STOPPED, RELEASED }

    private State state = State.NONE;
    private int width;
    private int height;
    private long lengthMs;
    private long playStartNanos;
    private int volume = 100;
    private int texture;

    /** The stand-in decodes nothing, so it never needs the executor. */
    public VideoPlayer(Executor executor) {
    }

    /** Opens {@code uri} and reads its header; the player is then ready and paused, or broken. */
    public synchronized void startPaused(URI uri) {
        deleteTexture();
        width = 0;
        height = 0;
        lengthMs = 0;
        try {
            // Only MP4 headers are read, so formats the library's VLC-based player opens, such as
            // WebM, come out broken here.
            Mp4Header header = Mp4Header.read(Path.of(uri));
            width = header.width;
            height = header.height;
            lengthMs = header.lengthMs;
            state = State.PAUSED;
        } catch (IOException | RuntimeException e) {
            // Missing or invalid file, or a non-file URI (there is no network here).
            state = State.BROKEN;
        }
    }

    public synchronized void setVolume(int volume) {
        // Only stored, since no audio plays here; the library's player hands the volume to its
        // audio output.
        this.volume = Math.max(0, Math.min(100, volume));
    }

    public synchronized void play() {
        update();
        if (state == State.PAUSED || state == State.ENDED || state == State.STOPPED) {
            playStartNanos = System.nanoTime();
            state = State.PLAYING;
        }
    }

    public synchronized void stop() {
        if (state == State.PAUSED || state == State.PLAYING || state == State.ENDED) {
            state = State.STOPPED;
        }
    }

    /** Deletes the texture; the player cannot be used afterwards. */
    public synchronized void release() {
        deleteTexture();
        state = State.RELEASED;
    }

    /** Texture id to draw this frame, or 0 when there is nothing to draw. */
    public synchronized int preRender() {
        update();
        if (state != State.PAUSED && state != State.PLAYING && state != State.ENDED) {
            return 0;
        }
        if (texture == 0) {
            BufferedImage blank = new BufferedImage(Math.max(1, width), Math.max(1, height),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = blank.createGraphics();
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, blank.getWidth(), blank.getHeight());
            g.dispose();
            texture = Textures.upload(blank);
        }
        return texture;
    }

    public synchronized boolean isReady() {
        update();
        return state == State.PAUSED || state == State.PLAYING || state == State.ENDED
                || state == State.STOPPED;
    }

    public synchronized boolean isPlaying() {
        update();
        return state == State.PLAYING;
    }

    public synchronized boolean isPaused() {
        return state == State.PAUSED;
    }

    public synchronized boolean isEnded() {
        update();
        return state == State.ENDED;
    }

    public synchronized boolean isBroken() {
        return state == State.BROKEN;
    }

    public synchronized boolean isStopped() {
        return state == State.STOPPED || state == State.RELEASED;
    }

    public synchronized int width() {
        return width;
    }

    public synchronized int height() {
        return height;
    }

    /** Ends playback once the length has played; an unknown length (0) never ends. */
    private void update() {
        if (state == State.PLAYING && lengthMs > 0
                && (System.nanoTime() - playStartNanos) / 1_000_000 >= lengthMs) {
            state = State.ENDED;
        }
    }

    private void deleteTexture() {
        if (texture != 0) {
            Textures.delete(texture);
            texture = 0;
        }
    }

    /** Size and length read from an MP4's moov box. */
    private static final class Mp4Header {
        private static final int MAX_MOOV_SIZE = 256 << 20;

        int width;
        int height;
        long lengthMs;

        /** A box: its type, where its content starts and where it ends. */
        private record Box(String type, long start, long end) {}

        static Mp4Header read(Path file) throws IOException {
            if (!Files.isRegularFile(file)) {
                throw new IOException("No such file: " + file);
            }
            try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r")) {
                long fileSize = in.length();
                long pos = 0;
                while (pos < fileSize) {
                    byte[] bytes = new byte[(int) Math.min(16, fileSize - pos)];
                    in.seek(pos);
                    in.readFully(bytes);
                    Box box = box(ByteBuffer.wrap(bytes), pos, fileSize);
                    if (box.type.equals("moov")) {
                        long size = box.end - box.start;
                        if (size > MAX_MOOV_SIZE) {
                            throw new IOException("moov box too large");
                        }
                        byte[] moov = new byte[(int) size];
                        in.seek(box.start);
                        in.readFully(moov);
                        return parseMoov(ByteBuffer.wrap(moov));
                    }
                    pos = box.end;
                }
            }
            throw new IOException("No moov box");
        }

        /**
         * Reads the box header at the buffer's position, which stands at {@code pos} of a region
         * ending at {@code limit}. The buffer is left after the header.
         */
        private static Box box(ByteBuffer buf, long pos, long limit) throws IOException {
            if (buf.remaining() < 8) {
                throw new IOException("Truncated box header");
            }
            long size = buf.getInt() & 0xFFFFFFFFL;
            byte[] typeBytes = new byte[4];
            buf.get(typeBytes);
            for (byte b : typeBytes) {
                if (b < 0x20 || b > 0x7E) {
                    throw new IOException("Invalid box type");
                }
            }
            String type = new String(typeBytes, StandardCharsets.US_ASCII);
            long headerSize = 8;
            if (size == 1) {
                if (buf.remaining() < 8) {
                    throw new IOException("Truncated box header");
                }
                size = buf.getLong();
                headerSize = 16;
            } else if (size == 0) {
                size = limit - pos;
            }
            if (size < headerSize || size > limit - pos) {
                throw new IOException("Invalid size of box " + type);
            }
            return new Box(type, pos + headerSize, pos + size);
        }

        private static Mp4Header parseMoov(ByteBuffer moov) throws IOException {
            Mp4Header header = new Mp4Header();
            boolean foundMvhd = false;
            for (Box box : children(moov, 0, moov.capacity())) {
                if (box.type.equals("mvhd")) {
                    header.lengthMs = parseMvhd(moov, box);
                    foundMvhd = true;
                } else if (box.type.equals("trak") && header.width == 0 && header.height == 0) {
                    for (Box child : children(moov, (int) box.start, (int) box.end)) {
                        if (child.type.equals("tkhd")) {
                            parseTkhd(moov, child, header);
                        }
                    }
                }
            }
            if (!foundMvhd) {
                throw new IOException("No mvhd box");
            }
            return header;
        }

        private static List<Box> children(ByteBuffer buf, int start, int end) throws IOException {
            List<Box> boxes = new ArrayList<>();
            int pos = start;
            while (pos < end) {
                ByteBuffer view = buf.duplicate();
                view.position(pos);
                view.limit(end);
                Box box = box(view, pos, end);
                boxes.add(box);
                pos = (int) box.end;
            }
            return boxes;
        }

        /** Returns the movie's length in milliseconds, 0 when unknown. */
        private static long parseMvhd(ByteBuffer buf, Box box) throws IOException {
            int version = buf.get((int) box.start) & 0xFF;
            int size = (int) (box.end - box.start);
            long timescale;
            long duration;
            if (version == 1) {
                requireSize(size, 32, box);
                timescale = buf.getInt((int) box.start + 20) & 0xFFFFFFFFL;
                duration = buf.getLong((int) box.start + 24);
            } else {
                requireSize(size, 20, box);
                timescale = buf.getInt((int) box.start + 12) & 0xFFFFFFFFL;
                duration = buf.getInt((int) box.start + 16) & 0xFFFFFFFFL;
                if (duration == 0xFFFFFFFFL) {
                    duration = -1;
                }
            }
            if (timescale == 0 || duration < 0) {
                return 0;
            }
            return duration / timescale * 1000 + duration % timescale * 1000 / timescale;
        }

        private static void parseTkhd(ByteBuffer buf, Box box, Mp4Header header) throws IOException {
            int version = buf.get((int) box.start) & 0xFF;
            requireSize((int) (box.end - box.start), version == 1 ? 96 : 84, box);
            // Width and height are 16.16 fixed-point numbers ending the box.
            int width = buf.getInt((int) box.end - 8) >>> 16;
            int height = buf.getInt((int) box.end - 4) >>> 16;
            if (width != 0 && height != 0) {
                header.width = width;
                header.height = height;
            }
        }

        private static void requireSize(int size, int needed, Box box) throws IOException {
            if (size < needed) {
                throw new IOException("Box " + box.type + " too short");
            }
        }
    }
}
