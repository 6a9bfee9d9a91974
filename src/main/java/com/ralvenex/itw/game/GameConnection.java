package com.ralvenex.itw.game;

import android.os.Handler;
import android.os.Looper;

import com.ralvenex.itw.callback.ConnectionListener;
import com.ralvenex.itw.callback.GameEventListener;
import com.ralvenex.itw.callback.LoginCallback;
import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.protocol.command.CommandCodec;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The connection to the game server: a socket with a writer thread, which sends the frames of
 * GameState.sendQueue, and a reader thread. Both live as long as the socket. The reader answers
 * the login, keeps the table's session and players in GameState, hands the notices of 1015 and
 * 1016 to GameState.gameListener and puts every other frame on GameState.receiveQueue for the
 * game view. Frames are lines of UTF-8 text (CommandCodec).
 */
public class GameConnection {
    private static final int TIMEOUT = 10000;

    private volatile Socket socket = null;
    private volatile boolean loggedIn = false;
    private boolean seated = false;

    /**
     * Opens the socket, starts both threads and sends the login (1000 key, nickname). Blocks, so
     * it runs off the main thread; false when the server cannot be reached.
     */
    public boolean connect(String host, int port, String loginKey) {
        close();
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), TIMEOUT);
        }
        catch (Exception e) {
            DebugLog.log(e);
            return false;
        }
        loggedIn = false;
        socket = s;
        GameState.running = true;
        GameState.receiving = true;
        new Thread(new Runnable() {
            public void run() {
                write(s);
            }
        }, "GameWriter").start();
        new Thread(new Runnable() {
            public void run() {
                read(s);
            }
        }, "GameReader").start();
        send(CommandCodec.frame(1000, loginKey, AppConfig.nickname));
        return true;
    }

    /**
     * Queues a frame for the writer; line breaks in user text become spaces. Dropped when there
     * is no connection.
     */
    public void send(String frame) {
        synchronized (GameState.sendQueue) {
            if (socket != null) {
                GameState.sendQueue.add(frame.replace('\r', ' ').replace('\n', ' '));
                GameState.sendQueue.notifyAll();
            }
        }
    }

    /**
     * Closes the socket; a second call does nothing. The threads end without reporting a loss.
     */
    public void close() {
        Socket s = socket;
        socket = null;
        synchronized (GameState.sendQueue) {
            GameState.sendQueue.notifyAll();
        }
        if (s != null) {
            try {
                s.close();
            }
            catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Asks for a seat at the table sessionId (0 any) and waits for the table's session (2002).
     * Blocks, so it runs off the main thread; false when no seat came.
     */
    public boolean join(int sessionId) {
        synchronized (GameState.receiveQueue) {
            GameState.receiveQueue.clear();
        }
        synchronized (this) {
            seated = false;
            send(CommandCodec.frame(2001, sessionId));
            long end = System.currentTimeMillis() + TIMEOUT;
            while (!seated && socket != null && System.currentTimeMillis() < end) {
                try {
                    wait(100);
                }
                catch (InterruptedException e) {
                    break;
                }
            }
            return seated;
        }
    }

    private void write(Socket s) {
        try {
            Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
            while (true) {
                String frame;
                synchronized (GameState.sendQueue) {
                    while (socket == s && GameState.sendQueue.isEmpty()) {
                        GameState.sendQueue.wait();
                    }
                    if (socket != s) {
                        return;
                    }
                    frame = GameState.sendQueue.removeFirst();
                }
                out.write(frame + "\n");
                out.flush();
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private void read(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(),
                    "UTF-8"));
            for (String frame; (frame = in.readLine()) != null; ) {
                receive(frame);
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
        }
        if (socket == s) {
            close();
            lost();
        }
    }

    /**
     * The socket died by itself: after the login the listener is told, during it the login
     * screen shows 11024.
     */
    private void lost() {
        if (loggedIn) {
            ConnectionListener listener = GameState.connectionListener;
            if (listener != null) {
                listener.onConnectionLost();
            }
        }
        else {
            refuse(11024, "");
        }
    }

    private void refuse(int code, String message) {
        final LoginCallback screen = GameState.serverScreen;
        AppConfig.loginErrorCode = code;
        if (message.length() > 0) {
            GameState.errorMessage = message;
        }
        if (screen != null) {
            post(new Runnable() {
                public void run() {
                    screen.resetLoginState();
                    screen.scheduleLoginError();
                }
            });
        }
    }

    private void receive(String frame) {
        final String[] f = CommandCodec.fields(frame);
        final GameEventListener listener = GameState.gameListener;
        Session session = GameState.session;
        switch ((int) CommandCodec.decodeId(frame)) {
        case 1000:
            // login: code 0 or an error code, and a text that wins over the code's
            final LoginCallback screen = GameState.serverScreen;
            loggedIn = Integer.parseInt(f[0]) == 0;
            if (!loggedIn) {
                close();
                refuse(Integer.parseInt(f[0]), f[1]);
            }
            else if (screen != null) {
                post(new Runnable() {
                    public void run() {
                        screen.dismissProgressDialog();
                        screen.openLoginScreen();
                    }
                });
            }
            break;
        case 2002:
            // sessionId, seat, host, buy-in, speed, rounds, mode, exchange, note, password,
            // note locked, password locked, round options
            session.reset();
            session.setNetworkGame(true);
            GameState.sessionId = Integer.parseInt(f[0]);
            GameState.seat = Integer.parseInt(f[1]);
            GameState.isHost = "1".equals(f[2]);
            session.buyIn = Long.parseLong(f[3]);
            session.speed = Integer.parseInt(f[4]);
            session.rounds = Integer.parseInt(f[5]);
            session.setMode(Integer.parseInt(f[6]));
            session.exchangeCard = "1".equals(f[7]);
            GameState.note = f[8];
            GameState.password = f[9];
            GameState.noteLocked = "1".equals(f[10]);
            GameState.passwordLocked = "1".equals(f[11]);
            GameState.roundOptions.clear();
            for (String rounds : f[12].split(",")) {
                GameState.roundOptions.add(Integer.valueOf(rounds));
            }
            synchronized (this) {
                seated = true;
                notifyAll();
            }
            break;
        case 2003:
            // seat, player id, points, inactive, role
            int seat = Integer.parseInt(f[0]);
            session.setPlayerId(seat, Integer.parseInt(f[1]));
            session.points[seat] = Long.parseLong(f[2]);
            session.getPlayer(seat).inactive = "1".equals(f[3]);
            session.roleIds[seat] = Integer.parseInt(f[4]);
            break;
        case 2004:
            GameState.password = f[0];
            GameState.note = f[1];
            break;
        case 3001:
            // round, lead seat, mode, the own cards; the others hold the rest, unseen
            GameTable table = new GameTable(1, session.getPlayerCount());
            int[][] hands = new int[table.playerCount][];
            hands[GameState.seat] = new int[13];
            String[] own = f[3].split(",");
            boolean[] known = new boolean[52];
            for (int i = 0; i < own.length; i++) {
                known[hands[GameState.seat][i] = Integer.parseInt(own[i])] = true;
            }
            for (int i = 0, card = 0; i < table.playerCount; i++) {
                if (i != GameState.seat) {
                    hands[i] = new int[13];
                    for (int n = 0; n < 13; card++) {
                        if (!known[card]) {
                            hands[i][n++] = card;
                        }
                    }
                }
            }
            table.leadSeat = Integer.parseInt(f[1]);
            table.mode = Integer.parseInt(f[2]);
            table.deal(hands);
            session.setMode(table.mode);
            GameState.table = table;
            queue(frame);
            break;
        case 1015:
            // type, title, message
            if (listener != null) {
                post(new Runnable() {
                    public void run() {
                        AppConfig.PendingNotify notify = new AppConfig.PendingNotify();
                        notify.type = Integer.parseInt(f[0]);
                        notify.title = f[1];
                        notify.message = f[2];
                        listener.enqueueMessage(notify);
                    }
                });
            }
            break;
        case 1016:
            if (listener != null) {
                post(new Runnable() {
                    public void run() {
                        listener.returnToMenu();
                    }
                });
            }
            break;
        default:
            queue(frame);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void queue(String frame) {
        synchronized (GameState.receiveQueue) {
            GameState.receiveQueue.add(frame);
            GameState.receiveQueue.notifyAll();
        }
    }
}
