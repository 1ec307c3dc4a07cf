/*
 * Builds the client-side /mediac command tree with Brigadier and runs each subcommand against the
 * local display, the media folder and the client config. register attaches four branches. list
 * scans the folder from Animatedframes.getImagesDirectory. stop closes MediaDisplay and stops
 * MediaVideoDisplay. lang validates and saves a language and forwards it to the server. show opens
 * a file and fills in defaults for any arguments left out. Feedback goes through sendMsg, and the
 * tree is generic in the source type S, so it registers on any dispatcher.
 */
package org.talmevan.animatedframes;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Registra todos los comandos /mediac del lado del cliente.
 * Los comandos permiten reproducir, detener y listar archivos de media,
 * así como configurar el idioma de los mensajes.
 * @see Clientconfig
 */
public class ClientCommands {

    public static <S> void register(CommandDispatcher<S> dispatcher) {
        // A bare /mediac lang prints usage. With a word argument it sets the language, and
        // suggestions come from Clientconfig.VALID_LANGS.
        dispatcher.register(
                LiteralArgumentBuilder.<S>literal("mediac")
                        .then(LiteralArgumentBuilder.<S>literal("list")
                                .executes(getListCommand()))
                        .then(LiteralArgumentBuilder.<S>literal("stop")
                                .executes(getStopCommand()))
                        .then(LiteralArgumentBuilder.<S>literal("lang")
                                .executes(getLangUsageCommand())
                                .then(RequiredArgumentBuilder.<S,String>argument("language", StringArgumentType.word())
                                        .suggests(getLangSuggestionProvider())
                                        .executes(getLangCommand())
                                )
                        )
                        .then(buildShowCommand())
        );
    }

    // ── Comando /mediac show [file] [time] [position] [scale] [volume] ────────

    /**
     * Comando /mediac show [file] [time] [position] [scale] [volume]
     * [file] → requerido
     * [time] → opcional, defecto 0
     * [position] → opcional, defecto "center"
     * [scale] → opcional, defecto 1.0 (rango 0.05-10)
     * [volume] → opcional, defecto 80 (rango 0-100)
     *
     * Ejemplos:
     * /mediac show intro.gif 5
     * /mediac show intro.gif 0
     * /mediac show intro.gif 3 topleft
     * /mediac show intro.gif 0 topleft 0.5
     * /mediac show intro.gif 0 center 1.0 50
     * /mediac show intro.gif 5 fullscreen 75
     */
    private static <S> LiteralArgumentBuilder<S> buildShowCommand() {
        // After file and time the tree splits. Brigadier checks literal children before arguments,
        // so the word fullscreen takes the literal branch instead of becoming a position. For
        // example, /mediac show a.gif 5 fullscreen 75 reads 75 as the volume, not the scale. Any
        // other word is taken as the position, followed by a scale from 0.05 to 10 and a volume
        // from 0 to 100.
        return LiteralArgumentBuilder.<S>literal("show")
                .then(RequiredArgumentBuilder.<S,String>argument("file", StringArgumentType.string())
                        .suggests(getFileSuggestionProvider())
                        .executes(getShowMinimal())
                        .then(RequiredArgumentBuilder.<S,Float>argument("time", FloatArgumentType.floatArg(0f))
                                .executes(getShowWithTime())
                                .then(LiteralArgumentBuilder.<S>literal("fullscreen")
                                        .executes(ctx -> {
                                            String file     = StringArgumentType.getString(ctx, "file");
                                            float time      = FloatArgumentType.getFloat(ctx, "time");
                                            // The literal branch never reads a scale, so it passes
                                            // 1.0 and the default volume of 80.
                                            MediaDisplay.openDisplay(file, time, "fullscreen", 1.0f, 80);
                                            sendMsg(buildPlayingMessage(file, time, "fullscreen", 1.0f, 80));
                                            return 1;
                                        })
                                        .then(RequiredArgumentBuilder.<S,Integer>argument("volume", IntegerArgumentType.integer(0, 100))
                                                .executes(ctx -> {
                                                    String file = StringArgumentType.getString(ctx, "file");
                                                    float time  = FloatArgumentType.getFloat(ctx, "time");
                                                    int volume  = IntegerArgumentType.getInteger(ctx, "volume");
                                                    MediaDisplay.openDisplay(file, time, "fullscreen", 1.0f, volume);
                                                    sendMsg(buildPlayingMessage(file, time, "fullscreen", 1.0f, volume));
                                                    return 1;
                                                })
                                        )
                                )
                                .then(RequiredArgumentBuilder.<S,String>argument("position", StringArgumentType.word())
                                        .suggests(getPositionSuggestionProvider())
                                        .executes(getShowWithPos())
                                        .then(RequiredArgumentBuilder.<S,Float>argument("scale", FloatArgumentType.floatArg(0.05f, 10.0f))
                                                .executes(getShowFull())
                                                .then(RequiredArgumentBuilder.<S,Integer>argument("volume", IntegerArgumentType.integer(0, 100))
                                                        .executes(getShowFullVol())
                                                )
                                        )
                                )
                        )
                );
    }

    private static <S> Command<S> getShowMinimal() {
        return ctx -> {
            String file = StringArgumentType.getString(ctx, "file");
            // With only a file given, time 0 is passed, and the reply is the shorter SHOW_PLAYING
            // message with just the file name instead of buildPlayingMessage.
            MediaDisplay.openDisplay(file, 0f, "center", 1.0f, 80);
            sendMsg(class_2561.method_43470(Clientlang.SHOW_PLAYING.format(file)));
            return 1;
        };
    }

    private static <S> Command<S> getShowWithTime() {
        return ctx -> {
            String file = StringArgumentType.getString(ctx, "file");
            float time  = FloatArgumentType.getFloat(ctx, "time");
            MediaDisplay.openDisplay(file, time, "center", 1.0f, 80);
            sendMsg(buildPlayingMessage(file, time, "center", 1.0f, 80));
            return 1;
        };
    }

    private static <S> Command<S> getShowWithPos() {
        return ctx -> {
            String file     = StringArgumentType.getString(ctx, "file");
            float time      = FloatArgumentType.getFloat(ctx, "time");
            String position = StringArgumentType.getString(ctx, "position");
            // The position is passed on unchecked, so a word that the suggestion provider does not
            // list still reaches MediaDisplay.openDisplay.
            MediaDisplay.openDisplay(file, time, position, 1.0f, 80);
            sendMsg(buildPlayingMessage(file, time, position, 1.0f, 80));
            return 1;
        };
    }

    private static <S> Command<S> getShowFull() {
        return ctx -> {
            String file     = StringArgumentType.getString(ctx, "file");
            float time      = FloatArgumentType.getFloat(ctx, "time");
            String position = StringArgumentType.getString(ctx, "position");
            float scale     = FloatArgumentType.getFloat(ctx, "scale");
            MediaDisplay.openDisplay(file, time, position, scale, 80);
            sendMsg(buildPlayingMessage(file, time, position, scale, 80));
            return 1;
        };
    }

    private static <S> Command<S> getShowFullVol() {
        return ctx -> {
            String file     = StringArgumentType.getString(ctx, "file");
            float time      = FloatArgumentType.getFloat(ctx, "time");
            String position = StringArgumentType.getString(ctx, "position");
            float scale     = FloatArgumentType.getFloat(ctx, "scale");
            int volume      = IntegerArgumentType.getInteger(ctx, "volume");
            MediaDisplay.openDisplay(file, time, position, scale, volume);
            sendMsg(buildPlayingMessage(file, time, position, scale, volume));
            return 1;
        };
    }

    private static class_2561 buildPlayingMessage(String file, float time, String position, float scale, int volume) {
        // The comparison ignores case, so a position typed as "FullScreen" in the position branch
        // also gets the fullscreen message. That message leaves out the position and the scale.
        if ("fullscreen".equalsIgnoreCase(position)) {
            return class_2561.method_43470(Clientlang.SHOW_PLAYING_FULLSCREEN_VOL.format(file, timeStr(time), volume));
        }
        return class_2561.method_43470(Clientlang.SHOW_PLAYING_FULL_VOL.format(file, timeStr(time), position, scaleStr(scale), volume));
    }

    // ── Comando /mediac list ──────────────────────────────────────────────────

    private static <S> Command<S> getListCommand() {
        return ctx -> {
            // getImagesDirectory throws IllegalStateException if the config directory was never
            // set.
            Path folder = Animatedframes.getImagesDirectory();
            // A missing folder and a non-directory at that path both report LIST_NOT_FOUND with
            // the path and return 1.
            if (!Files.exists(folder) || !Files.isDirectory(folder)) {
                sendMsg(class_2561.method_43470(Clientlang.LIST_NOT_FOUND.format(folder.toString())).method_27692(class_124.field_1061));
                return 1;
            }

            List<String> files = new ArrayList<>();
            // Only the direct entries of the folder are read; subfolders are not searched.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                for (Path p : stream) {
                    String name = p.getFileName().toString();
                    if (isValidMediaFile(name)) files.add(name);
                }
            } catch (Exception e) {
                // Any failure during iteration drops the whole listing, including names already
                // gathered, and returns 0.
                Animatedframes.LOGGER.error("Error listing media files", e);
                sendMsg(class_2561.method_43470(Clientlang.LIST_ERROR.get()).method_27692(class_124.field_1061));
                return 0;
            }

            // Sorted in natural String order, so uppercase names come before lowercase ones, for
            // example "B.png" before "a.png".
            Collections.sort(files);

            if (files.isEmpty()) {
                sendMsg(class_2561.method_43470(Clientlang.LIST_EMPTY.get()).method_27692(class_124.field_1054));
                return 1;
            }

            sendMsg(class_2561.method_43470(Clientlang.LIST_HEADER.format(files.size())));

            // Agrupa los nombres en líneas de hasta ~190 caracteres
            StringBuilder sb = new StringBuilder();
            // Each name is wrapped in single quotes. A line is sent before a name that, with its
            // " | " separator, would push it past 190 characters. The two-space indent is not counted.
            for (String f : files) {
                String quoted = "'" + f + "'";
                // Example: with 180 characters already on the line, a 10-character quoted name
                // gives 180 + 3 + 10 = 193 > 190, so the line is sent first. At 170 the total is
                // 183, and the name is appended. A single name longer than 190 still goes out
                // alone on one line, because an empty buffer is never flushed.
                if (sb.length() > 0 && sb.length() + 3 + quoted.length() > 190) {
                    sendMsg(class_2561.method_43470("  " + sb).method_27692(class_124.field_1080));
                    sb = new StringBuilder();
                }
                if (sb.length() > 0) sb.append(" | ");
                sb.append(quoted);
            }
            // Sends the last partial line, which is never empty when files had at least one entry.
            if (sb.length() > 0) sendMsg(class_2561.method_43470("  " + sb).method_27692(class_124.field_1080));

            return 1;
        };
    }

    // ── Comando /mediac stop ──────────────────────────────────────────────────

    private static <S> Command<S> getStopCommand() {
        return ctx -> {
            // State is captured before closing, so the reply reflects whether anything was
            // showing, not the state afterwards.
            boolean hadDisplay = MediaDisplay.getCurrent() != null;
            boolean hadVideo   = MediaVideoDisplay.getCurrent() != null;
            MediaDisplay.closeAll();
            // Reads the current video again after closeAll and stops it only if one is still
            // present.
            if (MediaVideoDisplay.getCurrent() != null) MediaVideoDisplay.getCurrent().stop();

            if (!hadDisplay && !hadVideo) {
                sendMsg(class_2561.method_43470(Clientlang.STOP_NONE.get()).method_27692(class_124.field_1080));
            } else {
                sendMsg(class_2561.method_43470(Clientlang.STOP_STOPPED.get()).method_27692(class_124.field_1054));
            }
            return 1;
        };
    }

    // ── Comando /mediac lang ──────────────────────────────────────────────────

    private static <S> Command<S> getLangUsageCommand() {
        return ctx -> {
            sendMsg(class_2561.method_43470(Clientlang.LANG_USAGE.get()));
            return 1;
        };
    }

    private static <S> Command<S> getLangCommand() {
        return ctx -> {
            // Lowercased before validation, so "EN" is stored and sent as "en".
            String newLang = StringArgumentType.getString(ctx, "language").toLowerCase();

            if (!Clientconfig.isValidLang(newLang)) {
                sendMsg(class_2561.method_43470(Clientlang.LANG_INVALID.get()).method_27692(class_124.field_1061));
                return 0;
            }

            // The local setting is saved before the server is told. sendSetLang does nothing when
            // no platform sender is set, so the local change still stands even when nothing is
            // sent.
            Clientconfig.setLang(newLang);
            AnimatedFramesNetworking.sendSetLang(newLang);
            sendMsg(class_2561.method_43470(Clientlang.LANG_CHANGED.format(newLang)));
            return 1;
        };
    }

    // ── Autocompletado ────────────────────────────────────────────────────────

    private static <S> SuggestionProvider<S> getLangSuggestionProvider() {
        return (ctx, builder) -> {
            // Suggests every entry of Clientconfig.VALID_LANGS without comparing it against what
            // has been typed.
            Clientconfig.VALID_LANGS.forEach(builder::suggest);
            return builder.buildFuture();
        };
    }

    private static <S> SuggestionProvider<S> getFileSuggestionProvider() {
        return (ctx, builder) -> {
            Path folder = Animatedframes.getImagesDirectory();
            if (Files.isDirectory(folder)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
                    for (Path p : stream) {
                        String name = p.getFileName().toString();
                        // Names containing spaces are wrapped in double quotes, because the file
                        // argument uses StringArgumentType.string(), which reads an unquoted value
                        // only up to a space.
                        if (isValidMediaFile(name))
                            builder.suggest(name.contains(" ") ? "\"" + name + "\"" : name);
                    }
                } catch (Exception e) {
                    // The error is logged, and any suggestions added before the failure are still
                    // returned.
                    Animatedframes.LOGGER.error("File suggestion error", e);
                }
            }
            return builder.buildFuture();
        };
    }

    private static <S> SuggestionProvider<S> getPositionSuggestionProvider() {
        return (ctx, builder) -> {
            // fullscreen is not listed here, because after time it is matched as its own literal.
            for (String pos : List.of(
                    "center", "topleft", "topright", "bottomleft", "bottomright",
                    "topcenter", "bottomcenter", "leftcenter", "rightcenter")) {
                builder.suggest(pos);
            }
            return builder.buildFuture();
        };
    }

    // ── Utils ─────────────────────────────────────────────────────────────────

    private static String timeStr(float time) {
        // Example: 0 gives SHOW_TIME_INFINITE, 2.5 gives "2.5s" and 10 gives "10.0s".
        // String.format uses the default locale, so the decimal separator can differ.
        return time == 0 ? Clientlang.SHOW_TIME_INFINITE.get() : String.format("%.1fs", time);
    }

    private static String scaleStr(float scale) {
        // Always two decimals, so 0.5 shows as "0.50".
        return String.format("%.2f", scale);
    }

    private static boolean isValidMediaFile(String name) {
        // The name is lowercased first, so "Intro.GIF" matches. The extension must end the name,
        // so "clip.mp4.txt" does not.
        return name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|mp4)$");
    }

    private static void sendMsg(class_2561 component) {
        // Nothing is queued when field_1724 is null: the message is lost, and the command still
        // returns its result code.
        if (class_310.method_1551().field_1724 != null)
            class_310.method_1551().field_1724.method_7353(component, false);
    }
}
