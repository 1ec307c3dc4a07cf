/*
 * Shows cached images and GIFs as overlays. A static list of instances is walked by tickAll and
 * renderAll each frame over a copy, so close can remove entries during the walk. openDisplay
 * checks local paths, sends names ending in ".mp4" to MediaVideoDisplay, closes any display with
 * the same name and position, asks MediaCache to load the file, and appends a new instance at
 * once. Each instance polls MediaCache.get in tick until the media exists, then calls use on its
 * cache and steps GIF frames from the renderer delays. close calls deuse, which lets MediaCache
 * evict the entry again. render sizes and places a textured quad from the pixel size, scale, GUI
 * scale and position keyword.
 */
package org.talmevan.animatedframes;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_10142;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9801;

import org.joml.Matrix4f;
import org.watermedia.api.image.ImageRenderer;

public class MediaDisplay {

    /**
     * The list keeps insertion order. getCurrent returns index 0, the oldest display still open.
     */
    private static final List<MediaDisplay> active = new ArrayList<>();

    private final String fileName;
    private final String position;
    private final float scale;
    /**
     * A negative value also means no limit, because render only checks when the value is above
     * zero.
     */
    private final float durationSeconds; // 0 = indefinido
    /**
     * The clock starts when the display is created, not when loading finishes, so time spent
     * waiting for the file counts toward the duration.
     */
    private final long startTimeMs;

    private MediaCache.CachedMedia media;
    private boolean loaded = false;
    private boolean closed = false;

    private int currentFrame = 0;
    /**
     * -1 only until the first successful poll in tick.
     */
    private long frameStartMs = -1;

    public MediaDisplay(String fileName, float durationSeconds, String position, float scale) {
        this.fileName = fileName;
        this.durationSeconds = durationSeconds;
        this.position = position;
        this.scale = scale;
        this.startTimeMs = System.currentTimeMillis();
    }

    public void tick() {
        if (!loaded) {
            // While not loaded, this runs on every tick, and each hit also refreshes the entry's
            // LRU stamp.
            media = MediaCache.get(fileName);
            if (media != null) {
                loaded = true;
                currentFrame = 0;
                frameStartMs = System.currentTimeMillis();
                // use is balanced by deuse in close. While it is held, evictIfNeeded skips this
                // entry.
                media.cache().use();
            }
            return;
        }

        ImageRenderer renderer = media.cache().getRenderer();

        if (renderer.textures.length > 1) {
            long now = System.currentTimeMillis();
            long[] delays = renderer.delay;
            // A non-positive delay falls back to 100 ms. For example, delays {0, 50} hold frame 0
            // for 100 ms and frame 1 for 50 ms.
            int frameDelay = (delays[currentFrame] <= 0) ? 100 : (int) delays[currentFrame];
            // At most one frame step happens per tick, so delays shorter than the tick interval
            // play slower than written.
            if (now - frameStartMs >= frameDelay) {
                // With 3 textures, frame 2 wraps back to 0.
                currentFrame = (currentFrame + 1) % renderer.textures.length;
                frameStartMs = now;
            }
        }
    }

    public void render(class_332 graphics, float partialTick) {
        try {
            if (!loaded) return;

            class_310 mc = class_310.method_1551();
            double guiScale = mc.method_22683().method_4495();
            int sw = mc.method_22683().method_4486();
            int sh = mc.method_22683().method_4502();

            // Comprobar duración
            if (durationSeconds > 0) {
                // The duration is enforced in render, not tick, so a display that is never
                // rendered is never closed by time.
                float elapsed = (System.currentTimeMillis() - startTimeMs) / 1000f;
                if (elapsed > durationSeconds) {
                    close();
                    return;
                }
            }

            ImageRenderer renderer = media.cache().getRenderer();

            // Calcular tamaño del imagen con escala, dividiendo por GUI scale para coordenadas de GuiGraphics
            int drawW = (int) (media.width() * scale / guiScale);
            int drawH = (int) (media.height() * scale / guiScale);

            // Calcular posición según el parametro position
            int x = 0;
            int y = 0;
            // "Top_Left", "top-left" and "top left" all become "topleft". Unknown keywords fall
            // back to center.
            String pos = position.toLowerCase().replaceAll("[_ -]", "");
            switch (pos) {
                // Example: sw 480 and drawW 256 give x = 112. If the image is wider than the
                // screen, x becomes negative and the image is cut off on both sides.
                case "center"       -> { x = (sw - drawW) / 2;  y = (sh - drawH) / 2; }
                case "topleft"      -> { x = 0;                  y = 0; }
                case "topright"     -> { x = sw - drawW;         y = 0; }
                case "bottomleft"   -> { x = 0;                  y = sh - drawH; }
                case "bottomright"  -> { x = sw - drawW;         y = sh - drawH; }
                case "topcenter"    -> { x = (sw - drawW) / 2;  y = 0; }
                case "bottomcenter" -> { x = (sw - drawW) / 2;  y = sh - drawH; }
                case "leftcenter"   -> { x = 0;                  y = (sh - drawH) / 2; }
                case "rightcenter"  -> { x = sw - drawW;         y = (sh - drawH) / 2; }
                default             -> { x = (sw - drawW) / 2;  y = (sh - drawH) / 2; }
            }

            // The clamp keeps the index within this renderer's texture array even if currentFrame
            // was set against a different frame count.
            int safeFrame = Math.min(currentFrame, renderer.textures.length - 1);
            int texture = renderer.texture(safeFrame);

            // Renderizar encima de TODOS los overlays de Minecraft (hotbar, chat, etc.)
            graphics.method_51448().method_22903();
            graphics.method_51448().method_46416(0, 0, 1000f);
            // Reseteo explicito de estado GL por si el overlay anterior dejo GL_BLEND = disabled
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            drawTexture(graphics, texture, x, y, drawW, drawH);
            // Color and blend are reset again after the draw so later draws start from defaults.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
            graphics.method_51448().method_22909();

        } catch (Exception e) {
            Animatedframes.LOGGER.error("Error rendering media display: {}", e.getMessage(), e);
            // Any error closes the display, so it is not retried and logged on every frame.
            close();
        }
    }

    public static void drawTexture(class_332 guiGraphics, int texture, int x, int y, int w, int h) {
        RenderSystem.setShader(class_10142.field_53879);
        RenderSystem.setShaderTexture(0, texture);

        Matrix4f mat = guiGraphics.method_51448().method_23760().method_23761();
        class_287 buf = class_289.method_1348().method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        // Each corner gets a matching UV. The vertex at y+h gets v=1 and the vertex at y gets v=0,
        // so the texture's first row is drawn at the top edge y.
        buf.method_22918(mat, x,     y + h, 0f).method_22913(0f, 1f);
        buf.method_22918(mat, x + w, y + h, 0f).method_22913(1f, 1f);
        buf.method_22918(mat, x + w, y,     0f).method_22913(1f, 0f);
        buf.method_22918(mat, x,     y,     0f).method_22913(0f, 0f);

        class_9801 mesh = buf.method_60800();
        class_286.method_43433(mesh);
    }

    public void close() {
        // The guard lets deuse run at most once per instance, keeping it balanced with use.
        if (closed) return;
        closed = true;
        active.remove(this);
        // media is non-null only after tick found it and called use. A display closed before
        // loading therefore skips deuse.
        if (media != null) {
            try { media.cache().deuse(); } catch (Exception ignored) {}
        }
    }

    // --- GESTION ESTATICA ---

    /**
     * Abre un media file (imagen, GIF o video .mp4) con posición y escala configurables.
     *
     * @param fileName        Nombre del archivo (ej: "logo.png")
     * @param duration        Duración en segundos (0 = indefinido)
     * @param position        Posición en pantalla (center, topleft, topright, bottomleft, bottomright)
     * @param scale           Escala (1.0 = tamaño original, 0.5 = mitad, 2.0 = doble)
     * @param volume          Volumen de audio para videos (0-100)
     */
    public static void openDisplay(String fileName, float duration, String position, float scale, int volume) {
        // Para URLs remotas no hay archivo local que validar; el player lo manejará
        boolean isRemote = fileName.startsWith("http://") || fileName.startsWith("https://");

        if (!isRemote) {
            Path filePath = Animatedframes.getImagesDirectory().resolve(fileName);

            // This is the same containment and existence check that MediaCache.load applies, but
            // here a failure also tells the player.
            if (!isInside(Animatedframes.getImagesDirectory(), filePath) || !Files.exists(filePath)) {
                Animatedframes.LOGGER.warn("[MediaDisplay] Archivo no encontrado: {}", filePath);
                // Normalizar los separadores de la ruta
                String relativePath = Animatedframes.getImagesDirectory().toString().replace('\\', '/');
                sendErrorToPlayer(Clientlang.FILE_NOT_FOUND.format(fileName, relativePath));
                return;
            }
        }

        // The match is case-sensitive, so "clip.MP4" goes down the image path.
        if (fileName.endsWith(".mp4")) {
            MediaVideoDisplay.open(fileName, duration, position, scale, volume);
            return;
        }

        // Reemplazar display anterior con el mismo nombre Y la misma posición
        new ArrayList<>(active).stream()
                .filter(d -> d.fileName.equals(fileName) && d.position.equalsIgnoreCase(position))
                .forEach(MediaDisplay::close);

        if (MediaCache.get(fileName) == null) {
            MediaCache.load(fileName, Animatedframes.getImagesDirectory());
        }

        // The new display is added before loading finishes. Its tick keeps polling the cache until
        // the media appears.
        active.add(new MediaDisplay(fileName, duration, position, scale));
    }

    private static boolean isInside(Path base, Path target) {
        Path root = base.toAbsolutePath().normalize();
        return target.toAbsolutePath().normalize().startsWith(root);
    }

    /**
     * Versión sin volumen — usa el valor por defecto (80).
     */
    public static void openDisplay(String fileName, float duration, String position, float scale) {
        // The 80 only reaches MediaVideoDisplay for ".mp4" names, because image displays ignore
        // the volume.
        openDisplay(fileName, duration, position, scale, 80);
    }

    public static void tickAll() {
        new ArrayList<>(active).forEach(MediaDisplay::tick);
    }

    public static void renderAll(class_332 graphics, float partialTick) {
        new ArrayList<>(active).forEach(d -> d.render(graphics, partialTick));
    }

    public static void closeAll() {
        new ArrayList<>(active).forEach(MediaDisplay::close);
    }

    /** Devuelve el primer display activo o null si no hay ninguno. */
    public static MediaDisplay getCurrent() {
        // MediaCache's error path compares only this first entry's file name with the file that
        // failed.
        return active.isEmpty() ? null : active.get(0);
    }

    /** Envía un mensaje de error directamente al chat del jugador (lado cliente). */
    static void sendErrorToPlayer(String message) {
        class_310 mc = class_310.method_1551();
        // If either is null, the message is dropped without logging. Otherwise it is queued
        // through execute rather than sent directly.
        if (mc != null && mc.field_1724 != null) {
            mc.execute(() -> mc.field_1724.method_7353(
                class_2561.method_43470(message).method_27692(class_124.field_1061), false));
        }
    }

    public String getFileName() {
        return fileName;
    }
}
