package net.minecraft;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

import standin.game.Server;

/**
 * Stand-in for the server's command source: a permission level, the entity running the command
 * (null for the console) and where its feedback and errors go.
 */
public class class_2168 {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    private final MinecraftServer server;
    private final class_1297 entity;
    private final int level;
    private final Consumer<class_2561> output;

    public class_2168(MinecraftServer server, class_1297 entity, int level, Consumer<class_2561> output) {
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.output = output;
    }

    public MinecraftServer server() {
        return server;
    }

    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public class_1297 method_9228() {
        return entity;
    }

    public class_3222 method_9207() throws CommandSyntaxException {
        if (entity instanceof class_3222 player) return player;
        throw NOT_PLAYER.create();
    }

    /** Feedback for the source; with broadcastToOps, also "[source: text]" for the other operators online. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        class_2561 message = feedback.get();
        output.accept(message);
        if (!broadcastToOps || server == null) return;
        String name = entity instanceof class_3222 player ? player.method_5477().getString() : "Server";
        // This notice is only gray. The game's notice is also italic and depends on the command
        // feedback game rule, which is not checked here.
        class_2561 notice = class_2561.method_43470("[" + name + ": " + message.getString() + "]").method_27692(class_124.field_1080);
        server.players.stream().filter(p -> p != entity && p.permissionLevel >= 2).forEach(p -> Server.chat(p, notice));
    }

    public void method_9213(class_2561 message) {
        // The message is rebuilt from plain text, so its own styling is lost. The game keeps the
        // message and only adds red.
        output.accept(class_2561.method_43470(message.getString()).method_27692(class_124.field_1061));
    }
}
