/*
 * Holds the global settings and runs start-up for each side. Platform code injects the config
 * directory and the version through setters. setConfigDir must be called before clientInit or
 * serverInit, because both resolve the media folder through getImagesDirectory, which throws while
 * configDir is unset. The client path loads the client config, creates the media folder,
 * initialises MediaCache and PluginChannelHandler, then prints a start banner; the server path
 * only creates the folder and prints the banner. Both register a JVM shutdown hook that prints a
 * shutdown banner and calls ThreadsUtils.shutdown.
 */
package org.talmevan.animatedframes;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Animatedframes {

    public static final String MOD_ID = "animatedframes";
    public static final Logger LOGGER = LoggerFactory.getLogger("animatedframes");

    /**
     * Shown in both banners after a "v", so until setVersion is called it prints as "v?".
     */
    private static String version = "?";

    public static void setVersion(String v) {
        version = v;
    }

    // ── Directorio de configuración inyectado por cada plataforma ─────────────
    private static Path configDir;

    public static void setConfigDir(Path dir) {
        configDir = dir;
    }

    // ── Idioma de la consola ──────────────────────────────────────────────────
    private static String lang = "en";

    public static String getLang() {
        return lang;
    }

    public static void setLang(String l) {
        // Stored lowercased, so "ES" and "es" give the same value. A null argument throws
        // NullPointerException.
        lang = l.toLowerCase();
    }

    // ── Códigos ANSI/ASCII ────────────────────────────────────────────────────
    private static final String RESET = "\u001B[0m";
    /**
     * ANSI escape sequences. Colored banner lines end with RESET so the color does not carry into
     * later log output.
     */
    private static final String PINK = "\u001B[35m";
    private static final String GRAY = "\u001B[37m";
    private static final String GREEN = "\u001B[32m";
    private static final String RED = "\u001B[31m";
    private static final String GOLD = "\u001B[33m";
    private static final String WHITE = "\u001B[97m";
    private static final String DGRAY = "\u001B[90m";

    // ── Init ──────────────────────────────────────────────────────────────────

    public static void init() {
        // Only forces AnimatedFramesNetworking to load, which creates its channel identifiers and
        // state.
        AnimatedFramesNetworking.init();
    }

    public static void clientInit() {
        Clientconfig.init(configDir);

        try {
            // If the folder cannot be created, the failure is logged and start-up goes on, so
            // MediaCache.init still gets the path even when it does not exist.
            Files.createDirectories(getImagesDirectory());
        } catch (IOException e) {
            LOGGER.error("[AnimatedFrames] No se pudo crear la carpeta de media", e);
        }

        // Inicializar el cache de media y el handler del canal de plugins
        MediaCache.init(getImagesDirectory());
        PluginChannelHandler.init();

        printStartBanner("CLIENT");

        // Each call adds a new hook, so calling clientInit twice would print the banner and run
        // ThreadsUtils.shutdown twice at exit.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            printShutdownBanner("CLIENT");
            ThreadsUtils.shutdown();
        }, "AnimatedFrames-Shutdown"));
    }

    public static void serverInit() {
        try {
            Files.createDirectories(getImagesDirectory());
            LOGGER.info("[AnimatedFrames] Server media folder: {}",
                    getImagesDirectory().toAbsolutePath());
        } catch (IOException e) {
            LOGGER.error("[AnimatedFrames] Could not create the server media folder", e);
        }
        printStartBanner("SERVER");

        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            printShutdownBanner("SERVER");
            ThreadsUtils.shutdown();
        }, "AnimatedFrames-Shutdown"));
    }

    public static Path getImagesDirectory() {
        // Fails at once with IllegalStateException instead of resolving against a null path.
        if (configDir == null)
            throw new IllegalStateException(
                    "[AnimatedFrames] configDir no fue inicializado. " +
                            "Llama a Animatedframes.setConfigDir() antes de clientInit() o serverInit().");
        // With configDir "config" this gives "config/animatedframes/media". Both init paths and
        // the client commands use this same folder.
        return configDir.resolve(MOD_ID).resolve("media");
    }

    // ── Banner de inicio ──────────────────────────────────────────────────────
    private static void printStartBanner(String side) {
        LOGGER.info(PINK + "     _____  " + RESET);
        LOGGER.info(PINK + "    / ____| " + RESET);
        LOGGER.info(PINK + "   | (___   " + RESET);
        LOGGER.info(PINK + "    \\___ \\  " + RESET);
        LOGGER.info(PINK + "    ____) | " + RESET);
        LOGGER.info(PINK + "   |_____/  " + RESET);
        LOGGER.info("");
        LOGGER.info(GRAY + " AnimatedFrames " + GREEN + "[Enabled ✓]" + RESET);
        LOGGER.info("");
        // Only the server banner has the Connected line; the client banner skips it.
        if ("SERVER".equals(side)) {
            LOGGER.info(WHITE + " Connected: " + GOLD + "Mod" + RESET);
            LOGGER.info("");
        }
        LOGGER.info(WHITE + " For: " + GOLD + "Public" + RESET);
        LOGGER.info(DGRAY + "      v" + version + RESET);
        LOGGER.info("");
        LOGGER.info(WHITE + " by " + PINK + "x.com/ExampleDev" + RESET);
        LOGGER.info("");
    }

    // ── Banner de apagado ─────────────────────────────────────────────────────
    private static void printShutdownBanner(String side) {
        LOGGER.info(PINK + "     _____  " + RESET);
        LOGGER.info(PINK + "    / ____| " + RESET);
        LOGGER.info(PINK + "   | (___   " + RESET);
        LOGGER.info(PINK + "    \\___ \\  " + RESET);
        LOGGER.info(PINK + "    ____) | " + RESET);
        LOGGER.info(PINK + "   |_____/  " + RESET);
        LOGGER.info("");
        LOGGER.info(GRAY + " AnimatedFrames " + RED + "[Disabled ✗]" + RESET);
        LOGGER.info("");
        // Same layout as the start banner, with the status and the server's Connected line
        // switched to the offline wording.
        if ("SERVER".equals(side)) {
            LOGGER.info(WHITE + " Connected: " + RED + "Offline" + RESET);
            LOGGER.info("");
        }
        LOGGER.info(WHITE + " For: " + GOLD + "Public" + RESET);
        LOGGER.info(DGRAY + "      v" + version + RESET);
        LOGGER.info("");
        LOGGER.info(WHITE + " by " + PINK + "x.com/ExampleDev" + RESET);
        LOGGER.info("");
    }
}
