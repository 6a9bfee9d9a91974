// Stand-in for the game server (a game's server is not rebuilt): a socket server on 127.0.0.1
// that speaks the client's frames (CommandCodec, one line each). It accepts a login (1000) whose
// key the web stand-in's server list issued and refuses any other key with 11022. A join (2001)
// seats the player at seat 0 of a table with three computer roles, sends the session (2002), the
// players (2003) and the player's cards of a GameTable deal (3001). It keeps what the player
// sends: away or back (3037, echoed), leaving the table (3005), the exit notices (1017) and, from
// the host, the password and note (2004, echoed). A test makes it send a notice or drop the
// connection. It also answers the web stand-in's "serverlist" request with the running servers.
package standin;

import com.ralvenex.itw.commonlib.protocol.command.CommandCodec;
import com.ralvenex.itw.game.GameTable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    private static final Set<String> keys = ConcurrentHashMap.newKeySet();
    private static final List<GameServer> running = new CopyOnWriteArrayList<GameServer>();
    private static final AtomicInteger issued = new AtomicInteger();

    static {
        WebServer.handlers.put("serverlist", fields -> {
            String key = fields.get("userkey") + "#" + issued.incrementAndGet();
            keys.add(key);
            StringBuilder reply = new StringBuilder("<result code=\"100\" key=\""
                    + WebServer.escape(key) + "\">");
            int id = 0;
            for (GameServer server : running) {
                id++;
                reply.append("<server id=\"" + id + "\" name=\"Stand-in " + id
                        + "\" host=\"127.0.0.1\" port=\"" + server.port() + "\" zone=\"0\""
                        + " currentCount=\"" + server.players.size() + "\" maxCount=\"100\""
                        + " status=\"0\" weight=\"25\" iconNumber=\"" + id
                        + "\" extraText=\"\"/>");
            }
            return reply + "</result>";
        });
    }

    private final ServerSocket server;
    private final List<Player> players = new CopyOnWriteArrayList<Player>();
    private final List<String> frames = new CopyOnWriteArrayList<String>();
    private volatile String password = "", note = "";

    private static class Player {
        Socket socket;
        Writer out;
        boolean seated;
    }

    /**
     * Starts on 127.0.0.1 at the given port (0 picks a free one) and joins the server list.
     */
    public GameServer(int port) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        running.add(this);
        new Thread(this::accept, "GameServer").start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws Exception {
        running.remove(this);
        server.close();
        drop();
    }

    /**
     * Closes every player's connection.
     */
    public void drop() throws Exception {
        for (Player p : players) {
            p.socket.close();
        }
    }

    /**
     * Sends a notice to every player, e.g. 1006 (kicked, reason), 1008 (maintenance), 1012 (back
     * to the lobby), 1011 (a text).
     */
    public void notice(long id, Object... fields) {
        for (Player p : players) {
            send(p, CommandCodec.frame(id, fields));
        }
    }

    /**
     * The fields of the n-th frame with this id that the players sent, or null.
     */
    public String[] received(long id, int n) {
        int count = 0;
        for (String frame : frames) {
            if (CommandCodec.decodeId(frame) == id && ++count == n) {
                return CommandCodec.fields(frame);
            }
        }
        return null;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Player p = new Player();
                p.socket = server.accept();
                p.out = new OutputStreamWriter(p.socket.getOutputStream(), "UTF-8");
                new Thread(() -> serve(p), "GamePlayer").start();
            }
            catch (Exception e) {
                // closed
            }
        }
    }

    private void serve(Player p) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    p.socket.getInputStream(), "UTF-8"));
            for (String frame; (frame = in.readLine()) != null; ) {
                frames.add(frame);
                answer(p, (int) CommandCodec.decodeId(frame), CommandCodec.fields(frame));
            }
        }
        catch (Exception e) {
            // dropped
        }
        players.remove(p);
    }

    private void answer(Player p, int id, String[] f) {
        switch (id) {
        case 1000:
            // key, nickname
            if (keys.contains(f[0])) {
                players.add(p);
                send(p, CommandCodec.frame(1000, 0, ""));
            }
            else {
                send(p, CommandCodec.frame(1000, 11022, ""));
            }
            break;
        case 2001:
            // session id, 0 for any table
            int sessionId = Integer.parseInt(f[0]) == 0 ? 1 : Integer.parseInt(f[0]);
            GameTable table = new GameTable(1, 4);
            table.start(sessionId, 0);
            p.seated = true;
            send(p, CommandCodec.frame(2002, sessionId, 0, 1, 1000, 1, 0, table.mode, 0, note,
                    password, 0, 0, "0,8,16"));
            for (int seat = 0; seat < 4; seat++) {
                send(p, CommandCodec.frame(2003, seat, table.getPlayerId(seat), 10000, 0,
                        table.roleIds[seat]));
            }
            String hand = Arrays.toString(table.getHand(0)).replaceAll("[\\[\\] ]", "");
            send(p, CommandCodec.frame(3001, 1, table.leadSeat, table.mode, hand));
            break;
        case 3037:
            // seat, 0 away or 1 back: told to the table
            send(p, CommandCodec.frame(3037, f[0], f[1]));
            break;
        case 3005:
            // session id, seat
            p.seated = false;
            break;
        case 2004:
            // password, note; the only player at a table is its host
            if (p.seated) {
                password = f[0];
                note = f[1];
                send(p, CommandCodec.frame(2004, password, note));
            }
            break;
        }
    }

    private static void send(Player p, String frame) {
        synchronized (p) {
            try {
                p.out.write(frame + "\n");
                p.out.flush();
            }
            catch (Exception e) {
                // the player is gone
            }
        }
    }

    /**
     * Runs the stand-ins alone: the game server at the first argument's port (default 2104, the
     * port of the default server entry) and the web server at the second's (default 8080).
     */
    public static void main(String[] args) throws Exception {
        GameServer game = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 2104);
        WebServer web = new WebServer(args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("game stand-in at 127.0.0.1:" + game.port() + ", web stand-in at "
                + web.url());
    }
}
