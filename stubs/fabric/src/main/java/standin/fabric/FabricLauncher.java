/*
 * Both start methods read the mods and set the FabricLoader instance first, then install Hooks
 * lambdas, then run entrypoints. The lambdas look up codecs, receivers and listeners only when
 * called, so registrations made during entrypoints still take effect. Client commands and HUD
 * layers, by contrast, are gathered once right after the entrypoints and miss anything registered
 * later. Inbound frames on channels with no codec are logged at debug level and dropped.
 */
package standin.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudLayerRegistrationCallback;
import net.fabricmc.fabric.api.client.rendering.v1.LayeredDrawerWrapper;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9139;
import net.minecraft.class_2540;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import standin.game.Client;
import standin.game.Hooks;
import standin.game.Runner;
import standin.game.Server;

/**
 * Stand-in for Fabric Loader's launcher and Fabric API's event wiring: reads every fabric.mod.json
 * on the class path, applies the mods' mixins at the one injection point the stand-in game has (HEAD
 * of class_634.method_11152, cancellable), runs the "main" then the "client" or "server"
 * entrypoints, and binds Fabric API's events to the stand-in game's hooks.
 */
public final class FabricLauncher {
    private static final Logger LOGGER = LoggerFactory.getLogger("fabric");
    private static final String PAYLOAD_TARGET = "net.minecraft.class_634";

    private FabricLauncher() {}

    /** The programs: server or client NAME (see Runner.main). */
    public static void main(String[] args) {
        Runner.main(args, FabricLauncher::startServer, FabricLauncher::startClient);
    }

    public static void startClient(Client client) {
        List<JsonObject> mods = loadMods(client.gameDir);
        class_310 mc = client.mc;
        List<BiConsumer<class_8710, CallbackInfo>> injectors = mixins(mods, "client");
        Hooks.clientFrame = frame -> {
            class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playS2C().codec(id(frame.channel()));
            if (codec == null) {
                LOGGER.debug("Dropped payload on unknown channel {}", frame.channel());
                return;
            }
            mc.method_1562().method_11152(codec.decode(frame.buffer()));
        };
        Hooks.clientPayload = (handler, payload) -> {
            CallbackInfo ci = new CallbackInfo("method_11152", true);
            for (BiConsumer<class_8710, CallbackInfo> injector : injectors) {
                injector.accept(payload, ci);
                if (ci.isCancelled()) return;
            }
            receive(ClientPlayNetworking.RECEIVERS.get(payload.method_56479().comp_2242()), payload,
                    new ClientPlayNetworking.Context(mc));
        };
        Hooks.clientJoin = () -> ClientPlayConnectionEvents.JOIN.listeners()
                .forEach(l -> l.onPlayReady(mc.method_1562(), null, mc));
        Hooks.clientLeave = () -> ClientPlayConnectionEvents.DISCONNECT.listeners()
                .forEach(l -> l.onPlayDisconnect(mc.method_1562(), mc));
        Hooks.clientEndTick = () -> ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(mc));

        entrypoints(mods, "main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        entrypoints(mods, "client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);

        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        FabricClientCommandSource source = new FabricClientCommandSource() {};
        // Registry access is null here, whereas Fabric API passes a command build context.
        ClientCommandRegistrationCallback.EVENT.listeners().forEach(l -> l.register(dispatcher, null));
        Hooks.clientCommand = line -> client.runCommand(dispatcher, source, line);
        Hooks.clientSuggest = text -> Client.suggest(dispatcher, source, text);
        LayeredDrawerWrapper hud = new LayeredDrawerWrapper();
        HudLayerRegistrationCallback.EVENT.listeners().forEach(l -> l.register(hud));
        Hooks.hud = (graphics, tickCounter) -> hud.layers.forEach(layer -> layer.render(graphics, tickCounter));
    }

    public static void startServer(Server server) {
        List<JsonObject> mods = loadMods(server.gameDir);
        Hooks.registerCommands = dispatcher -> CommandRegistrationCallback.EVENT.listeners()
                .forEach(l -> l.register(dispatcher, null, null));
        Hooks.playerLeave = player -> ServerPlayConnectionEvents.DISCONNECT.listeners()
                .forEach(l -> l.onPlayDisconnect(player.field_13987, server.server));
        Hooks.serverFrame = (player, frame) -> {
            class_9139<class_2540, class_8710> codec = PayloadTypeRegistry.playC2S().codec(id(frame.channel()));
            if (codec == null) {
                LOGGER.debug("Dropped payload on unknown channel {}", frame.channel());
                return;
            }
            class_8710 payload = codec.decode(frame.buffer());
            receive(ServerPlayNetworking.RECEIVERS.get(payload.method_56479().comp_2242()), payload,
                    new ServerPlayNetworking.Context(player, server.server));
        };

        entrypoints(mods, "main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        entrypoints(mods, "server", DedicatedServerModInitializer.class)
                .forEach(DedicatedServerModInitializer::onInitializeServer);
        server.start();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void receive(Object handler, class_8710 payload, Object context) {
        if (handler instanceof ClientPlayNetworking.PlayPayloadHandler h) {
            h.receive(payload, (ClientPlayNetworking.Context) context);
        } else if (handler instanceof ServerPlayNetworking.PlayPayloadHandler h) {
            h.receive(payload, (ServerPlayNetworking.Context) context);
        }
    }

    private static class_2960 id(String channel) {
        String[] parts = channel.split(":", 2);
        return class_2960.method_60655(parts[0], parts[1]);
    }

    private static List<JsonObject> loadMods(Path gameDir) {
        List<JsonObject> mods = new ArrayList<>();
        Map<String, ModContainer> containers = new HashMap<>();
        try {
            // Mods come from every fabric.mod.json resource on the class path; if two share an id,
            // the later container wins, but the entrypoints of both still run.
            for (URL url : Collections.list(loader().getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    mods.add(mod);
                    String id = mod.get("id").getAsString();
                    containers.put(id, new ModContainer(new ModMetadata(id, new Version(mod.get("version").getAsString()))));
                    LOGGER.info("Loading mod {} {}", id, mod.get("version").getAsString());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json", e);
        }
        new FabricLoader(gameDir, containers);
        return mods;
    }

    private static <T> List<T> entrypoints(List<JsonObject> mods, String name, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(name)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(name)) {
                // Each entry must be a plain class name with a no-argument constructor; Fabric
                // Loader also accepts object entries and Class::member references, which fail
                // here.
                found.add(type.cast(newInstance(entry.getAsString())));
            }
        }
        return found;
    }

    /** The @Inject handlers of the mods' mixins for this side, at HEAD of class_634.method_11152. */
    private static List<BiConsumer<class_8710, CallbackInfo>> mixins(List<JsonObject> mods, String side) {
        List<BiConsumer<class_8710, CallbackInfo>> injectors = new ArrayList<>();
        for (JsonObject mod : mods) {
            if (!mod.has("mixins")) continue;
            for (JsonElement configName : mod.getAsJsonArray("mixins")) {
                JsonObject config = readJson(configName.getAsString());
                for (String list : new String[] {"mixins", side}) {
                    if (!config.has(list)) continue;
                    for (JsonElement mixin : config.getAsJsonArray(list)) {
                        injectors.addAll(injectors(config.get("package").getAsString() + "." + mixin.getAsString()));
                    }
                }
            }
        }
        return injectors;
    }

    private static List<BiConsumer<class_8710, CallbackInfo>> injectors(String className) {
        if (!mixinTargets(className).contains(PAYLOAD_TARGET)) {
            throw new IllegalStateException("Mixin " + className + " targets a class the stand-in game cannot inject into");
        }
        Object instance = newInstance(className);
        List<BiConsumer<class_8710, CallbackInfo>> found = new ArrayList<>();
        for (Method method : instance.getClass().getDeclaredMethods()) {
            Inject inject = method.getAnnotation(Inject.class);
            if (inject == null) continue;
            for (String target : inject.method()) {
                At at = inject.at()[0];
                if (!target.startsWith("method_11152") || !"HEAD".equals(at.value())) {
                    throw new IllegalStateException("Unsupported injection " + target + " at " + at.value() + " in " + className);
                }
            }
            method.setAccessible(true);
            found.add((payload, ci) -> {
                try {
                    method.invoke(instance, payload, ci);
                } catch (InvocationTargetException e) {
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
        return found;
    }

    /** Reads the @Mixin targets from the class file (the annotation is not kept at run time). */
    private static List<String> mixinTargets(String className) {
        List<String> targets = new ArrayList<>();
        try (InputStream in = loader().getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    if (!"Lorg/spongepowered/asm/mixin/Mixin;".equals(descriptor)) return null;
                    return new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return this;
                        }

                        @Override
                        public void visit(String name, Object value) {
                            if (value instanceof Type type) targets.add(type.getClassName());
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read mixin " + className, e);
        }
        return targets;
    }

    private static JsonObject readJson(String resource) {
        try (InputStream in = loader().getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("Missing " + resource);
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + resource, e);
        }
    }

    private static Object newInstance(String className) {
        try {
            var constructor = Class.forName(className, true, loader()).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    private static ClassLoader loader() {
        return FabricLauncher.class.getClassLoader();
    }
}
