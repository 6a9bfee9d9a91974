/*
 * Drives the single-player lobby through its handler messages and dialogs. It checks the
 * first-start nickname prompt, game start with its mode, network and closing-time rules, and the
 * screens behind each button. It also checks the record sync with the server and free-point
 * grants. serverPlayer creates players on the server side, setting swaps config values, and
 * SingleApp.runUntil waits for background sync. A fresh lobby is opened whenever the previous one
 * has already moved on to another screen.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.util.Xml;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.net.RecordResponse;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.ui.AlertDialogRes;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;

import org.axmol.lib.natives.ShadowXml;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** The single-player lobby. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class Xa_sglTest
{
    @Before
    public void setUp()
    {
        // Every test starts from the helper's default player profile; the first-start test clears
        // it again to reach the nickname prompt.
        SingleApp.player();
    }

    /** Gives the stand-in server a player with these games and points; returns its key. */
    private static String serverPlayer(long games, long points) throws Exception
    {
        SingleApp.serve();
        // The same map is sent as the request and then filled by the parsed reply, which is how
        // the UserKey read below gets into it.
        Map<String, String> records = new HashMap<>();
        records.put("Nickname", "Ann");
        records.put("PlayCount", String.valueOf(games));
        records.put("Point", String.valueOf(points));
        RecordResponse reply = new RecordResponse(records);
        Xml.parse(ServerApi.request(0, "", records), reply);
        return records.get("UserKey");
    }

    @Test
    public void firstStartAsksForANicknameRefusingAnEmptyOneThenShowsItWithThePoints() throws Exception
    {
        SingleApp.prefs().edit().clear().apply();
        Xa lobby = (Xa) SingleApp.start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pressing OK while the field is still empty must leave the dialog open.
        dialog.findViewById(AlertDialogRes.positive).performClick();
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(CommonResources.ids.nickname)).setText(" Bo ");
        // Spaces around the name are trimmed, so " Bo " is stored and shown as "Bo"; a new player
        // starts with 10000 points.
        dialog.findViewById(AlertDialogRes.positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Bo\nPoints: 10000", SingleApp.infoText(lobby));
        // then the records are synced: the server gives this device its key and the records stay
        SingleApp.runUntil(() -> !SingleApp.prefs().getString("UserKey", "").isEmpty());
        assertEquals("Bo", SingleApp.prefs().getString("Record_Nickname", ""));
        assertEquals("10000", SingleApp.prefs().getString("Record_Point", ""));
    }

    /** Runs initGame again, as the splash does, with this setting in place of the shipped one. */
    private static void setting(final int id, final Object value)
    {
        // Only the two resource getters are overridden. Any other id, or the other getter for this
        // id, falls through to the shipped value. value must be a Boolean or a String to match the
        // getter that asks for id.
        final Resources shipped = DebugLog.context.getResources();
        final Resources changed = new Resources(shipped.getAssets(), shipped.getDisplayMetrics(), shipped.getConfiguration())
        {
            @Override
            public boolean getBoolean(int res) { return res == id ? (Boolean) value : super.getBoolean(res); }

            @Override
            public String getString(int res) { return res == id ? (String) value : super.getString(res); }
        };
        // initGame reads its settings through DebugLog.context, so wrapping that context is what
        // makes the changed Resources visible; the wrapper stays in place for the rest of the
        // test.
        DebugLog.context = new ContextWrapper(DebugLog.context)
        {
            @Override
            public Resources getResources() { return changed; }
        };
        AppConfig.initGame();
    }

    @Test
    public void startAsksTheModeAndStartsTheGameUnlessOfflineWhereRequiredOrPastTheClosingTime() throws Exception
    {
        Xa lobby = (Xa) SingleApp.start();
        // Message 1001 starts a game: a mode dialog opens, and choosing item 2 sets
        // GameState.mode, saves it under SingleFanTanMode and starts FanTanActivity.
        lobby.handler.sendEmptyMessage(1001);
        AlertDialog dialog = SingleApp.alert();
        ((Spinner) dialog.findViewById(R.id.mode)).setSelection(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(FanTanActivity.class.getName(), SingleApp.nextScreen(lobby));
        assertEquals(2, GameState.mode);
        assertEquals(2, SingleApp.prefs().getLong("SingleFanTanMode", 0));

        setting(R.bool.network_required, true);
        // With network required and no active network, the lobby opened next shows the neednetwork
        // alert and starts no screen.
        shadowOf((ConnectivityManager) lobby.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        lobby = SingleApp.open(Xa_sgl.class);
        lobby.handler.sendEmptyMessage(1001);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(lobby.getString(R.string.neednetwork), ((TextView) alert.findViewById(AlertDialogRes.message)).getText().toString());
        assertNull(SingleApp.next(lobby));

        // A closing time that has already passed sends the same lobby to a page=13 link instead of
        // the game, without reopening the lobby.
        setting(R.string.close_time, "20000101T000000");
        lobby.handler.sendEmptyMessage(1001);
        assertTrue(SingleApp.next(lobby).getDataString().contains("page=13"));
    }

    @Test
    public void buttonsBackAndMenuLeadToTheirScreens() throws Exception
    {
        SingleApp.boot();
        // Each pair is a handler message and the screen it must start; a fresh lobby is opened for
        // each route because the previous one has already left.
        Object[][] routes = {{0, Xa_w.class}, {1002, Xa_sglrc.class}, {1003, Xa_sglrk.class}, {1006, FreePointActivity2.class}};
        for (Object[] route : routes)
        {
            Xa lobby = SingleApp.open(Xa_sgl.class);
            lobby.handler.sendEmptyMessage((Integer) route[0]);
            assertEquals(((Class<?>) route[1]).getName(), SingleApp.nextScreen(lobby));
        }
        Xa lobby = SingleApp.open(Xa_sgl.class);
        // Message 1004 opens a page=1 link; message 900 starts something that must be consumed
        // with next, and choice 4 through SingleApp.choose then leads to Xa_b.
        lobby.handler.sendEmptyMessage(1004);
        assertTrue(SingleApp.next(lobby).getDataString().contains("page=1"));
        lobby.handler.sendEmptyMessage(900);
        SingleApp.next(lobby);
        SingleApp.choose(4);
        assertEquals(Xa_b.class.getName(), SingleApp.nextScreen(lobby));
    }

    @Test
    public void syncAsksWhenTheServerHoldsMoreGamesThenTakesItsCopyOrKeepsTheLocalOne() throws Exception
    {
        // The server holds 9 games and 20000 points against 2 local games, so the lobby asks which
        // copy to keep; OK takes the server's, and the info line then shows its nickname and
        // points.
        String key = serverPlayer(9, 20000);
        SingleApp.prefs().edit().putString("UserKey", key).putString("Record_PlayCount", "2").apply();
        Xa lobby = (Xa) SingleApp.start();
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        SingleApp.runUntil(() -> "9".equals(SingleApp.prefs().getString("Record_PlayCount", "")));
        assertEquals("Ann\nPoints: 20000", SingleApp.infoText(lobby));

        // another device with fewer games keeps its own: the server then takes them without asking
        key = serverPlayer(9, 20000);
        // SingleRecord_Check is removed so this start asks again, and Cancel keeps the local count
        // of 1.
        SingleApp.prefs().edit().putString("UserKey", key).putString("Record_PlayCount", "1").remove("SingleRecord_Check").apply();
        SingleApp.start();
        SingleApp.answer(DialogInterface.BUTTON_NEGATIVE);
        final String held = key;
        final Map<String, String> fewer = new HashMap<>();
        fewer.put("PlayCount", "0");
        // The wait polls the server with a PlayCount of 0 until its reply no longer carries code
        // 101.
        SingleApp.runUntil(() -> !ServerApi.request(0, held, fewer).contains("code=\"101\""));
        assertEquals("1", SingleApp.prefs().getString("Record_PlayCount", ""));
    }

    @Test
    public void freePointsDueAreAddedOnceAndTheGrantIsCleared() throws Exception
    {
        String key = serverPlayer(0, 10000);
        // The grant is credited under "ad_" plus the player's key.
        ServerApi.creditReward("ad_" + key, 4, 2);
        SingleApp.prefs().edit().putString("UserKey", key).apply();
        Xa lobby = (Xa) SingleApp.start();
        // getInt's default of 1 keeps the wait going while Record_Free is absent, and it ends once
        // the lobby has stored 0.
        SingleApp.runUntil(() -> SingleApp.prefs().getInt("Record_Free", 1) == 0);
        // Points are stored encoded, so decodeLong is needed before they can be compared.
        long points = AppConfig.decodeLong(SingleApp.prefs().getString("Record_Point", ""));
        assertTrue(points > 10000);
        assertEquals("Ann\nPoints: " + points, SingleApp.infoText(lobby));

        // with the grant cleared, a new lobby asks no more: its tasks run in place here
        ServerApi.creditReward("ad_" + key, 4, 2);
        // With tasks running inline, two seconds of idling covers the new lobby's work, so an
        // unchanged total shows that the second grant was not added.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SingleApp.open(Xa_sgl.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(points, AppConfig.decodeLong(SingleApp.prefs().getString("Record_Point", "")));
    }
}
