/*
 * Listens only on the loopback address, whereas a real game server listens on every interface
 * unless an address is set; a player is known here from one login frame carrying just the name,
 * where the real protocol runs a handshake and login exchange first.
 */
package standin.game;

import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2540;

/**
 * Stand-in for the companion plugin's server: a server without the mod that speaks the plugin's
 * side of animatedframes:display and animatedframes:test, and prints what clients send there and on
 * minecraft:register. Console: display NAME FILE [TIME [POSITION [SCALE [VOLUME]]]], stop NAME,
 * ping NAME. Setting: port (25565).
 */
public final class PluginServer {
    private static final String DISPLAY = "animatedframes:display";
    private static final String TEST = "animatedframes:test";
    private static final Map<String, TcpConnection> PLAYERS = new ConcurrentHashMap<>();

    private PluginServer() {}

    public static void main(String[] args) throws IOException {
        ServerSocket socket = new ServerSocket(Integer.getInteger("port", 25565), 50, InetAddress.getLoopbackAddress());
        System.out.println("[plugin-server] listening on " + socket.getLocalSocketAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    TcpConnection connection = new TcpConnection(socket.accept());
                    String[] name = new String[1];
                    connection.listen(frame -> {
                        if (frame.channel().equals(TcpConnection.LOGIN)) {
                            name[0] = frame.buffer().method_19772();
                            PLAYERS.put(name[0], connection);
                            System.out.println("[plugin-server] " + name[0] + " joined");
                        } else {
                            print(name[0], frame);
                        }
                    }, () -> {
                        PLAYERS.remove(name[0]);
                        System.out.println("[plugin-server] " + name[0] + " left");
                    });
                }
            } catch (IOException e) {
                System.out.println("[plugin-server] " + e.getMessage());
            }
        }, "accept");
        accept.setDaemon(true);
        accept.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            TcpConnection player = words.length > 1 ? PLAYERS.get(words[1]) : null;
            if (player == null) {
                System.out.println("[plugin-server] usage: display NAME FILE [TIME [POSITION [SCALE [VOLUME]]]] | stop NAME | ping NAME (NAME online)");
                continue;
            }
            class_2540 buf = new class_2540(Unpooled.buffer());
            switch (words[0]) {
                case "display" -> {
                    if (words.length < 3) continue;
                    buf.method_10814(words[2]);
                    buf.method_52941(words.length > 3 ? Float.parseFloat(words[3]) : 0f);
                    buf.method_10814(words.length > 4 ? words[4] : "center");
                    buf.method_52941(words.length > 5 ? Float.parseFloat(words[5]) : 1f);
                    if (words.length > 6) buf.method_10804(Integer.parseInt(words[6]));
                    send(player, DISPLAY, buf);
                }
                case "stop" -> send(player, DISPLAY, buf.method_10814("STOP"));
                case "ping" -> send(player, TEST, buf.method_10814("PING").method_52974(System.currentTimeMillis()));
                default -> System.out.println("[plugin-server] unknown command " + words[0]);
            }
        }
    }

    private static void send(TcpConnection player, String channel, class_2540 buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        player.send(new Frame(channel, data));
    }

    private static void print(String name, Frame frame) {
        if (frame.channel().equals("minecraft:register")) {
            System.out.println("[plugin-server] " + name + " registered " + String.join(", ",
                    new String(frame.data(), StandardCharsets.UTF_8).split("\0")));
        } else if (frame.channel().equals(DISPLAY) || frame.channel().equals(TEST)) {
            class_2540 buf = frame.buffer();
            StringBuilder text = new StringBuilder();
            while (buf.isReadable()) {
                String value = buf.method_19772();
                text.append(' ').append(value);
                if (value.equals("PONG") && buf.readableBytes() >= 8) {
                    text.append(" (sent ").append(System.currentTimeMillis() - buf.readLong()).append(" ms ago)");
                }
            }
            System.out.println("[plugin-server] " + name + " on " + frame.channel() + ":" + text);
        }
    }
}
