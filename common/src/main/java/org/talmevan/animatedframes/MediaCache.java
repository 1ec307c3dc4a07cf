/*
 * Loads PNG, JPEG and GIF files from a directory into a shared map of renderer-and-cache records,
 * keyed by file name. Each load runs on the media executor. The LOADING set makes sure that only
 * one task runs per name at a time. Both load and get stamp the name with the next value of a
 * shared counter. After each insert, evictIfNeeded uses those stamps to drop the least recently
 * touched entries. A failed load is logged, and a task is passed to
 * class_310.method_1551().execute that closes the first MediaDisplay if it shows that file, then
 * calls the optional error callback.
 */
package org.talmevan.animatedframes;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.minecraft.class_310;

import org.watermedia.api.image.ImageAPI;
import org.watermedia.api.image.ImageCache;
import org.watermedia.api.image.ImageRenderer;
import org.watermedia.api.image.decoders.GifDecoder;

public class MediaCache {

    /**
     * The limit is checked only after an insert. Entries whose cache reports isUsed are skipped,
     * so the map can stay above 60 while many entries are in use.
     */
    private static final int MAX_CACHED_ENTRIES = 60;

    private static final Map<String, CachedMedia> CACHE       = new ConcurrentHashMap<>();
    private static final Set<String>              LOADING     = ConcurrentHashMap.newKeySet();
    /**
     * Stamps come from CLOCK.incrementAndGet, so each one is unique and a larger value always
     * means a more recent touch, with no ties when sorting.
     */
    private static final Map<String, Long>        LAST_TOUCH  = new ConcurrentHashMap<>();
    private static final AtomicLong               CLOCK       = new AtomicLong();

    /**
     * Scanning runs off the caller's thread. Each load call in it only queues its own task. An
     * error while listing, such as a missing directory, is only logged.
     */
    public static void init(Path dir) {
        CompletableFuture.runAsync(() -> {
            try (Stream<Path> paths = Files.list(dir)) {
                paths.filter(Files::isRegularFile)
                     .filter(MediaCache::isSupportedImage)
                     .forEach(path -> load(path.getFileName().toString(), dir, null));
            } catch (Exception e) {
                Animatedframes.LOGGER.error("Error inicializando MediaCache", e);
            }
        }, ThreadsUtils.getMediaExecutor());
    }

    private static boolean isSupportedImage(Path path) {
        // Lowercasing with Locale.ROOT makes ".PNG" match as well. Only the extension is checked,
        // not the file content.
        String n = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return n.endsWith(".png") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".gif");
    }

    public static void load(String fileName, Path dir) {
        load(fileName, dir, null);
    }

    public static void load(String fileName, Path dir, Consumer<String> onError) {
        // A cached name only gets a fresh stamp and is not read again, so changes to the file on
        // disk are not picked up until it is evicted.
        if (CACHE.containsKey(fileName)) {
            touch(fileName);
            return;
        }
        // Set.add returns false when the name is already marked. A second request during a running
        // load therefore returns at once, and its onError is never called.
        if (!LOADING.add(fileName)) return;

        CompletableFuture.runAsync(() -> {
            try {
                Path path = dir.resolve(fileName);
                // Both paths are normalized, so a name like "../x.png" resolves outside dir and is
                // rejected. That case and a missing file return quietly, with no log and no
                // onError.
                if (!isInside(dir, path) || !Files.exists(path)) return;

                ImageRenderer renderer;
                ImageCache cache;

                try (InputStream in = Files.newInputStream(path)) {
                    if (fileName.toLowerCase().endsWith(".gif")) {
                        GifDecoder decoder = new GifDecoder();
                        decoder.read(in);
                        renderer = ImageAPI.renderer(decoder);
                    } else {
                        renderer = ImageAPI.renderer(getImage(in));
                    }
                    cache = ImageAPI.createCache(renderer);
                }

                // Width and height are copied from the renderer once, here.
                CACHE.put(fileName, new CachedMedia(renderer, cache, renderer.width, renderer.height));
                touch(fileName);
                evictIfNeeded();

            } catch (Exception e) {
                String msg = "[MediaCache] Error cargando '" + fileName + "': " + e.getMessage();
                Animatedframes.LOGGER.error(msg, e);
                // Volver al hilo principal (el render loop es single-threaded)
                class_310 mc = class_310.method_1551();
                // If method_1551 returns null, the error is only logged and onError is never
                // called.
                if (mc != null) {
                    mc.execute(() -> {
                        // Solo cerrar el display si sigue siendo el que se quiere mostrar
                        MediaDisplay display = MediaDisplay.getCurrent();
                        if (display != null && fileName.equals(display.getFileName())) {
                            display.close();
                            MediaDisplay.sendErrorToPlayer(Clientlang.FILE_LOAD_ERROR.format(fileName));
                        }
                        if (onError != null) onError.accept(msg);
                    });
                }
            } finally {
                // The mark is cleared after success, failure or early return, so the same name can
                // be requested again.
                LOADING.remove(fileName);
            }
        }, ThreadsUtils.getMediaExecutor());
    }

    private static boolean isInside(Path base, Path target) {
        Path root = base.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so "imgs/a.png" is not inside "img".
        return target.toAbsolutePath().normalize().startsWith(root);
    }

    public static CachedMedia get(String fileName) {
        CachedMedia media = CACHE.get(fileName);
        // Only hits refresh the stamp, so a miss never creates a LAST_TOUCH entry.
        if (media != null) touch(fileName);
        return media;
    }

    // --- LRU ---

    private static void touch(String fileName) {
        LAST_TOUCH.put(fileName, CLOCK.incrementAndGet());
    }

    private static void evictIfNeeded() {
        if (CACHE.size() <= MAX_CACHED_ENTRIES) return;

        // This is a snapshot, oldest first, of stamps whose names are still cached. Touches made
        // after it are not seen during this pass.
        List<String> byAge = LAST_TOUCH.entrySet().stream()
                .filter(e -> CACHE.containsKey(e.getKey()))
                .sorted(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        for (String fileName : byAge) {
            if (CACHE.size() <= MAX_CACHED_ENTRIES) break;

            CachedMedia media = CACHE.get(fileName);
            if (media == null || media.cache().isUsed()) continue;

            CACHE.remove(fileName);
            // The entry is removed from both maps before release is scheduled, so get no longer
            // returns media that is being released.
            LAST_TOUCH.remove(fileName);
            // cache.release() requiere el render thread
            Runnable release = () -> {
                try {
                    media.cache().release();
                } catch (Exception e) {
                    Animatedframes.LOGGER.warn("[MediaCache] Error liberando '{}': {}", fileName, e.getMessage());
                }
            };
            class_310 mc = class_310.method_1551();
            if (mc != null) {
                mc.execute(release);
            } else {
                // Without an executor, release runs directly on the calling thread.
                release.run();
            }
        }
    }

    public static boolean isLoading(String fileName) {
        return LOADING.contains(fileName);
    }

    public record CachedMedia(ImageRenderer renderer, ImageCache cache, int width, int height) {}

    /** Lee una imagen del stream y lo cierra. */
    public static BufferedImage getImage(InputStream inputStream) {
        try (inputStream) {
            return ImageIO.read(inputStream);
        } catch (IOException e) {
            // IOException is wrapped as unchecked, so inside load it reaches the general catch and
            // follows the error path.
            throw new RuntimeException(e);
        }
    }
}
