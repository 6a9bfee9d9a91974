package com.ralvenex.itw.itwfantanhd;

import static com.ralvenex.itw.itwfantanhd.ServerLoginTest.dialogMessage;
import static com.ralvenex.itw.itwfantanhd.ServerLoginTest.next;
import static com.ralvenex.itw.itwfantanhd.ServerLoginTest.tapCentre;
import static com.ralvenex.itw.itwfantanhd.ServerLoginTest.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.GameServer;
import standin.WebServer;

/** A.18 and the lobby: the online table over a live connection to the game stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTableTest
{
    private WebServer web;
    private GameServer game;

    @Before
    public void setUp() throws Exception
    {
        DebugLog.init(RuntimeEnvironment.getApplication());
        AppConfig.initGame();
        AppConfig.gameId = 1;
        CommonResources.layouts.notify = R.layout.notify;
        CommonResources.ids.message = R.id.message;
        web = new WebServer(0);
        AppConfig.webServerUrl = web.url();
        game = new GameServer(0);
        GameState.clearState();
        ServerApi.requestServerList();
        GameState.connection.connect("127.0.0.1", game.port(), GameState.loginKey);
    }

    @After
    public void tearDown() throws Exception
    {
        GameState.connection.close();
        game.stop();
        web.stop();
    }

    /** The lobby's join button seats the player and opens the table. */
    private ActivityController<Xa_gnet> openTable() throws Exception
    {
        Xa_lb lobby = Robolectric.buildActivity(Xa_lb.class).setup().get();
        tapCentre(lobby);
        until(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent table = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Xa_gnet.class.getName(), table.getComponent().getClassName());
        return Robolectric.buildActivity(Xa_gnet.class, table).setup();
    }

    /** The n-th frame with this id that the game server received. */
    private String[] sent(long id, int n) throws InterruptedException
    {
        until(() -> game.received(id, n) != null);
        return game.received(id, n);
    }

    private static String toast() throws InterruptedException
    {
        until(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        ShadowToast.reset();
        return ((TextView) toast.getView().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void theTableShowsPauseAndResumeSend3037AndExitSends3005() throws Exception
    {
        ActivityController<Xa_gnet> controller = openTable();
        Xa_gnet table = controller.get();
        until(() -> GameState.table != null);
        assertEquals(13, GameState.table.getHand(0).length);
        assertEquals(10000, GameState.session.points[3]);
        assertArrayEquals(new String[] {"0", "1"}, sent(3037, 1));

        controller.pause();
        assertArrayEquals(new String[] {"0", "0"}, sent(3037, 2));
        controller.resume();
        assertArrayEquals(new String[] {"0", "1"}, sent(3037, 3));

        table.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new String[] {"1", "0"}, sent(3005, 1));
        assertEquals(Xa_lb.class.getName(), next(table));
    }

    @Test
    public void theHostsNewPasswordAndNoteSend2004OnOneLine() throws Exception
    {
        Xa_gnet table = openTable().get();
        MenuItem option = new MenuItem();
        option.setId(R.id.menu_option);
        table.onMenuItemSelected(option);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pass)).setText("secret");
        ((EditText) dialog.findViewById(R.id.note)).setText("friends\nonly");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new String[] {"secret", "friends only"}, sent(2004, 1));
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
        game.notice(1012);
        assertArrayEquals(new String[] {"2"}, sent(1017, 1));
        assertEquals(Xa_lb.class.getName(), next(table));

        long[][] routes = {{1013}, {1016}};
        for (long[] route : routes)
        {
            controller.destroy();
            controller = openTable();
            game.notice(route[0]);
            assertEquals(Xa_w.class.getName(), next(controller.get()));
        }
        assertFalse(GameState.connection.join(0));
    }

    @Test
    public void aDroppedConnectionShowsTheErrorAndGoesToXa_w() throws Exception
    {
        Xa_gnet table = openTable().get();
        game.drop();
        assertEquals(table.getString(R.string.error_login_loseconnection), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Xa_w.class.getName(), next(table));
    }

    @Test
    public void theLobbysBackClosesTheConnection() throws Exception
    {
        Xa_lb lobby = Robolectric.buildActivity(Xa_lb.class).setup().get();
        lobby.onBackPressed();
        assertEquals(Xa_w.class.getName(), next(lobby));
        assertFalse(GameState.connection.join(0));
    }
}
