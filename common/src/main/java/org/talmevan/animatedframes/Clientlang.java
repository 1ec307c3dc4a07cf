/*
 * Holds each user-facing message as a pair of English and Spanish texts and picks one when it is
 * looked up. get() and format() choose by whatever Animatedframes.getLang() returns at that
 * moment, while the overloads that take a language string choose by that argument instead. Both
 * paths go through resolve, where only "es" in any letter case selects Spanish and every other
 * value, null included, falls back to English. Texts with %s or %d placeholders must be filled
 * through format or the two-argument get, since the plain getters return the placeholders
 * unchanged.
 */
package org.talmevan.animatedframes;

public enum Clientlang {

    LANG_USAGE(
            "§cUsage: /mediac lang <en|es>",
            "§cUso: /mediac lang <en|es>"
    ),
    LANG_INVALID(
            "§cInvalid language. Available: en, es",
            "§cIdioma invalido. Disponibles: en, es"
    ),
    /**
     * The %s takes the new language name; for example LANG_CHANGED.get("es", "es") gives "§aIdioma
     * cambiado a: es".
     */
    LANG_CHANGED(
            "§aLanguage changed to: %s",
            "§aIdioma cambiado a: %s"
    ),

    SHOW_PLAYING(
            "Playing '%s' (infinite, center, scale 1.0)",
            "Reproduciendo '%s' (infinito, center, escala 1.0)"
    ),
    /**
     * All four slots are %s (file name, time text, position, scale), so the scale can be passed as
     * a number or as text, because %s accepts any value.
     */
    SHOW_PLAYING_FULL(
            "Playing '%s' (%s, %s, scale %s)",
            "Reproduciendo '%s' (%s, %s, escala %s)"
    ),
    /**
     * Takes five arguments in order: file name, time text, position, scale text and volume.
     */
    SHOW_PLAYING_FULL_VOL(
            "Playing '%s' (%s, %s, scale %s, volume %d)",
            "Reproduciendo '%s' (%s, %s, escala %s, volumen %d)"
    ),
    /**
     * Takes three arguments in order: file name, time text and volume.
     */
    SHOW_PLAYING_FULLSCREEN_VOL(
            "Playing '%s' (%s, fullscreen, volume %d)",
            "Reproduciendo '%s' (%s, pantalla completa, volumen %d)"
    ),
    SHOW_TIME_INFINITE(
            "infinite",
            "infinito"
    ),

    /**
     * Takes the file name and the media folder.
     */
    FILE_NOT_FOUND(
            "File not found: '%s' (folder: %s)",
            "Archivo no encontrado: '%s' (carpeta: %s)"
    ),
    FILE_LOAD_ERROR(
            "Failed to load '%s'",
            "Error al cargar '%s'"
    ),

    PLUGIN_CONNECTED(
            "§aConnected to the server plugin",
            "§aConectado al plugin del servidor"
    ),
    /**
     * Takes the latency in milliseconds.
     */
    PLUGIN_RESPONDED(
            "§aServer plugin responded (%d ms)",
            "§aEl plugin del servidor respondio (%d ms)"
    ),
    PLUGIN_PLAYBACK_STOPPED(
            "Playback stopped by the server plugin",
            "Reproduccion detenida por el plugin del servidor"
    ),

    STOP_STOPPED(
            "Playback stopped",
            "Reproduccion detenida"
    ),
    STOP_NONE(
            "No active playback",
            "No hay reproduccion activa"
    ),

    LIST_NOT_FOUND(
            "Media folder not found: %s",
            "Carpeta de media no encontrada: %s"
    ),
    LIST_ERROR(
            "Failed to list media files",
            "Error al listar archivos de media"
    ),
    LIST_EMPTY(
            "No media files found",
            "No se encontraron archivos de media"
    ),
    /**
     * The %d needs an integral value such as an int count, and passing a String makes
     * String.format throw IllegalFormatConversionException.
     */
    LIST_HEADER(
            "Available media files (%d):",
            "Archivos de media disponibles (%d):"
    ),

    /**
     * The header spans three chat lines through the embedded \n characters. The § codes pass
     * through String.format unchanged because only % is special there.
     */
    HELP_CLIENT_HEADER(
            "§8§m────────────────────────\n§bAnimatedFrames — Client Commands\n§8§m────────────────────────",
            "§8§m────────────────────────\n§bAnimatedFrames — Comandos de Cliente\n§8§m────────────────────────"
    ),
    HELP_SHOW_CMD(
            "§f/mediac show < file> [time] [position] [scale]",
            "§f/mediac show <archivo> [tiempo] [posicion] [escala]"
    ),
    HELP_SHOW_DESC(
            "§7  Play a media file on screen",
            "§7  Reproduce un archivo de media en pantalla"
    ),
    HELP_LIST_CMD(
            "§f/mediac list",
            "§f/mediac list"
    ),
    HELP_LIST_DESC(
            "§7  List available media files",
            "§7  Lista los archivos de media disponibles"
    ),
    HELP_STOP_CMD(
            "§f/mediac stop",
            "§f/mediac stop"
    ),
    HELP_STOP_DESC(
            "§7  Stop current playback",
            "§7  Detiene la reproduccion actual"
    ),
    HELP_LANG_CMD(
            "§f/mediac lang <en|es>",
            "§f/mediac lang <en|es>"
    ),
    HELP_LANG_DESC(
            "§7  Change language (applies to all commands)",
            "§7  Cambia el idioma (aplica a todos los comandos)"
    ),
    HELP_HELP_CMD(
            "§f/mediac help",
            "§f/mediac help"
    ),
    HELP_HELP_DESC(
            "§7  Show this help",
            "§7  Muestra esta ayuda"
    ),
    HELP_MEDIA_FOLDER(
            "§8Media folder:",
            "§8Carpeta de media:"
    ),
    HELP_POSITIONS(
            "§8Positions:",
            "§8Posiciones:"
    ),
    /**
     * Both languages share the same keyword list, so the English and Spanish texts are identical
     * apart from the header line.
     */
    HELP_POSITIONS_LIST(
            "§7center, topleft, topright, bottomleft,\n§7bottomright, topcenter, bottomcenter,\n§7leftcenter, rightcenter",
            "§7center, topleft, topright, bottomleft,\n§7bottomright, topcenter, bottomcenter,\n§7leftcenter, rightcenter"
    ),
    HELP_SERVER_NOTE(
            "§8For server commands (check/status): use §b/medias §8if you are OP.",
            "§8Para comandos de servidor (check/status): usa §b/medias §8si eres OP."
    ),

    HELP_SERVER_HEADER(
            "§8§m────────────────────────\n§bAnimatedFrames — Server Commands\n§8§m────────────────────────",
            "§8§m────────────────────────\n§bAnimatedFrames — Comandos de Servidor\n§8§m────────────────────────"
    ),
    SERVER_CHECK_CMD(
            "§f/medias check [player]",
            "§f/medias check [jugador]"
    ),
    SERVER_CHECK_DESC(
            "§7  Check if a player has the mod installed",
            "§7  Verifica si un jugador tiene el mod instalado"
    ),
    SERVER_STATUS_CMD(
            "§f/medias status",
            "§f/medias status"
    ),
    SERVER_STATUS_DESC(
            "§7  Show how many players have the mod",
            "§7  Muestra cuantos jugadores tienen el mod"
    ),
    SERVER_DEBUG_CMD(
            "§f/medias debug",
            "§f/medias debug"
    ),
    SERVER_DEBUG_DESC(
            "§7  Detailed debug information",
            "§7  Informacion detallada de debug"
    ),
    SERVER_SHOW_CMD(
            "§f/medias show <player> < file> [time] [position] [scale]",
            "§f/medias show <jugador> <archivo> [tiempo] [posicion] [escala]"
    ),
    SERVER_SHOW_DESC(
            "§7  Play media on a player's screen",
            "§7  Reproduce media en la pantalla del jugador"
    ),
    SERVER_STOP_CMD(
            "§f/medias stop <player>",
            "§f/medias stop <jugador>"
    ),
    SERVER_STOP_DESC(
            "§7  Stop a player's playback",
            "§7  Detiene la reproduccion del jugador"
    ),
    SERVER_POSITIONS(
            "§8Positions: center, topleft, topright, bottomleft,\n§8bottomright, topcenter, bottomcenter, leftcenter, rightcenter",
            "§8Posiciones: center, topleft, topright, bottomleft,\n§8bottomright, topcenter, bottomcenter, leftcenter, rightcenter"
    ),

    SERVER_STATUS_HEADER(
            "§8§m────────────────────────\n§bAnimatedFrames — Server Status",
            "§8§m────────────────────────\n§bAnimatedFrames — Estado del Servidor"
    ),
    /**
     * For example, format(5) with English active gives "§fPlayers online: §e5".
     */
    SERVER_STATUS_ONLINE(
            "§fPlayers online: §e%d",
            "§fJugadores online: §e%d"
    ),
    SERVER_STATUS_WITH_MOD(
            "§fWith mod: §a%d",
            "§fCon mod: §a%d"
    ),
    SERVER_STATUS_WITHOUT_MOD(
            "§fWithout mod: §7%d",
            "§fSin mod: §7%d"
    ),
    SERVER_STATUS_HINT(
            "§8Use §b/medias check <player> §8to verify a specific player",
            "§8Usa §b/medias check <jugador> §8para verificar un jugador especifico"
    ),

    SERVER_DEBUG_HEADER(
            "§8§m────────────────────────\n§bAnimatedFrames — Debug Info",
            "§8§m────────────────────────\n§bAnimatedFrames — Debug Info"
    ),
    SERVER_DEBUG_REGISTERED(
            "§fRegistered mod clients: §e%d",
            "§fClientes registrados con mod: §e%d"
    ),
    SERVER_DEBUG_PLAYERS(
            "§fPlayers online:",
            "§fJugadores online:"
    ),

    SERVER_CHECK_HAS_MOD(
            "§a✓ §e%s §fhas the client mod installed",
            "§a✓ §e%s §ftiene el mod cliente instalado"
    ),
    SERVER_CHECK_NO_MOD(
            "§c✗ §e%s §fdoes NOT have the client mod",
            "§c✗ §e%s §fNO tiene el mod cliente"
    ),

    SERVER_SHOW_NO_MOD(
            "§c✗ %s does not have the client mod",
            "§c✗ %s no tiene el mod cliente"
    ),
    SERVER_SHOW_SUCCESS(
            "§a✓ Playing '%s' (%s) on %s",
            "§a✓ Reproduciendo '%s' (%s) en %s"
    ),
    /**
     * Arguments are file name, time text, position, scale text, volume and player count text.
     */
    SERVER_SHOW_SUCCESS_VOL(
            "§a✓ Playing '%s' (%s, %s, scale %s, volume %d) on %s",
            "§a✓ Reproduciendo '%s' (%s, %s, escala %s, volumen %d) en %s"
    ),
    /**
     * Arguments are file name, time text, volume and player count text.
     */
    SERVER_SHOW_SUCCESS_FULLSCREEN_VOL(
            "§a✓ Playing '%s' (%s, fullscreen, volume %d) on %s",
            "§a✓ Reproduciendo '%s' (%s, pantalla completa, volumen %d) en %s"
    ),
    SERVER_STOP_SUCCESS(
            "§a✓ Playback stopped on %s",
            "§a✓ Reproduccion detenida en %s"
    ),
    SERVER_SHOW_TIME_INFINITE("infinite", "infinito"),

    SERVER_ERROR(
            "§cError: %s",
            "§cError: %s"
    );

    /**
     * English text, returned for any language value other than es.
     */
    private final String en;
    /**
     * Spanish text, returned only when resolve sees es in any letter case.
     */
    private final String es;

    /**
     * Enum constructors run once per constant when the class initializes. The first argument
     * becomes en and the second es, so every constant must list English first and Spanish second,
     * or resolve would hand out the wrong language.
     */
    Clientlang(String en, String es) {
        this.en = en;
        this.es = es;
    }

    /**
     * Reads the language again on every call rather than storing it, so the result follows the
     * current value of Animatedframes.getLang(). The returned text keeps any placeholders
     * unformatted.
     */
    public String get() {
        return this.resolve(Animatedframes.getLang());
    }

    /**
     * Formats the active language's template with the given args, which must match the
     * placeholders in count and type. Too few args throw MissingFormatArgumentException and a
     * String given for %d throws IllegalFormatConversionException, while extra args are ignored.
     */
    public String format(Object... args) {
        return String.format(this.get(), args);
    }

    /**
     * Overload resolution prefers this method to the varargs one when only one String is passed.
     * So get("es") returns the raw Spanish template, and a lone String is always read as the
     * language, never as a format argument.
     */
    public String get(String lang) {
        return this.resolve(lang);
    }

    /**
     * Like format but with an explicit language. For example, SHOW_PLAYING_FULL.get("en",
     * "intro.gif", "infinite", "center", "1.0") gives "Playing 'intro.gif' (infinite, center,
     * scale 1.0)".
     */
    public String get(String lang, Object... args) {
        return String.format(this.resolve(lang), args);
    }

    /**
     * Calling equalsIgnoreCase on the literal means a null lang yields false and English instead
     * of a NullPointerException. "ES" and "Es" also select Spanish, while any longer code such as
     * "es_ES" falls to English.
     */
    private String resolve(String lang) {
        return "es".equalsIgnoreCase(lang) ? es : en;
    }
}
