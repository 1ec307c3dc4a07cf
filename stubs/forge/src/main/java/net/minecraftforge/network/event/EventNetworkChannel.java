package net.minecraftforge.network.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.network.NetworkEvent;

/** Stand-in for Forge's EventNetworkChannel: listeners get a NetworkEvent per payload on its id. */
public class EventNetworkChannel {
    private final List<Consumer<NetworkEvent>> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Consumer<NetworkEvent> listener) {
        listeners.add(listener);
    }

    /** Hands a received payload to the listeners (called by the launcher). */
    public void post(NetworkEvent event) {
        listeners.forEach(l -> l.accept(event));
    }
}
