package standin.game;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1041;
import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_634;
import net.minecraft.class_746;

/**
 * The stand-in game client at run time: the class_310 instance, its chat, ticks, HUD frames and
 * connection. Settings: game.width, game.height (pixels) and game.guiScale.
 */
public final class Client {
    public final class_310 mc;
    public final Path gameDir;
    /** Every chat line shown to the player. */
    public final List<class_2561> chat = new CopyOnWriteArrayList<>();

    public Client(Path gameDir) {
        this.gameDir = gameDir;
        mc = new class_310(new class_1041(Integer.getInteger("game.width", 854), Integer.getInteger("game.height", 480),
                Double.parseDouble(System.getProperty("game.guiScale", "2"))));
    }

    public void join(Connection connection) {
        mc.networkHandler = new class_634(connection);
        mc.field_1724 = new class_746(this::showChat);
        Hooks.clientJoin.run();
    }

    public void leave() {
        if (mc.networkHandler == null) return;
        Hooks.clientLeave.run();
        mc.networkHandler = null;
        mc.field_1724 = null;
    }

    /** A frame from the server, handled on the client thread. */
    public void receive(Frame frame) {
        if (frame.channel().equals(Frame.CHAT)) {
            class_2540 buf = frame.buffer();
            String text = buf.method_19772();
            String color = buf.method_19772();
            showChat(class_2561.method_43470(text).method_27692(color.isEmpty() ? null : class_124.valueOf(color)));
        } else {
            Hooks.clientFrame.accept(frame);
        }
    }

    /** One game tick: the queued tasks, then the end-of-tick event. */
    public void tick() {
        mc.runTasks();
        Hooks.clientEndTick.run();
    }

    /** Draws one HUD frame and returns the quads drawn. */
    public List<Renderer.Quad> render(float partialTick) {
        Renderer.take();
        Hooks.hud.accept(new class_332(), () -> partialTick);
        return Renderer.take();
    }

    /** A chat command line: the client's own commands first, the rest go to the server. */
    public void command(String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (Hooks.clientCommand.test(command)) return;
        if (mc.networkHandler == null) {
            showChat(class_2561.method_43470("Not connected").method_27692(class_124.field_1061));
            return;
        }
        mc.networkHandler.connection.send(Frame.of(Frame.COMMAND, command));
    }

    public List<String> complete(String text) {
        return Hooks.clientSuggest.apply(text.startsWith("/") ? text.substring(1) : text);
    }

    public void showChat(class_2561 message) {
        chat.add(message);
        System.out.println("[chat] " + message.getString());
    }

    /** Runs a line on a loader's client command dispatcher; false when its first word is no command there. */
    public <S> boolean runCommand(CommandDispatcher<S> dispatcher, S source, String line) {
        if (dispatcher.getRoot().getChild(line.split(" ", 2)[0]) == null) return false;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            showChat(class_2561.method_43470(e.getMessage()).method_27692(class_124.field_1061));
        }
        return true;
    }

    public static <S> List<String> suggest(CommandDispatcher<S> dispatcher, S source, String text) {
        return dispatcher.getCompletionSuggestions(dispatcher.parse(text, source)).join()
                .getList().stream().map(Suggestion::getText).toList();
    }
}
