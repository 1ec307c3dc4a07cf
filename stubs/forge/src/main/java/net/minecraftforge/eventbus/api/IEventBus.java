package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;

/** Stand-in for Forge's event bus, backed by NeoForge's real bus (which finds a listener's event type). */
public interface IEventBus {

    <T extends Event> void addListener(Consumer<T> listener);

    void post(Event event);

    static IEventBus create() {
        net.neoforged.bus.api.IEventBus bus = BusBuilder.builder().build();
        return new IEventBus() {
            @Override
            public <T extends Event> void addListener(Consumer<T> listener) {
                bus.addListener(listener);
            }

            @Override
            public void post(Event event) {
                bus.post(event);
            }
        };
    }
}
