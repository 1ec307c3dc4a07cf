package net.minecraftforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for Forge's client connection events. */
public class ClientPlayerNetworkEvent extends Event {

    /** The client joined a server. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** The client left the server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
