package standin.game;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.class_1255;
import net.minecraft.class_3222;

/**
 * Runs the stand-in game as a program: a dedicated server, or a client, on loopback TCP. Settings
 * (system properties): port (25565), host (localhost) for the client.
 */
public final class Runner {
    private static volatile List<Renderer.Quad> lastFrame = List.of();

    private Runner() {}

    /**
     * A loader's program: "server" (the current folder is the game folder; players named in the ops
     * setting, comma-separated, are operators) or "client NAME" (its game folder is ./NAME).
     */
    public static void main(String[] args, Consumer<Server> startServer, Consumer<Client> startClient) {
        if (args.length == 1 && args[0].equals("server")) {
            Server server = new Server(Path.of("").toAbsolutePath(), Set.copyOf(List.of(System.getProperty("ops", "").split(","))));
            startServer.accept(server);
            server(server);
        } else if (args.length == 2 && args[0].equals("client")) {
            Client client = new Client(Path.of(args[1]).toAbsolutePath());
            startClient.accept(client);
            client(client, args[1]);
        } else {
            System.err.println("usage: server | client NAME");
            System.exit(2);
        }
    }

    /** Runs a started server: its console on standard input (stop ends it), players over TCP. */
    public static void server(Server server) {
        int port = Integer.getInteger("port", 25565);
        try {
            // Binds only to loopback, unlike the real dedicated server, which listens on all
            // interfaces when no server address is configured.
            ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            System.out.println("[server] listening on " + socket.getLocalSocketAddress());
            daemon("accept", () -> {
                while (true) {
                    TcpConnection connection = new TcpConnection(socket.accept());
                    class_3222[] player = new class_3222[1];
                    connection.listen(frame -> server.server.execute(() -> {
                        if (frame.channel().equals(TcpConnection.LOGIN)) {
                            player[0] = server.join(frame.buffer().method_19772(), connection);
                            System.out.println("[server] " + player[0].method_5477().getString() + " joined");
                        } else if (player[0] != null) {
                            server.receive(player[0], frame);
                        }
                    }), () -> server.server.execute(() -> {
                        if (player[0] == null) return;
                        server.leave(player[0]);
                        System.out.println("[server] " + player[0].method_5477().getString() + " left");
                    }));
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        console(server.server, line -> {
            String command = line.trim();
            // Ends the process at once with System.exit(0); the real dedicated server's stop
            // command saves the worlds and disconnects the players before exiting.
            if (command.equals("stop")) System.exit(0);
            if (!command.isEmpty()) server.console(command.startsWith("/") ? command.substring(1) : command);
        });
        loop(server::tick);
    }

    /**
     * Runs a started client as the player NAME: joins the server, then reads lines from standard
     * input: /commands, hud, screenshot FILE.png, complete TEXT, quit.
     */
    public static void client(Client client, String name) {
        try {
            TcpConnection connection = new TcpConnection(
                    new Socket(System.getProperty("host", "localhost"), Integer.getInteger("port", 25565)));
            connection.send(Frame.of(TcpConnection.LOGIN, name));
            client.mc.execute(() -> client.join(connection));
            connection.listen(frame -> client.mc.execute(() -> client.receive(frame)), () -> client.mc.execute(() -> {
                client.leave();
                System.out.println("[client] disconnected");
            }));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        console(client.mc, input -> {
            String line = input.startsWith("complete ") ? input : input.trim();
            if (line.startsWith("/")) {
                client.command(line);
            } else if (line.equals("hud")) {
                lastFrame.forEach(quad -> System.out.println("[hud] " + quad));
                if (lastFrame.isEmpty()) System.out.println("[hud] nothing drawn");
            } else if (line.startsWith("screenshot ")) {
                Renderer.screenshot(lastFrame, client.mc.method_22683(), Path.of(line.substring(11).trim()));
                System.out.println("[client] screenshot written");
            } else if (line.startsWith("complete ")) {
                System.out.println("[complete] " + String.join(" ", client.complete(line.substring(9))));
            } else if (line.equals("quit")) {
                client.leave();
                System.exit(0);
            } else if (!line.isBlank()) {
                System.out.println("[client] commands: /COMMAND, hud, screenshot FILE.png, complete TEXT, quit");
            }
        });
        loop(() -> {
            client.tick();
            lastFrame = client.render(1f);
        });
    }

    /** Standard input, one line a task on the game's thread. */
    private static void console(class_1255 game, Consumer<String> handler) {
        daemon("console", () -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            while ((line = in.readLine()) != null) {
                String input = line;
                game.execute(() -> handler.accept(input));
            }
        });
    }

    /** The game's thread: 20 ticks a second. */
    private static void loop(Runnable tick) {
        while (true) {
            long start = System.nanoTime();
            tick.run();
            long wait = 50 - (System.nanoTime() - start) / 1_000_000;
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private interface IoTask {
        void run() throws IOException;
    }

    private static void daemon(String name, IoTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                System.out.println("[" + name + "] " + e.getMessage());
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
