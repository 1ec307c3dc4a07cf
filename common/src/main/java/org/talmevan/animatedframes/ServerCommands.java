/*
 * Registers the /medias command tree for sources that pass the requires check: show and showlocal
 * push a media file to selected players, stop closes it, list prints the server media folder and
 * help prints usage. show and showlocal share one argument tree, and sendToTargets tells them
 * apart by scanning the parsed nodes for the showlocal literal, then sends either through
 * ServerMediaTransfer or as a direct open request. Each branch fills omitted arguments with
 * defaults (time 0, position center, scale 1.0, volume 80), localises its text through langFor and
 * reports exceptions through sendError.
 */
package org.talmevan.animatedframes;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2300;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public class ServerCommands {
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(
                class_2170.method_9247("medias")
                        .requires(source -> source.method_9259(2) || source.method_9228() == null)
                        .then(buildShowCommand())
                        .then(buildShowLocalCommand())
                        .then(buildStopCommand())
                        .then(buildListCommand())
                        .then(buildHelpCommand())
        );
    }

    // Helper: resolve language from the executing player, falling back to English
    private static String langFor(CommandContext<class_2168> context) {
        // Any exception, including the one raised for a source that is not a player, yields en.
        try {
            class_3222 player = context.getSource().method_9207();
            return AnimatedFramesNetworking.getLangForPlayer(player);
        } catch (Exception e) {
            // Not a player (or lookup failed)
            return "en";
        }
    }

    /**
     * Only this literal differs from showlocal; sendToTargets inspects it to choose the sending
     * path.
     */
    private static LiteralArgumentBuilder<class_2168> buildShowCommand() {
        return class_2170.method_9247("show")
                .then(buildShowTargets());
    }

    /**
     * The file named here is not suggested from the server folder; getFileSuggestionProvider
     * returns nothing under this literal.
     */
    private static LiteralArgumentBuilder<class_2168> buildShowLocalCommand() {
        return class_2170.method_9247("showlocal")
                .then(buildShowTargets());
    }

    private static RequiredArgumentBuilder<class_2168, class_2300> buildShowTargets() {
        return class_2170.method_9244("players", class_2186.method_9308())
                .then(class_2170.method_9244("file", StringArgumentType.string())
                        .suggests(getFileSuggestionProvider())
                        .executes(showMinimal())
                        .then(class_2170.method_9244("time", FloatArgumentType.floatArg(0))
                                .executes(showWithTime())
                                .then(class_2170.method_9247("fullscreen")
                                        .executes(context -> {
                                            // Fullscreen always uses scale 1.0; this variant also
                                            // fixes volume at 80.
                                            String lang = langFor(context);
                                            Collection<class_3222> targets =
                                                    class_2186.method_9312(context, "players");
                                            String file = StringArgumentType.getString(context, "file");
                                            float time = FloatArgumentType.getFloat(context, "time");

                                            int count = sendToTargets(context, targets, lang,
                                                    file, time, "fullscreen", 1.0f, 80);

                                            // Success is reported only when at least one target
                                            // had the mod; the others were already reported one by
                                            // one inside sendToTargets.
                                            if (count > 0) {
                                                context.getSource().method_9226(() ->
                                                        class_2561.method_43470(buildSuccessMessage(lang, file, time,
                                                                "fullscreen", 1.0f, 80, count)), true);
                                            }
                                            // Returns 1 even when no player received anything.
                                            return 1;
                                        })
                                        .then(class_2170.method_9244("volume", IntegerArgumentType.integer(0, 100))
                                                .executes(context -> {
                                                    String lang = langFor(context);
                                                    Collection<class_3222> targets =
                                                            class_2186.method_9312(context, "players");
                                                    String file = StringArgumentType.getString(context, "file");
                                                    float time = FloatArgumentType.getFloat(context, "time");
                                                    int volume = IntegerArgumentType.getInteger(context, "volume");

                                                    // Same as the fullscreen branch above, but with the
                                                    // volume the user typed.
                                                    int count = sendToTargets(context, targets, lang,
                                                            file, time, "fullscreen", 1.0f, volume);

                                                    if (count > 0) {
                                                        context.getSource().method_9226(() ->
                                                                class_2561.method_43470(buildSuccessMessage(lang, file, time,
                                                                        "fullscreen", 1.0f, volume, count)), true);
                                                    }
                                                    return 1;
                                                })))
                                .then(class_2170.method_9244("position", StringArgumentType.word())
                                        .suggests(getPositionSuggestionProvider())
                                        .executes(showWithPos())
                                        .then(class_2170.method_9244("scale", FloatArgumentType.floatArg(0.05f, 10.0f))
                                                .executes(showFull())
                                                .then(class_2170.method_9244("volume", IntegerArgumentType.integer(0, 100))
                                                        .executes(showFullVol()))))));
    }

    /**
     * With only a file given: time 0 (shown as infinite), center, scale 1.0, volume 80.
     */
    private static Command<class_2168> showMinimal() {
        return context -> {
            try {
                String lang = langFor(context);
                Collection<class_3222> targets = class_2186.method_9312(context, "players");
                String file = StringArgumentType.getString(context, "file");

                int count = sendToTargets(context, targets, lang, file, 0f, "center", 1.0f, 80);

                if (count > 0) {
                    context.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, file, 0f, "center", 1.0f, 80, count)), true);
                }
            } catch (Exception e) {
                // sendError returns 0, which becomes the command result instead of 1.
                return sendError(context, e);
            }
            return 1;
        };
    }

    /**
     * Adds the typed time; position, scale and volume stay at their defaults.
     */
    private static Command<class_2168> showWithTime() {
        return context -> {
            try {
                String lang = langFor(context);
                Collection<class_3222> targets = class_2186.method_9312(context, "players");
                String file = StringArgumentType.getString(context, "file");
                float time = FloatArgumentType.getFloat(context, "time");

                int count = sendToTargets(context, targets, lang, file, time, "center", 1.0f, 80);

                if (count > 0) {
                    context.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, file, time, "center", 1.0f, 80, count)), true);
                }
            } catch (Exception e) {
                return sendError(context, e);
            }
            return 1;
        };
    }

    /**
     * Adds the typed position word, which may be any word, not only the suggested ones.
     */
    private static Command<class_2168> showWithPos() {
        return context -> {
            try {
                String lang = langFor(context);
                Collection<class_3222> targets = class_2186.method_9312(context, "players");
                String file = StringArgumentType.getString(context, "file");
                float time = FloatArgumentType.getFloat(context, "time");
                String position = StringArgumentType.getString(context, "position");

                int count = sendToTargets(context, targets, lang, file, time, position, 1.0f, 80);

                if (count > 0) {
                    context.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, file, time, position, 1.0f, 80, count)), true);
                }
            } catch (Exception e) {
                return sendError(context, e);
            }
            return 1;
        };
    }

    /**
     * Adds the typed scale; volume still defaults to 80.
     */
    private static Command<class_2168> showFull() {
        return context -> {
            try {
                String lang = langFor(context);
                Collection<class_3222> targets = class_2186.method_9312(context, "players");
                String file = StringArgumentType.getString(context, "file");
                float time = FloatArgumentType.getFloat(context, "time");
                String position = StringArgumentType.getString(context, "position");
                float scale = FloatArgumentType.getFloat(context, "scale");

                int count = sendToTargets(context, targets, lang, file, time, position, scale, 80);

                if (count > 0) {
                    context.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, file, time, position, scale, 80, count)), true);
                }
            } catch (Exception e) {
                return sendError(context, e);
            }
            return 1;
        };
    }

    /**
     * Every argument is typed by the user; nothing is defaulted.
     */
    private static Command<class_2168> showFullVol() {
        return context -> {
            try {
                String lang = langFor(context);
                Collection<class_3222> targets = class_2186.method_9312(context, "players");
                String file = StringArgumentType.getString(context, "file");
                float time = FloatArgumentType.getFloat(context, "time");
                String position = StringArgumentType.getString(context, "position");
                float scale = FloatArgumentType.getFloat(context, "scale");
                int volume = IntegerArgumentType.getInteger(context, "volume");

                int count = sendToTargets(context, targets, lang, file, time, position, scale, volume);

                if (count > 0) {
                    context.getSource().method_9226(() ->
                            class_2561.method_43470(buildSuccessMessage(lang, file, time, position, scale, volume, count)), true);
                }
            } catch (Exception e) {
                return sendError(context, e);
            }
            return 1;
        };
    }

    /**
     * Send the media to all targets. Checks doesPlayerHaveModClient first.
     * Players WITH mod: receive via AnimatedFramesNetworking (showlocal) / ServerMediaTransfer (show).
     * Players WITHOUT mod: do NOT receive anything. Sends an error message to the source.
     */
    private static int sendToTargets(CommandContext<class_2168> context,
                                     Collection<class_3222> targets,
                                     String lang, String file,
                                     float time, String position, float scale, int volume) {
        // Counts only players with the mod client. Each player without it gets a warning log and
        // an error line to the source naming that player, so three targets of which one lacks the
        // mod return 2.
        int count = 0;
        for (class_3222 target : targets) {
            if (!AnimatedFramesNetworking.doesPlayerHaveModClient(target)) {
                Animatedframes.LOGGER.warn(
                        "[ServerCommands] {} no tiene el mod cliente registrado (o aún no completó el handshake); no se le envía '{}'",
                        target.method_5477().getString(), file);
                context.getSource().method_9213(class_2561.method_43470(
                        Clientlang.SERVER_SHOW_NO_MOD.get(lang, target.method_5477().getString())));
                continue;
            }

            // Use showlocal vs show depending on the command invoked
            boolean local = context.getNodes().stream()
                    .anyMatch(node -> "showlocal".equals(node.getNode().getName()));

            if (local) {
                // showlocal sends only the parameters, and the client looks up the file itself;
                // show goes through ServerMediaTransfer.
                AnimatedFramesNetworking.sendOpenDisplay(target, file, time, position, scale, volume);
            } else {
                ServerMediaTransfer.send(target, file, time, position, scale, volume);
            }
            count++;
        }
        return count;
    }

    // Fullscreen messages omit position and scale
    private static String buildSuccessMessage(String lang, String file, float time,
                                               String position, float scale, int volume, int playerCount) {
        // The count is always written in English, e.g. 3 becomes '3 player(s)'.
        String players = playerCount + " player(s)";
        String timeStr = serverTimeStr(time, lang);
        // Compared ignoring case, so FULLSCREEN typed as a position word also takes the fullscreen
        // message.
        if ("fullscreen".equalsIgnoreCase(position)) {
            return Clientlang.SERVER_SHOW_SUCCESS_FULLSCREEN_VOL.get(lang, file, timeStr, volume, players);
        } else {
            // Scale is formatted to two decimals using the default locale, e.g. 1.0 becomes 1.00.
            return Clientlang.SERVER_SHOW_SUCCESS_VOL.get(lang, file, timeStr, position,
                    String.format("%.2f", scale), volume, players);
        }
    }

    private static LiteralArgumentBuilder<class_2168> buildStopCommand() {
        return class_2170.method_9247("stop")
                .then(class_2170.method_9244("players", class_2186.method_9308())
                        .executes(context -> {
                            try {
                                String lang = langFor(context);
                                Collection<class_3222> targets =
                                        class_2186.method_9312(context, "players");
                                int count = 0;
                                for (class_3222 target : targets) {
                                    // Unlike show, players without the mod are skipped without any
                                    // message to the source.
                                    if (!AnimatedFramesNetworking.doesPlayerHaveModClient(target)) {
                                        continue;
                                    }
                                    AnimatedFramesNetworking.sendCloseDisplay(target);
                                    count++;
                                }
                                // Copied into a local that is never reassigned because count
                                // changes in the loop and the feedback lambda has to capture it;
                                // the success line is sent even when it is 0.
                                int sent = count;
                                context.getSource().method_9226(() ->
                                        class_2561.method_43470(Clientlang.SERVER_STOP_SUCCESS.get(lang, sent + " player(s)")),
                                        true);
                            } catch (Exception e) {
                                return sendError(context, e);
                            }
                            return 1;
                        }));
    }

    private static LiteralArgumentBuilder<class_2168> buildListCommand() {
        return class_2170.method_9247("list")
                .executes(context -> {
                    try {
                        Path dir = Animatedframes.getImagesDirectory();
                        // Creating the folder first lets a fresh server report no files instead of
                        // failing on a missing path.
                        Files.createDirectories(dir);
                        List<String> files = new ArrayList<>();
                        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                            for (Path entry : stream) {
                                // Only regular files whose lower-cased name ends in png, jpg,
                                // jpeg, gif, mp4 or webm are listed; the file suggestions leave
                                // out webm.
                                if (Files.isRegularFile(entry)) {
                                    String lower = entry.getFileName().toString().toLowerCase();
                                    if (lower.matches(".*\\.(png|jpg|jpeg|gif|mp4|webm)$")) {
                                        files.add(entry.getFileName().toString());
                                    }
                                }
                            }
                        }
                        // Sorted ignoring case, so B.png follows a.gif.
                        files.sort(String.CASE_INSENSITIVE_ORDER);

                        String lang = langFor(context);
                        // Spanish or English is chosen here; the empty case prints the folder's
                        // absolute path, otherwise the count and then one name per line.
                        String msg = files.isEmpty()
                                ? ("es".equals(lang) ? "§eNo hay archivos en §f" : "§eNo files found in §f")
                                + dir.toAbsolutePath()
                                : ("es".equals(lang) ? "§aArchivos del servidor (§f" : "§aServer files (§f")
                                + files.size() + "§a):\n§f- " + String.join("\n- ", files);

                        context.getSource().method_9226(() -> class_2561.method_43470(msg), false);
                    } catch (Exception e) {
                        return sendError(context, e);
                    }
                    return 1;
                });
    }

    private static LiteralArgumentBuilder<class_2168> buildHelpCommand() {
        return class_2170.method_9247("help")
                .executes(context -> {
                    // Most lines come from Clientlang; the list entry is built here in either
                    // language.
                    String lang = langFor(context);
                    String msg =
                            Clientlang.HELP_SERVER_HEADER.get(lang) + "\n" +
                            Clientlang.SERVER_SHOW_CMD.get(lang) + "\n" +
                            Clientlang.SERVER_SHOW_DESC.get(lang) + "\n" +
                            Clientlang.SERVER_STOP_CMD.get(lang) + "\n" +
                            Clientlang.SERVER_STOP_DESC.get(lang) + "\n" +
                            ("es".equals(lang)
                                    ? "§f/medias list\n§7  Lista los archivos disponibles en la carpeta media del servidor"
                                    : "§f/medias list\n§7  Lists files available in the server media folder") + "\n" +
                            Clientlang.SERVER_POSITIONS.get(lang);
                    context.getSource().method_9226(() -> class_2561.method_43470(msg), false);
                    return 1;
                });
    }

    private static SuggestionProvider<class_2168> getFileSuggestionProvider() {
        return (context, builder) -> {
            // showlocal does not suggest server files (file is on client)
            boolean local = context.getNodes().stream()
                    .anyMatch(node -> "showlocal".equalsIgnoreCase(node.getNode().getName()));
            if (local) return builder.buildFuture();

            Path dir = Animatedframes.getImagesDirectory();
            // A missing folder yields no suggestions rather than an error; a read error is logged,
            // and the suggestions gathered so far are still returned.
            if (Files.isDirectory(dir)) {
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
                    for (Path path : stream) {
                        String name = path.getFileName().toString();
                        if (name.toLowerCase().matches(".*\\.(png|jpg|jpeg|gif|mp4)$")) {
                            // Names with spaces are quoted because the file argument is a quotable
                            // Brigadier string, e.g. my clip.mp4 becomes "my clip.mp4".
                            builder.suggest(name.contains(" ") ? "\"" + name + "\"" : name);
                        }
                    }
                } catch (Exception e) {
                    Animatedframes.LOGGER.error("File suggestion error", e);
                }
            }
            return builder.buildFuture();
        };
    }

    private static SuggestionProvider<class_2168> getPositionSuggestionProvider() {
        // Nine fixed positions are offered; the position argument is a free word, so other values
        // still parse.
        return (context, builder) -> {
            for (String p : List.of("center", "topleft", "topright",
                                     "bottomleft", "bottomright",
                                     "topcenter", "bottomcenter",
                                     "leftcenter", "rightcenter")) {
                builder.suggest(p);
            }
            return builder.buildFuture();
        };
    }

    /**
     * Logs the full exception, sends the source a localised error carrying the exception message,
     * and returns 0 as the command result.
     */
    private static int sendError(CommandContext<class_2168> context, Exception e) {
        Animatedframes.LOGGER.error("[ServerCommands] Error", e);
        String lang = langFor(context);
        context.getSource().method_9213(
                class_2561.method_43470(Clientlang.SERVER_ERROR.get(lang, e.getMessage()))
                        .method_27692(class_124.field_1061));
        return 0;
    }

    private static String serverTimeStr(float time, String lang) {
        // Exactly 0 shows the localised infinite text; any other value is printed as a Java float
        // with an s, e.g. 10 becomes 10.0s.
        return (time == 0) ? Clientlang.SERVER_SHOW_TIME_INFINITE.get(lang) : time + "s";
    }
}
