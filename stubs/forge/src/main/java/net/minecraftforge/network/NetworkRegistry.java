package net.minecraftforge.network;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.event.EventNetworkChannel;

/**
 * Stand-in for Forge's NetworkRegistry: channels by id. The stand-in game has no login handshake,
 * so the protocol versions are not checked.
 */
public class NetworkRegistry {
    /** The version a channel reports when peers without it are accepted. */
    public static final String ACCEPTVANILLA = "ALLOWVANILLA";

    private static final Map<String, EventNetworkChannel> CHANNELS = new ConcurrentHashMap<>();

    /** The channel registered for an id ("ns:path"), or null (for the launcher). */
    public static EventNetworkChannel channel(String id) {
        return CHANNELS.get(id);
    }

    public static class ChannelBuilder {
        private final ResourceLocation name;

        private ChannelBuilder(ResourceLocation name) {
            this.name = name;
        }

        public static ChannelBuilder named(ResourceLocation name) {
            return new ChannelBuilder(name);
        }

        public ChannelBuilder networkProtocolVersion(Supplier<String> version) {
            return this;
        }

        public ChannelBuilder clientAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public ChannelBuilder serverAcceptedVersions(Predicate<String> accepted) {
            return this;
        }

        public EventNetworkChannel eventNetworkChannel() {
            EventNetworkChannel channel = new EventNetworkChannel();
            CHANNELS.put(name.toString(), channel);
            return channel;
        }
    }
}
