/*
 * Boots the app, then has Xa_svr fetch the server list from the web server and log in to a local
 * GameServer. The tests cover a login that reaches the lobby, a login key the server refuses, and
 * the fallback to the default host when the list is empty, whose connection then fails. tearDown
 * closes the game connection and stops the server.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.game.GameState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.GameServer;

/** The server list from the web stand-in, the login to the game stand-in, its errors. */
@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest
{
    private GameServer game;

    @Before
    public void setUp() throws Exception
    {
        SingleApp.boot();
        AppConfig.gameId = 1;
        // Cleared so that runUntil waits for the list this screen fetches, not one left by boot.
        AppConfig.serverList.clear();
        // Opened on port 0; the listed server's port must equal game.port().
        game = new GameServer(0);
    }

    @After
    public void tearDown() throws Exception
    {
        GameState.connection.close();
        game.stop();
    }

    /** Opens the server screen once its list has come, and taps the server in the middle. */
    private Xa_svr pickServer() throws Exception
    {
        Xa_svr screen = SingleApp.open(Xa_svr.class);
        // The list must hold exactly one server before the tap.
        SingleApp.runUntil(() -> AppConfig.serverList.size() == 1);
        // The centre of the 1280x720 design space, where the middle server sits.
        SingleApp.tap(screen.sceneView, 640, 360);
        return screen;
    }

    static String dialogMessage() throws Exception
    {
        return shadowOf(SingleApp.alert()).getMessage().toString();
    }

    @Test
    public void theListedServerLogsInAndOpensTheLobby() throws Exception
    {
        Xa_svr screen = pickServer();
        assertEquals(game.port(), AppConfig.serverList.get(0).port);
        assertEquals(Xa_lb.class.getName(), SingleApp.nextScreen(screen));
        // The first item the game server received must be the key held in GameState.
        assertEquals(GameState.loginKey, game.received(1000, 1)[0]);
    }

    @Test
    public void aKeyTheServerDidNotIssueIsRefusedWithItsMessage() throws Exception
    {
        Xa_svr screen = SingleApp.open(Xa_svr.class);
        SingleApp.runUntil(() -> AppConfig.serverList.size() == 1);
        // A key the server never issued; the message below starts the login for the listed server
        // id directly, without a tap.
        GameState.loginKey = "stale";
        screen.handler.obtainMessage(1001, AppConfig.serverList.get(0).id, 0).sendToTarget();
        assertEquals(screen.getString(R.string.error_login_wrongloginkey), dialogMessage());
        assertEquals(Xa_w.class.getName(), SingleApp.nextScreen(screen));
    }

    @Test
    public void anEmptyListFallsBackToTheDefaultHostAndItsDeadPortGives11001() throws Exception
    {
        // With the game server stopped, the list comes back empty and the screen falls back to the
        // default host.
        game.stop();
        Xa_svr screen = pickServer();
        assertEquals(AppConfig.defaultHost, AppConfig.serverList.get(0).host);
        assertEquals(2104, AppConfig.serverList.get(0).port);
        assertEquals(screen.getString(R.string.error_login_connectfailed), dialogMessage());
        // The failed connection is recorded as error code 11001.
        assertEquals(11001, AppConfig.loginErrorCode);

        screen.onBackPressed();
        assertEquals(Xa_s.class.getName(), SingleApp.nextScreen(screen));
    }
}
