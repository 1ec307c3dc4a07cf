package net.minecraft;

import standin.game.Connection;

/** Stand-in for the server's play network handler of one player. */
public class class_3244 {
    private final class_3222 player;
    public final Connection connection;

    public class_3244(class_3222 player, Connection connection) {
        this.player = player;
        this.connection = connection;
    }

    public class_3222 method_32311() {
        return player;
    }

    public void method_14364(class_2596 packet) {
        connection.send(packet.frame());
    }
}
