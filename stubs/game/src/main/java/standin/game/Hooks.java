package standin.game;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_8710;
import net.minecraft.class_9779;

/** The stand-in game's hook points; each loader stand-in binds them to its own events. */
public final class Hooks {
    // client
    /** Runs a chat command line (without '/'); false when no client command takes it. */
    public static Predicate<String> clientCommand = line -> false;
    public static Function<String, List<String>> clientSuggest = text -> List.of();
    public static Runnable clientJoin = () -> {};
    public static Runnable clientLeave = () -> {};
    public static Runnable clientEndTick = () -> {};
    public static BiConsumer<class_332, class_9779> hud = (graphics, tickCounter) -> {};
    /** A custom payload frame that reached the client. */
    public static Consumer<Frame> clientFrame = frame -> {};
    /** The body of the client's custom payload handler. */
    public static BiConsumer<class_634, class_8710> clientPayload = (handler, payload) -> {};
    /** Encodes a custom payload to send (the loader's payload registry). */
    public static Function<class_8710, Frame> encodePayload = payload -> {
        throw new IllegalStateException("No payload registry for " + payload.method_56479().comp_2242());
    };

    // server
    public static Consumer<CommandDispatcher<class_2168>> registerCommands = dispatcher -> {};
    public static Consumer<class_3222> playerJoin = player -> {};
    public static Consumer<class_3222> playerLeave = player -> {};
    /** A custom payload frame that reached the server from a player. */
    public static BiConsumer<class_3222, Frame> serverFrame = (player, frame) -> {};

    private Hooks() {}
}
