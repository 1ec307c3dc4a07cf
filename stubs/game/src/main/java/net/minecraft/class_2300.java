package net.minecraft;

import java.util.List;

/** Stand-in for the game's entity selector: one player's name, or every player (@a). */
public class class_2300 {
    private final String name;

    /** A null name selects every player. */
    public class_2300(String name) {
        this.name = name;
    }

    public List<class_3222> resolve(class_2168 source) {
        return source.server().players.stream()
                .filter(p -> name == null || p.method_5477().getString().equalsIgnoreCase(name))
                .toList();
    }
}
