package net.minecraft;

import standin.game.Connection;
import standin.game.Hooks;

/** Stand-in for the client's play network handler: its connection and the custom payload entry point. */
public class class_634 {
    public final Connection connection;

    public class_634(Connection connection) {
        this.connection = connection;
    }

    /** Handles a decoded custom payload; the loader binds what happens here. */
    public void method_11152(class_8710 payload) {
        Hooks.clientPayload.accept(this, payload);
    }

    public void method_52787(class_2596 packet) {
        connection.send(packet.frame());
    }

    /** NeoForge's addition: sends a custom payload, encoded by the loader's payload registry. */
    public void send(class_8710 payload) {
        connection.send(Hooks.encodePayload.apply(payload));
    }
}
