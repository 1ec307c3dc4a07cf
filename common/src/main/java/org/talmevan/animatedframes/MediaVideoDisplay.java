package org.talmevan.animatedframes;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_10142;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.watermedia.api.player.videolan.VideoPlayer;

/**
 * Gestor de reproducción de videos (.mp4).
 * 
 * Usa watermedia para soporte nativo de video.
 */
public class MediaVideoDisplay {



    /**
     * Holds the single video on screen; open() stops any previous one before replacing it.
     */
    private static volatile MediaVideoDisplay current = null;

    private final float durationSeconds;
    private final String position;
    private final float scale;
    private final int volume; // 0-100
    private final long startTimeMs;
    private final VideoPlayer videoPlayer;
    private boolean started = false;

    private int     videoTexture   = -1;
    private float   videoAspect    = 0f; // 0 = desconocido

    // Estabilización del aspect ratio — usa conteo por frame, no tiempo de pared,
    // para no mezclar wall-clock con el estado del reproductor
    private float   videoAspectLast = 0f;
    private int     videoAspectCount = 0;

    /**
     * Volume is clamped to 0..100, e.g. 150 becomes 100 and -5 becomes 0. The player starts paused
     * and is only played once render() sees it ready.
     */
    private MediaVideoDisplay(String videoUrl, float durationSeconds, String position, float scale, int volume) {
        this.durationSeconds = durationSeconds;
        this.position        = position;
        this.scale           = scale;
        this.volume          = Math.max(0, Math.min(100, volume));
        this.startTimeMs     = System.currentTimeMillis();
         class_310 mc = class_310.method_1551();
         this.videoPlayer = new VideoPlayer(mc);
         this.videoPlayer.startPaused(resolveUri(videoUrl));
         this.videoPlayer.setVolume(this.volume);
    }

    /**
     * Renderiza el frame actual del video en pantalla.
     */
    public void render(class_332 graphics, float partialTick) {
        if (started) {
            // A non-positive return keeps the last good texture, so a frame without a fresh upload
            // still shows the previous image.
            int t = videoPlayer.preRender();
            if (t > 0) videoTexture = t;

        }

        float elapsed = (System.currentTimeMillis() - startTimeMs) / 1000.0f;
        // Paused counts as playing here, so a paused video keeps drawing its last frame.
        boolean playing = videoPlayer.isPlaying() || videoPlayer.isPaused();
        boolean timeLimit = durationSeconds > 0 && elapsed > durationSeconds;

        // Arranque lazy: esperar a que el player esté listo
        if (!started) {

            // Early render calls only start the player and draw nothing, while the duration clock
            // already runs from construction.
            if (videoPlayer.isReady()) {
                started = true;
                videoPlayer.play();
            }

            return;
        }

        // Cierre: player terminado, roto, parado, o tiempo de display agotado
        if (videoPlayer.isEnded() || videoPlayer.isBroken() || videoPlayer.isStopped() || timeLimit) {
            // stop() clears current, so after this the video is gone until open() is called again.
            stop();
            return;
        }

        // Renderizar solo si el player está activo y hay textura de VLC disponible
        if (!playing || videoTexture <= 0) return;

        // Actualizar aspect ratio estable desde resolución del stream.
        // Se usa conteo por frame (no tiempo de pared) para esperar tres frames
        // consecutivos iguales sin mezclar wall-clock con el estado del reproductor.
        int vw = videoPlayer.width(), vh = videoPlayer.height();
        // A new aspect is adopted only after three consecutive reports within 0.01 of each other
        // that also differ from the current one by more than 0.01.
        // Example: 1920x1080 gives 1.778.
        if (vw > 0 && vh > 0) {
            float candidate = (float) vw / vh;
            if (Math.abs(candidate - videoAspectLast) < 0.01f) {
                videoAspectCount++;
                if (videoAspectCount >= 3 && Math.abs(candidate - videoAspect) > 0.01f) {
                    Animatedframes.LOGGER.debug("[MediaVideoDisplay] Aspect estable: {}/{} = {}", vw, vh, candidate);
                    videoAspect = candidate;
                }
            } else {
                videoAspectLast = candidate;
                videoAspectCount = 1;
            }
        }

        if (videoAspect == 0f) return; // aspect aún desconocido => esperar al siguiente frame; evitar renderizado incorrecto

        class_310 mc = class_310.method_1551();

        int     sw     = mc.method_22683().method_4486();
        int     sh     = mc.method_22683().method_4502();
        float   screen = (float) sw / sh;
        String  pos    = position.toLowerCase().replaceAll("[_ -]", "");

        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0f, 0f, 1000f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // "fullscreen" ignores scale and always covers the whole screen, cropping instead of
        // letterboxing.
        if ("fullscreen".equals(pos)) {
            // Modo fullscreen: llenar toda la pantalla recortando el video para mantener la proporción.
            float u0, v0, u1, v1;
            // recorte centrado
            // Example: a 1.778 screen with a 1.333 video gives visibleV 0.75 and margin 0.125, so
            // v runs from 0.125 to 0.875 and the top and bottom eighths are cut.
            if (screen > videoAspect) {
                float visibleV = videoAspect / screen;
                float margin   = (1f - visibleV) / 2f;
                u0 = 0f; u1 = 1f; v0 = margin; v1 = 1f - margin;
            } else {
                float visibleU = screen / videoAspect;
                float margin = (1f - visibleU) / 2f;
                u0 = margin; u1 = 1f - margin; v0 = 0f; v1 = 1f;
            }
            drawTextureCrop(graphics, videoTexture, 0, 0, sw, sh, u0, v0, u1, v1);
        } else {
            // Modo normal: ajustar manteniendo la proporción completa, luego escalar y posicionar
            int fitW, fitH;
            // Example: an 800x600 screen (1.333) with a 1.778 video fits to width, giving fitW 800
            // and fitH round(800 / 1.778) = 450. Scale 0.5 then gives 400x225, centered at x 200,
            // y 187.
            if (videoAspect >= screen) {
                fitW = sw;
                fitH = Math.round(sw / videoAspect);
            } else {
                fitH = sh;
                fitW = Math.round(sh * videoAspect);
            }
            int drawW = Math.round(fitW * scale);
            int drawH = Math.round(fitH * scale);

            int x, y;
            switch (pos) {
                case "topleft"      -> { x = 0;               y = 0; }
                case "topright"     -> { x = sw - drawW;      y = 0; }
                case "bottomleft"   -> { x = 0;               y = sh - drawH; }
                case "bottomright"  -> { x = sw - drawW;      y = sh - drawH; }
                case "topcenter"    -> { x = (sw-drawW)/2;    y = 0; }
                case "bottomcenter" -> { x = (sw-drawW)/2;    y = sh - drawH; }
                case "leftcenter"   -> { x = 0;               y = (sh-drawH)/2; }
                case "rightcenter"  -> { x = sw - drawW;      y = (sh-drawH)/2; }
                default             -> { x = (sw-drawW)/2;    y = (sh-drawH)/2; } // "center"
            }

            drawTextureCrop(graphics, videoTexture, x, y, drawW, drawH, 0f, 0f, 1f, 1f);
        }

        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
        graphics.method_51448().method_22909();
    }

    /**
     * Dibuja la textura con un recorte UV (usado por el modo fullscreen).
     */
    public static void drawTextureCrop(class_332 guiGraphics, int texture,
                                       int x, int y, int w, int h,
                                       float u0, float v0, float u1, float v1) {
        // Sets linear min and mag filtering on this texture on every draw. (u0, v0) lands on the
        // top-left corner of the quad and (u1, v1) on the bottom-right.
        RenderSystem.setShader(class_10142.field_53879);
        RenderSystem.setShaderTexture(0, texture);
        GlStateManager._bindTexture(texture);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

        Matrix4f mat = guiGraphics.method_51448().method_23760().method_23761();
        class_287 buf = class_289.method_1348()
                .method_60827(class_293.class_5596.field_27382, class_290.field_1585);
        buf.method_22918(mat, x,     y + h, 0f).method_22913(u0, v1);
        buf.method_22918(mat, x + w, y + h, 0f).method_22913(u1, v1);
        buf.method_22918(mat, x + w, y,     0f).method_22913(u1, v0);
        buf.method_22918(mat, x,     y,     0f).method_22913(u0, v0);
        class_286.method_43433(buf.method_60800());
    }

    /**
     * Detiene y libera el VideoPlayer.
     */
    public void stop() {
        // current is cleared in finally even when stop or release throws, so a failed player is
        // never kept as current.
        try {
            videoPlayer.stop();
            videoPlayer.release();
        } catch (Exception e) {
            Animatedframes.LOGGER.error("[MediaVideoDisplay] Error al detener/liberar VideoPlayer", e);
        } finally {
            current = null;
        }
    }


    /**
     * Abre un video (archivo local o URL remota).
     *
     * @param file     Nombre del archivo local o URL remota
     * @param duration Duración en segundos (0 = indefinido)
     * @param position Posición: "center", "topleft", "topright", "bottomleft", "bottomright", "fullscreen"
     * @param scale    Escala (1.0 = tamaño original, 0.5 = mitad, 2.0 = doble)
     * @param volume   Volumen de audio 0-100
     */
    public static void open(String file, float duration, String position, float scale, int volume) {
        // Remote http and https URLs skip the file check and go straight to the player.
        boolean isRemote = file.startsWith("http://") || file.startsWith("https://");

        if (!isRemote) {
            // Solo validar archivo local; las URLs remotas las maneja el player
            Path filePath = Animatedframes.getImagesDirectory().resolve(file);
            if (!isInside(Animatedframes.getImagesDirectory(), filePath) || !Files.exists(filePath)) {
                Animatedframes.LOGGER.warn("[MediaVideoDisplay] Archivo no encontrado: {}", filePath);
                String relativePath = Animatedframes.getImagesDirectory().toString().replace('\\', '/');
                MediaDisplay.sendErrorToPlayer(Clientlang.FILE_NOT_FOUND.format(file, relativePath));
                return;
            }
        }

        // Errors from the old player are ignored so that a new video can always replace it.
        if (current != null) {
            try { current.stop(); } catch (Exception ignored) {}
        }
        current = new MediaVideoDisplay(file, duration, position, scale, volume);
    }

    /**
     * Versión sin volumen — usa el valor por defecto (80).
     */
    public static void open(String file, float duration, String position, float scale) {
        open(file, duration, position, scale, 80);
    }


    public static MediaVideoDisplay getCurrent() {
        return current;
    }

    private static boolean isInside(Path base, Path target) {
        Path root = base.toAbsolutePath().normalize();
        return target.toAbsolutePath().normalize().startsWith(root);
    }

    /** Convierte el nombre de archivo o URL en un URI para el VideoPlayer. */
    private static URI resolveUri(String videoUrl) {
        // Anything not starting with http or https resolves against the images directory as a file
        // URI.
        if (videoUrl.startsWith("http://") || videoUrl.startsWith("https://")) {
            return URI.create(videoUrl);
        }
        return Animatedframes.getImagesDirectory().resolve(videoUrl).toUri();
    }
}
