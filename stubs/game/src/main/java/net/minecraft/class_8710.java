package net.minecraft;

/** Stand-in for the game's custom payload, typed by an id. */
public interface class_8710 {

    class_9154<? extends class_8710> method_56479();

    /** The payload type: its channel id. */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }
}
