package org.talmevan.animatedframes;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/**
 * Configuración del cliente: el idioma de los mensajes, guardado en
 * &lt;configDir&gt;/animatedframes/client.properties.
 */
public class Clientconfig {

    /** Idiomas que Clientlang contiene. */
    public static final List<String> VALID_LANGS = List.of("en", "es");

    private static Path configFile;

    public static boolean isValidLang(String lang) {
        return VALID_LANGS.contains(lang);
    }

    /**
     * Lee el idioma guardado y lo aplica. Si falta el archivo o la clave, se escribe con "en".
     */
    public static void init(Path configDir) {
        configFile = configDir.resolve(Animatedframes.MOD_ID).resolve("client.properties");
        Properties props = new Properties();
        if (Files.exists(configFile)) {
            try (Reader reader = Files.newBufferedReader(configFile)) {
                props.load(reader);
            } catch (IOException e) {
                Animatedframes.LOGGER.error("[AnimatedFrames] No se pudo leer {}", configFile, e);
            }
        }
        String lang = props.getProperty("lang");
        if (lang == null) {
            setLang("en");
        } else {
            Animatedframes.setLang(isValidLang(lang.toLowerCase()) ? lang : "en");
        }
    }

    /** Aplica el idioma y lo guarda. */
    public static void setLang(String lang) {
        Animatedframes.setLang(lang);
        Properties props = new Properties();
        props.setProperty("lang", Animatedframes.getLang());
        try {
            Files.createDirectories(configFile.getParent());
            try (Writer writer = Files.newBufferedWriter(configFile)) {
                props.store(writer, "AnimatedFrames client");
            }
        } catch (IOException e) {
            Animatedframes.LOGGER.error("[AnimatedFrames] No se pudo guardar {}", configFile, e);
        }
    }
}
