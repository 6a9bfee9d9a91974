/*
 * Runs the online lobby and table against a local GameServer over a real socket. Each test boots
 * the app, starts the server, clears GameState, asks ServerApi for the server list and connects,
 * and tearDown closes the connection before stopping the server. openTable taps the lobby's join
 * button and builds the Xa_gnet that its intent names. sent blocks until the server has received a
 * given frame, so every check on outgoing frames waits for that frame to arrive. Server notices
 * are pushed with game.notice, and each one is read back as a toast or as the screen opened next.
 */
package com.ralvenex.itw.itwfantanhd;

import static com.ralvenex.itw.itwfantanhd.ServerLoginTest.dialogMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.game.GameState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;

/** The lobby and the online table over a live connection to the game stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTableTest
{
    private GameServer game;

    @Before
    public void setUp() throws Exception
    {
        SingleApp.boot();
        AppConfig.gameId = 1;
        // The server is created with port 0, and the connection uses the port that port() reports.
        game = new GameServer(0);
        // GameState is cleared before the connection starts, so that nothing left over from a
        // previous test is sent over it.
        GameState.clearState();
        ServerApi.requestServerList();
        GameState.connection.connect("127.0.0.1", game.port(), GameState.loginKey);
    }

    @After
    public void tearDown() throws Exception
    {
        GameState.connection.close();
        game.stop();
    }

    /** The lobby's join button seats the player and opens the table. */
    private ActivityController<Xa_gnet> openTable() throws Exception
    {
        Xa_lb lobby = SingleApp.open(Xa_lb.class);
        SingleApp.tap(lobby.sceneView, 640, 360);
        Intent table = SingleApp.waitForNext(lobby);
        assertEquals(Xa_gnet.class.getName(), table.getComponent().getClassName());
        // The table is built from the lobby's own intent, so whatever the lobby put in its extras
        // reaches Xa_gnet.
        return Robolectric.buildActivity(Xa_gnet.class, table).setup();
    }

    /** The n-th frame with this id that the game server received. */
    private String[] sent(long id, int n) throws Exception
    {
        // Frames are counted per id from 1, so n is 1 for the first frame with that id, 2 for the
        // second, and so on.
        SingleApp.runUntil(() -> game.received(id, n) != null);
        return game.received(id, n);
    }

    private static String toast() throws Exception
    {
        SingleApp.runUntil(() -> ShadowToast.getLatestToast() != null);
        String text = SingleApp.toast();
        // The reset means that the next call waits for a new toast instead of returning this one
        // again.
        ShadowToast.reset();
        return text;
    }

    @Test
    public void theTableShowsPauseAndResumeSend3037AndExitSends3005() throws Exception
    {
        ActivityController<Xa_gnet> controller = openTable();
        Xa_gnet table = controller.get();
        SingleApp.runUntil(() -> GameState.table != null);
        // The table has arrived once seat 0 holds 13 cards and seat 3 has 10000 points.
        assertEquals(13, GameState.table.getHand(0).length);
        assertEquals(10000, GameState.session.points[3]);
        // 3037 goes out with "0","1" when the table opens, with "0","0" on pause and with "0","1"
        // again on resume, so frames 1 to 3 follow that order.
        assertArrayEquals(new String[] {"0", "1"}, sent(3037, 1));

        controller.pause();
        assertArrayEquals(new String[] {"0", "0"}, sent(3037, 2));
        controller.resume();
        assertArrayEquals(new String[] {"0", "1"}, sent(3037, 3));

        table.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        // Leaving only after the confirmation sends 3005 with "1","0" and returns to the lobby.
        assertArrayEquals(new String[] {"1", "0"}, sent(3005, 1));
        assertEquals(Xa_lb.class.getName(), SingleApp.nextScreen(table));
    }

    @Test
    public void theHostsNewPasswordAndNoteSend2004OnOneLine() throws Exception
    {
        Xa_gnet table = openTable().get();
        MenuItem option = new MenuItem();
        option.setId(R.id.menu_option);
        table.onMenuItemSelected(option);
        AlertDialog dialog = SingleApp.alert();
        ((EditText) dialog.findViewById(R.id.pass)).setText("secret");
        ((EditText) dialog.findViewById(R.id.note)).setText("friends\nonly");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The line break in the note becomes a space, so that the note fits on one line of the
        // frame.
        assertArrayEquals(new String[] {"secret", "friends only"}, sent(2004, 1));

        // With the password locked only the note is edited, yet the second 2004 still carries
        // "secret".
        GameState.passwordLocked = true;     // a locked password goes out as it stands
        table.onMenuItemSelected(option);
        dialog = SingleApp.alert();
        ((EditText) dialog.findViewById(R.id.note)).setText("all welcome");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new String[] {"secret", "all welcome"}, sent(2004, 2));
    }

    @Test
    public void eachServerNoticeShowsItsMessageOrMovesToItsScreen() throws Exception
    {
        ActivityController<Xa_gnet> controller = openTable();
        Xa_gnet table = controller.get();
        game.notice(1006, "cheating");
        assertEquals(table.getString(R.string.games_kickreson, "cheating"), toast());
        game.notice(1008);
        assertEquals(table.getString(R.string.games_kicksystemmaintenance), toast());
        game.notice(1011, "Welcome");
        assertEquals("Welcome", toast());
        game.notice(1015, 1, "News", "A new table is open");
        assertEquals("News\nA new table is open", toast());
        // 1012 makes the client send 1017 with "2" and go back to the lobby.
        game.notice(1012);
        assertArrayEquals(new String[] {"2"}, sent(1017, 1));
        assertEquals(Xa_lb.class.getName(), SingleApp.nextScreen(table));

        long[][] routes = {{1013}, {1016}};
        for (long[] route : routes)
        {
            // Each route needs a table of its own, so the previous activity is destroyed before
            // the next one is opened.
            controller.destroy();
            controller = openTable();
            game.notice(route[0]);
            assertEquals(Xa_w.class.getName(), SingleApp.nextScreen(controller.get()));
        }
        // After a notice that leads to Xa_w, join(0) returns false on the connection.
        assertFalse(GameState.connection.join(0));
    }

    @Test
    public void aDroppedConnectionShowsTheErrorAndGoesToXa_w() throws Exception
    {
        Xa_gnet table = openTable().get();
        // When the server cuts the socket, the loseconnection error is shown, and its positive
        // answer leads to Xa_w.
        game.drop();
        assertEquals(table.getString(R.string.error_login_loseconnection), dialogMessage());
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Xa_w.class.getName(), SingleApp.nextScreen(table));
    }

    @Test
    public void theLobbysBackClosesTheConnection() throws Exception
    {
        Xa_lb lobby = SingleApp.open(Xa_lb.class);
        lobby.onBackPressed();
        assertEquals(Xa_w.class.getName(), SingleApp.nextScreen(lobby));
        // Back from the lobby also closes the connection, so the later join(0) fails.
        assertFalse(GameState.connection.join(0));
    }
}
