/*
 * Unlike FML, mods are constructed in class-path order with no dependency sorting, and the only
 * mod-bus event posted is RegisterGuiOverlaysEvent, on the client; there is no common or client
 * setup event.
 */
package standin.forge;

import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.event.EventNetworkChannel;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import standin.game.Client;
import standin.game.Frame;
import standin.game.Hooks;
import standin.game.Runner;
import standin.game.Server;

/**
 * Stand-in for Forge's launcher (FML): reads META-INF/mods.toml from the class path, constructs each
 * mod's @Mod class for the side, posts the mod bus registration events and binds Forge's events and
 * network channels to the stand-in game's hooks.
 */
public final class ForgeLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("forge");
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";

    private ForgeLauncher() {}

    /** The programs: server or client NAME (see Runner.main). */
    public static void main(String[] args) {
        Runner.main(args, ForgeLauncher::startServer, ForgeLauncher::startClient);
    }

    public static void startClient(Client client) {
        List<IEventBus> modBuses = loadMods(client.gameDir, Dist.CLIENT);
        Minecraft mc = client.mc;
        List<IGuiOverlay> overlays = new ArrayList<>();
        modBuses.forEach(bus -> bus.post(new RegisterGuiOverlaysEvent(overlays)));

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        CommandSourceStack source = new CommandSourceStack(null, null, 0, client::showChat);
        Hooks.clientCommand = line -> client.runCommand(dispatcher, source, line);
        Hooks.clientSuggest = text -> Client.suggest(dispatcher, source, text);

        Hooks.clientJoin = () -> MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        Hooks.clientLeave = () -> MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        Hooks.clientEndTick = () -> MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        ForgeGui gui = new ForgeGui();
        Hooks.hud = (graphics, delta) -> overlays.forEach(overlay -> overlay.render(gui, graphics,
                delta.getGameTimeDeltaTicks(), mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight()));
        Hooks.clientFrame = frame -> receive(frame, NetworkDirection.PLAY_TO_CLIENT, null, mc);
    }

    public static void startServer(Server server) {
        loadMods(server.gameDir, Dist.DEDICATED_SERVER);
        Hooks.registerCommands = dispatcher -> MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        Hooks.playerLeave = player -> MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        Hooks.serverFrame = (player, frame) -> receive(frame, NetworkDirection.PLAY_TO_SERVER, player, server.server);
        server.start();
    }

    /** A custom payload frame goes to the channel of its id as a NetworkEvent; unknown ids are dropped. */
    private static void receive(Frame frame, NetworkDirection direction, ServerPlayer sender, Executor mainThread) {
        EventNetworkChannel channel = NetworkRegistry.channel(frame.channel());
        if (channel == null) {
            LOGGER.debug("Dropped payload on unknown channel {}", frame.channel());
            return;
        }
        NetworkEvent.Context context = new NetworkEvent.Context(direction, sender, mainThread);
        channel.post(new NetworkEvent(frame.buffer(), context));
        if (!context.getPacketHandled()) LOGGER.debug("Payload on {} not handled", frame.channel());
    }

    /** Sets the side and paths, then constructs every mod in a mods.toml; returns their mod buses. */
    private static List<IEventBus> loadMods(Path gameDir, Dist dist) {
        // The bus logs through log4j-api; with no log4j implementation here, it uses log4j's simple logger.
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLEnvironment.dist = dist;
        FMLPaths.setup(gameDir);
        List<IEventBus> buses = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader().getResources("META-INF/mods.toml"))) {
                for (String[] mod : readModsToml(url)) buses.add(construct(mod[0], mod[1], root(url)));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods", e);
        }
        return buses;
    }

    /** The {modId, version} of each [[mods]] table. */
    private static List<String[]> readModsToml(URL url) throws IOException {
        // Reads the file line by line instead of with a TOML parser as FML does, so only
        // single-line modId and version keys inside [[mods]] tables are seen.
        List<String[]> mods = new ArrayList<>();
        boolean inMods = false;
        try (InputStream in = url.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::trim).toList()) {
                String key = line.split("=", 2)[0].trim();
                if (line.startsWith("[")) {
                    inMods = line.equals("[[mods]]");
                    if (inMods) mods.add(new String[2]);
                } else if (inMods && key.equals("modId")) {
                    mods.get(mods.size() - 1)[0] = value(line);
                } else if (inMods && key.equals("version")) {
                    mods.get(mods.size() - 1)[1] = value(line);
                }
            }
        }
        return mods;
    }

    /**
     * A mod whose constructor fails stops the whole launch with IllegalStateException, where FML
     * gathers loading errors and reports them together.
     */
    private static IEventBus construct(String modId, String version, Path root) throws IOException {
        String className = modClass(root, modId);
        LOGGER.info("Loading mod {} {} ({})", modId, version, className);
        IEventBus bus = IEventBus.create();
        ModLoadingContext.get().setActiveContainer(new ModContainer(() -> version, bus));
        try {
            Class.forName(className, true, loader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modId, e);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
        return bus;
    }

    /** The class in the class-path entry that holds the mods.toml whose @Mod value is the mod id. */
    private static String modClass(Path root, String modId) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String[] found = new String[1];
                new ClassReader(Files.readAllBytes(file)).accept(new ClassVisitor(Opcodes.ASM9) {
                    private String name;

                    @Override
                    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                        this.name = name;
                    }

                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!MOD.equals(descriptor)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object value) {
                                if ("value".equals(key) && modId.equals(value)) found[0] = name.replace('/', '.');
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (found[0] != null) return found[0];
            }
        }
        throw new IllegalStateException("No @Mod(\"" + modId + "\") class next to " + root);
    }

    /** The class-path entry (folder or jar root) holding META-INF/mods.toml. */
    private static Path root(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                return FileSystems.newFileSystem(jar).getPath("/");
            }
            return Path.of(url.toURI()).getParent().getParent();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Keeps the text between the first and last quote as it is, so a placeholder such as
     * ${file.jarVersion}, which FML replaces with the jar's version, stays unexpanded.
     */
    private static String value(String line) {
        String v = line.substring(line.indexOf('=') + 1).trim();
        return v.startsWith("\"") ? v.substring(1, v.lastIndexOf('"')) : v;
    }

    private static ClassLoader loader() {
        return ForgeLauncher.class.getClassLoader();
    }
}
