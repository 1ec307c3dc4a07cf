package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Stand-in for a player on the server: UUID, name, op level and network handler. */
public class class_3222 extends class_1297 {
    private final UUID uuid;
    private final String name;
    public final int permissionLevel;
    public final class_3244 field_13987;

    public class_3222(String name, int permissionLevel, standin.game.Connection connection) {
        // Always the name's offline-mode UUID; the game takes it from the player's profile.
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.field_13987 = new class_3244(this, connection);
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
