package standin.game;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stand-in game connection: where one side's outgoing frames go. */
public interface Connection {

    void send(Frame frame);

    /** A connection that keeps what is sent, for tests. */
    final class Capture implements Connection {
        public final List<Frame> frames = new CopyOnWriteArrayList<>();

        @Override
        public void send(Frame frame) {
            frames.add(frame);
        }

        /** The frames sent on one channel. */
        public List<Frame> on(String channel) {
            return frames.stream().filter(f -> f.channel().equals(channel)).toList();
        }
    }
}
