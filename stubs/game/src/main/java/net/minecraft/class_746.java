package net.minecraft;

import java.util.function.Consumer;

/** Stand-in for the client's own player: chat messages sent to it go to the client's chat. */
public class class_746 {
    private final Consumer<class_2561> chat;

    public class_746(Consumer<class_2561> chat) {
        this.chat = chat;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        chat.accept(message);
    }
}
