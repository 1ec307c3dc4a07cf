package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * The stand-in dedicated server at run time: players, the command dispatcher, the console (level
 * 4, no entity) and the task queue. Players named in ops get op level 4.
 */
public final class Server {
    public final MinecraftServer server = new MinecraftServer();
    public final Path gameDir;
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    /** Every line the console was sent. */
    public final List<class_2561> console = new CopyOnWriteArrayList<>();
    private final Set<String> ops;

    public Server(Path gameDir, Set<String> ops) {
        this.gameDir = gameDir;
        this.ops = ops;
    }

    /** Registers the commands once the mod has started. */
    public void start() {
        Hooks.registerCommands.accept(dispatcher);
    }

    public class_3222 join(String name, Connection connection) {
        class_3222 player = new class_3222(name, ops.contains(name) ? 4 : 0, connection);
        server.players.add(player);
        Hooks.playerJoin.accept(player);
        return player;
    }

    public void leave(class_3222 player) {
        Hooks.playerLeave.accept(player);
        server.players.remove(player);
    }

    /** A frame from a player, handled on the server thread. */
    public void receive(class_3222 player, Frame frame) {
        if (frame.channel().equals(Frame.COMMAND)) {
            run(sourceOf(player), frame.buffer().method_19772());
        } else {
            Hooks.serverFrame.accept(player, frame);
        }
    }

    /** A command typed at the server console. */
    public void console(String command) {
        run(new class_2168(server, null, 4, this::print), command);
    }

    public void tick() {
        server.runTasks();
    }

    public class_2168 sourceOf(class_3222 player) {
        return new class_2168(server, player, player.permissionLevel, message -> chat(player, message));
    }

    /** Sends a chat line to a player. */
    public static void chat(class_3222 player, class_2561 message) {
        player.field_13987.connection.send(
                Frame.of(Frame.CHAT, message.getString(), message.color() == null ? "" : message.color().name()));
    }

    private void run(class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    private void print(class_2561 message) {
        console.add(message);
        System.out.println("[console] " + message.getString());
    }
}
