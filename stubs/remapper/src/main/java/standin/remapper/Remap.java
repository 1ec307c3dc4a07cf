package standin.remapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Stand-in for the multi-loader toolchain's per-loader remapping: copies compiled classes from the
 * intermediary names into the Forge or NeoForge names of one mapping table (one row per
 * intermediary name: intermediary, forge, neoforge). Members map by name alone.
 * Usage: Remap TABLE forge|neoforge INPUT_DIR OUTPUT_DIR
 */
public final class Remap extends Remapper {
    private final Map<String, String> names;

    private Remap(Map<String, String> names) {
        this.names = names;
    }

    public static void main(String[] args) throws IOException {
        int column = List.of("forge", "neoforge").indexOf(args[1]) + 1;
        if (column == 0) throw new IllegalArgumentException("Unknown flavour " + args[1]);
        Map<String, String> names = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] row = line.split("\t");
            names.put(row[0], row[column]);
        }
        Remap remapper = new Remap(names);
        Path input = Path.of(args[2]);
        Path output = Path.of(args[3]);
        try (Stream<Path> files = Files.walk(input)) {
            files.filter(Files::isRegularFile).forEach(file -> remapper.copy(input, file, output));
        }
    }

    private void copy(Path input, Path file, Path output) {
        try {
            String relative = input.relativize(file).toString().replace('\\', '/');
            byte[] bytes = Files.readAllBytes(file);
            if (relative.endsWith(".class")) {
                ClassReader reader = new ClassReader(bytes);
                ClassWriter writer = new ClassWriter(0);
                reader.accept(new ClassRemapper(writer, this), 0);
                bytes = writer.toByteArray();
                relative = map(relative.substring(0, relative.length() - ".class".length())) + ".class";
            }
            Path target = output.resolve(relative);
            Files.createDirectories(target.getParent());
            Files.write(target, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Nested and anonymous classes follow their outer class. */
    @Override
    public String map(String internalName) {
        String mapped = names.get(internalName);
        if (mapped != null) return mapped;
        int dollar = internalName.lastIndexOf('$');
        // With a row a/Outer to b/Renamed and none for a/Outer$1, the name a/Outer$1 becomes
        // b/Renamed$1; a name with no row and no '$' after its first character stays as it is.
        return dollar > 0 ? map(internalName.substring(0, dollar)) + internalName.substring(dollar) : internalName;
    }

    @Override
    public String mapMethodName(String owner, String name, String descriptor) {
        return names.getOrDefault(name, name);
    }

    @Override
    public String mapFieldName(String owner, String name, String descriptor) {
        return names.getOrDefault(name, name);
    }

    @Override
    public String mapRecordComponentName(String owner, String name, String descriptor) {
        return names.getOrDefault(name, name);
    }

    /** A lambda's name is the method of the interface it implements. */
    @Override
    public String mapInvokeDynamicMethodName(String name, String descriptor) {
        return names.getOrDefault(name, name);
    }
}
