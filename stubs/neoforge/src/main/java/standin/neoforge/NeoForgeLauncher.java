/*
 * Mods come only from class-path entries that carry META-INF/neoforge.mods.toml; FML also loads
 * mod jars placed in the game's mods folder.
 */
package standin.neoforge;

import com.mojang.brigadier.CommandDispatcher;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.payload.MinecraftRegisterPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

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
 * Stand-in for NeoForge's launcher (FML): reads META-INF/neoforge.mods.toml from the class path,
 * constructs each @Mod class of the mod whose dist takes the side, posts the payload registration on
 * the mod buses and binds NeoForge's events and payload registry to the stand-in game's hooks.
 */
public final class NeoForgeLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("neoforge");
    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    /** The HUD layers the stand-in draws, in order. */
    private static final List<ResourceLocation> LAYERS = List.of(VanillaGuiLayers.HOTBAR, VanillaGuiLayers.CHAT);
    /** The payload registry: id -> codec, handler and directions. */
    private static final Map<ResourceLocation, PayloadRegistrar.Registration<?>> PAYLOADS = new HashMap<>();

    private NeoForgeLauncher() {}

    /** The programs: server or client NAME (see Runner.main). */
    public static void main(String[] args) {
        Runner.main(args, NeoForgeLauncher::startServer, NeoForgeLauncher::startClient);
    }

    public static void startClient(Client client) {
        loadMods(client.gameDir, Dist.CLIENT);
        Minecraft mc = client.mc;
        IEventBus bus = NeoForge.EVENT_BUS;
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        bus.post(new RegisterClientCommandsEvent(dispatcher));
        CommandSourceStack source = new CommandSourceStack(null, null, 0, client::showChat);
        Hooks.clientCommand = line -> client.runCommand(dispatcher, source, line);
        Hooks.clientSuggest = text -> Client.suggest(dispatcher, source, text);

        Hooks.clientJoin = () -> bus.post(new ClientPlayerNetworkEvent.LoggingIn());
        Hooks.clientLeave = () -> bus.post(new ClientPlayerNetworkEvent.LoggingOut());
        // NeoForge also posts ClientTickEvent.Pre at the start of each tick; this launcher posts
        // only Post.
        Hooks.clientEndTick = () -> bus.post(new ClientTickEvent.Post());
        // Only Post events fire, and only for the hotbar and chat layers; NeoForge posts Pre and
        // Post around every HUD layer.
        Hooks.hud = (graphics, delta) -> LAYERS.forEach(layer -> bus.post(new RenderGuiLayerEvent.Post(layer, graphics)));
        Hooks.encodePayload = payload -> encode(payload, true);
        Hooks.clientFrame = frame -> receive(frame, false, mc, null);
    }

    public static void startServer(Server server) {
        loadMods(server.gameDir, Dist.DEDICATED_SERVER);
        IEventBus bus = NeoForge.EVENT_BUS;
        Hooks.registerCommands = dispatcher -> bus.post(new RegisterCommandsEvent(dispatcher));
        Hooks.playerLeave = player -> bus.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        // PacketDistributor sends through the same hook
        Hooks.encodePayload = payload -> encode(payload, false);
        Hooks.serverFrame = (player, frame) -> receive(frame, true, server.server, player);
        server.start();
    }

    @SuppressWarnings("unchecked")
    private static Frame encode(CustomPacketPayload payload, boolean toServer) {
        ResourceLocation id = payload.type().id();
        PayloadRegistrar.Registration<CustomPacketPayload> registration = registration(id, toServer);
        if (registration == null) {
            throw new IllegalStateException("Payload " + id + " is not registered to go to the " + (toServer ? "server" : "client"));
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) registration.codec()).encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return new Frame(id.toString(), data);
    }

    /** Decodes a frame with its registered codec and hands it to the handler; unknown ids are dropped. */
    @SuppressWarnings("unchecked")
    private static void receive(Frame frame, boolean toServer, Executor mainThread, Entity player) {
        String[] parts = frame.channel().split(":", 2);
        PayloadRegistrar.Registration<CustomPacketPayload> registration =
                registration(ResourceLocation.fromNamespaceAndPath(parts[0], parts[1]), toServer);
        if (registration == null) {
            LOGGER.debug("Dropped payload on unknown channel {}", frame.channel());
            return;
        }
        CustomPacketPayload payload = ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) registration.codec()).decode(frame.buffer());
        registration.handler().handle(payload, new IPayloadContext() {
            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                return CompletableFuture.runAsync(task, mainThread).whenComplete((result, error) -> {
                    if (error != null) LOGGER.error("Error in work queued by a payload on {}", frame.channel(), error);
                });
            }

            @Override
            public Entity player() {
                return player;
            }
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static PayloadRegistrar.Registration<CustomPacketPayload> registration(ResourceLocation id, boolean toServer) {
        PayloadRegistrar.Registration registration = PAYLOADS.get(id);
        return registration != null && (toServer ? registration.toServer() : registration.toClient()) ? registration : null;
    }

    /** Sets the paths, constructs the mods' classes for the side, then posts the payload registration. */
    private static void loadMods(Path gameDir, Dist dist) {
        // The bus logs through log4j-api; with no log4j implementation here, it uses log4j's simple logger.
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        FMLPaths.loadAbsolutePaths(gameDir);
        PAYLOADS.clear();
        PAYLOADS.put(MinecraftRegisterPayload.TYPE.id(),
                new PayloadRegistrar.Registration<>(MinecraftRegisterPayload.STREAM_CODEC, (payload, context) -> {}, true, true));
        List<IEventBus> modBuses = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader().getResources("META-INF/neoforge.mods.toml"))) {
                Path root = root(url);
                for (Map.Entry<String, String> mod : readModsToml(url).entrySet()) {
                    modBuses.add(construct(mod.getKey(), mod.getValue(), root, dist));
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the mods", e);
        }
        RegisterPayloadHandlersEvent event = new RegisterPayloadHandlersEvent(PAYLOADS);
        // RegisterPayloadHandlersEvent is the only mod-bus event posted here; FML's lifecycle
        // events, such as FMLCommonSetupEvent and FMLClientSetupEvent, never fire.
        modBuses.forEach(bus -> bus.post(event));
    }

    /** Constructs the mod's @Mod classes for the side, each given the mod bus and the side by parameter type. */
    private static IEventBus construct(String modId, String version, Path root, Dist dist) throws IOException {
        IEventBus modBus = BusBuilder.builder().build();
        ModLoadingContext.get().setActiveContainer(new ModContainer(() -> version));
        try {
            for (String className : modClasses(root, modId, dist)) {
                LOGGER.info("Loading mod {} {} ({}, {})", modId, version, className, dist);
                Constructor<?> constructor = Class.forName(className, true, loader()).getConstructors()[0];
                // Only IEventBus and Dist parameters are filled; FML also passes a ModContainer,
                // which here makes construction throw instead.
                Object[] args = Arrays.stream(constructor.getParameterTypes()).map(type -> {
                    if (type == IEventBus.class) return modBus;
                    if (type == Dist.class) return dist;
                    throw new IllegalStateException("Unsupported @Mod constructor parameter " + type.getName() + " in " + className);
                }).toArray();
                constructor.newInstance(args);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct mod " + modId, e);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
        return modBus;
    }

    /** The classes in the class-path entry whose @Mod value is the mod id and whose dist takes the side, by name. */
    private static List<String> modClasses(Path root, String modId, Dist dist) throws IOException {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                String[] value = new String[1];
                List<String> dists = new ArrayList<>();
                ClassReader reader = new ClassReader(Files.readAllBytes(file));
                reader.accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                        if (!MOD.equals(descriptor)) return null;
                        return new AnnotationVisitor(Opcodes.ASM9) {
                            @Override
                            public void visit(String key, Object v) {
                                if ("value".equals(key)) value[0] = (String) v;
                            }

                            @Override
                            public AnnotationVisitor visitArray(String key) {
                                return "dist".equals(key) ? this : null;
                            }

                            @Override
                            public void visitEnum(String key, String descriptor, String v) {
                                dists.add(v);
                            }
                        };
                    }
                }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                if (modId.equals(value[0]) && (dists.isEmpty() || dists.contains(dist.name()))) {
                    found.add(reader.getClassName().replace('/', '.'));
                }
            }
        }
        if (found.isEmpty()) LOGGER.warn("No @Mod(\"{}\") class for {} next to {}", modId, dist, root);
        Collections.sort(found);
        return found;
    }

    /** The modId and version of each [[mods]] table. */
    private static Map<String, String> readModsToml(URL url) throws IOException {
        // Scans lines rather than parsing TOML: only modId and version keys inside [[mods]] tables
        // count, and a placeholder such as ${file.jarVersion} is kept as written, where FML
        // substitutes the jar's version.
        Map<String, String> mods = new TreeMap<>();
        String modId = null;
        boolean inMods = false;
        try (InputStream in = url.openStream()) {
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().map(String::trim).toList()) {
                String key = line.split("=", 2)[0].trim();
                if (line.startsWith("[")) {
                    inMods = line.equals("[[mods]]");
                } else if (inMods && key.equals("modId")) {
                    modId = value(line);
                    mods.put(modId, "");
                } else if (inMods && key.equals("version") && modId != null) {
                    mods.put(modId, value(line));
                }
            }
        }
        return mods;
    }

    private static String value(String line) {
        String v = line.substring(line.indexOf('=') + 1).trim();
        return v.startsWith("\"") ? v.substring(1, v.lastIndexOf('"')) : v;
    }

    /** The class-path entry (folder or jar root) holding META-INF/neoforge.mods.toml. */
    private static Path root(URL url) throws IOException {
        try {
            if (url.getProtocol().equals("jar")) {
                Path jar = Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI());
                return FileSystems.newFileSystem(jar).getPath("/");
            }
            return Path.of(url.toURI()).getParent().getParent();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static ClassLoader loader() {
        return NeoForgeLauncher.class.getClassLoader();
    }
}
