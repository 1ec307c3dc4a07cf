package standin.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.function.Consumer;

/** The stand-in connection over TCP: each frame is its channel (UTF), its length and its bytes. */
public final class TcpConnection implements Connection {
    public static final String LOGIN = "standin:login";

    private final Socket socket;
    private final DataOutputStream out;

    public TcpConnection(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
    }

    @Override
    public synchronized void send(Frame frame) {
        if (socket.isClosed()) return;
        try {
            // Each frame goes out as the channel in Java's modified UTF, a 4-byte big-endian
            // length and the raw bytes, unlike the game's protocol, which prefixes every packet
            // with a VarInt length and a numeric packet id.
            out.writeUTF(frame.channel());
            out.writeInt(frame.data().length);
            out.write(frame.data());
            out.flush();
        } catch (IOException e) {
            close();
        }
    }

    /** Reads frames on a thread of its own until the connection ends, then runs onClose. */
    public void listen(Consumer<Frame> onFrame, Runnable onClose) {
        Thread reader = new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                while (true) {
                    String channel = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    onFrame.accept(new Frame(channel, data));
                }
            } catch (EOFException e) {
                // the other side left
            } catch (IOException e) {
                if (!socket.isClosed()) System.out.println("[connection] " + e.getMessage());
            }
            close();
            onClose.run();
        }, "connection-" + socket.getPort());
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
