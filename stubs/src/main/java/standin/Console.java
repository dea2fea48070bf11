// Stand-in for the Paper server's console: the start of Alignments here. Not part of the Paper API.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Starts the stand-in server in the folder given, with the plugins on the class path (and Lifesaver or Teamwork
 * after --with), ticks it 20 times a second and reads console lines: join, quit and op a player,
 * "player: command" to run a command as that player, stop, or any console command.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "server").getCanonicalFile();
        String[] extras = args.length > 2 && args[1].equals("--with")
                ? Arrays.stream(args[2].split(",")).map(name -> "dev/thunder/minecraftplugins/" + name.trim().toLowerCase(Locale.ROOT) + "/plugin.yml").toArray(String[]::new)
                : new String[0];
        Server server = new Server(folder);
        server.setEcho(true);
        System.out.println("Stand-in server in " + folder);
        server.loadPlugins(extras);
        server.enablePlugins();

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (java.io.IOException ignored) {
                // The console closed: stop as below.
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                if (!handle(server, line.trim())) {
                    server.stop();
                    System.out.println("Server stopped.");
                    return;
                }
            }
            server.tick();
            Thread.sleep(50L);
        }
    }

    private static boolean handle(Server server, String line) {
        String[] words = line.split(" +", 2);
        if (line.isEmpty()) {
            return true;
        }
        if (line.equals("stop")) {
            return false;
        }
        if (words.length == 2 && words[0].equals("join")) {
            server.join(words[1]);
            System.out.println(words[1] + " joined the game");
            return true;
        }
        int colon = line.indexOf(": ");
        String playerName = words.length == 2 && (words[0].equals("quit") || words[0].equals("op")) ? words[1]
                : colon > 0 ? line.substring(0, colon) : null;
        Player player = playerName == null ? null : server.getPlayerExact(playerName);
        if (playerName != null && player == null) {
            System.out.println("No player " + playerName + " is online.");
        } else if (words[0].equals("quit") && colon < 0) {
            server.quit(player);
            System.out.println(player.getName() + " left the game");
        } else if (words[0].equals("op") && colon < 0) {
            player.setOp(true);
            System.out.println("Made " + player.getName() + " a server operator");
        } else {
            CommandSender sender = player == null ? server.getConsoleSender() : player;
            if (!server.dispatchCommand(sender, player == null ? line : line.substring(colon + 2))) {
                System.out.println("Unknown command.");
            }
        }
        return true;
    }
}
