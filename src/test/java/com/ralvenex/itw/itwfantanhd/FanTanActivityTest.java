/*
 * Drives the single-player fan-tan screen under Robolectric: each test starts from a booted app, a
 * saved player and a FanTanActivity that has been set up, and it reaches into that activity's
 * gameView and handler directly. The tests post the screen's own handler messages, step its looper
 * with SingleApp.next and answer its dialogs. They then check the static GameState and AppConfig
 * and the saved preferences. Because that state is static and shared, each test sets the values it
 * relies on, and tearDown clears GameState.running.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.game.GameState;

import org.axmol.lib.natives.ShadowXml;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The single game. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class FanTanActivityTest
{
    /**
     * Kept so that a test can move the same activity through pause and resume.
     */
    private ActivityController<FanTanActivity> controller;
    private FanTanActivity game;

    @Before
    public void setUp() throws Exception
    {
        // The player record and the boot come before the activity is built, and adFlags is cleared
        // before it, so onCreate reads these values.
        SingleApp.player();
        SingleApp.boot();
        AppConfig.adFlags = 0;
        controller = Robolectric.buildActivity(FanTanActivity.class).setup();
        game = controller.get();
    }

    @After
    public void tearDown()
    {
        GameState.running = false;      // ends the game loops of this test's screens
    }

    @Test
    public void aPlayedRoundSavesPointsAndCountersThatTheLobbyShows() throws Exception
    {
        // Zero delays let the AI turns and the turn pauses run without waiting, so a whole round
        // ends within runUntil's polling.
        GameState.aiDelayMin = GameState.aiDelayMax = GameState.turnDelayMin = GameState.turnDelayMax = 0;
        // autoPlay is set while holding the view's lock, which is the same lock the GameViewTest
        // handler takes before calling turnDown.
        synchronized (game.gameView.lock)
        {
            game.gameView.autoPlay = true;
        }
        // SingleRecord_Update is the last flag waited for; by then the count, the covered cards
        // and the points of the round have been written.
        SingleApp.runUntil(() -> SingleApp.prefs().getBoolean("SingleRecord_Update", false));
        assertTrue(GameState.table.isRoundOver());
        assertEquals("1", SingleApp.prefs().getString("Record_PlayCount", ""));
        assertEquals(String.valueOf(GameState.table.getCoveredCount(0)), SingleApp.prefs().getString("Record_TotalCoveredCardNum", ""));
        // Record_Point is stored encoded, so it is compared only after AppConfig.decodeLong; the
        // result must equal seat 0's session points.
        long points = AppConfig.decodeLong(SingleApp.prefs().getString("Record_Point", ""));
        assertEquals(GameState.session.points[0], points);

        // A lobby opened afterwards reads the same saved points, so its info text ends with the
        // value decoded above.
        Xa lobby = SingleApp.open(Xa_sgl.class);
        assertEquals("Ann\nPoints: " + points, SingleApp.infoText(lobby));
    }

    @Test
    public void menuSwitchesSoundAutoPlayAndModeAndTheBackKeyLeavesAfterAsking() throws Exception
    {
        AppConfig.soundEnabled = true;
        // Each menu round posts 10004 and steps the looper before choose picks an entry: entry 1
        // flips sound and saves "Sound", entry 2 turns on autoPlay, entry 3 opens the mode dialog.
        game.handler.sendEmptyMessage(10004);
        SingleApp.next(game);
        SingleApp.choose(1);
        assertFalse(AppConfig.soundEnabled);
        assertFalse(SingleApp.prefs().getBoolean("Sound", true));

        game.handler.sendEmptyMessage(10004);
        SingleApp.next(game);
        SingleApp.choose(2);
        assertTrue(game.gameView.autoPlay);

        game.handler.sendEmptyMessage(10004);
        SingleApp.next(game);
        SingleApp.choose(3);
        AlertDialog dialog = SingleApp.alert();
        ((Spinner) dialog.findViewById(R.id.mode)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SingleApp.next(game);
        // Mode 1 from the spinner must reach all three places at once: the live GameState, the
        // view's nextMode and the saved SingleFanTanMode.
        assertEquals(1, GameState.mode);
        assertEquals(1, game.gameView.nextMode);
        assertEquals(1, SingleApp.prefs().getLong("SingleFanTanMode", 0));

        // while away the game plays on by itself
        game.gameView.autoPlay = false;
        // autoPlay is cleared first so that the true read after pause can only come from onPause.
        controller.pause();
        assertTrue(game.gameView.autoPlay);
        controller.resume();

        // The back key only asks; leaving for Xa_sgl happens after the positive answer.
        game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Xa_sgl.class.getName(), SingleApp.nextScreen(game));
    }

    @Test
    public void bannersFollowTheWeightsAndEveryNthRoundEndShowsTheInterstitial() throws Exception
    {
        // Every ad id and URL is set before SingleApp.open, so the new activity is built with
        // them.
        AppConfig.adFlags = 0x18000;
        AppConfig.adMobBannerId = "banner";
        AppConfig.adMobInterstitialId = "interstitial";
        AppConfig.fbBannerId = "fb";
        AppConfig.webAdUrl = AppConfig.webServerUrl + "ad";
        // With bannerInterval at 2, each pick calls showBannerAd twice before checking which
        // banner view holds ADBANNERID.
        AppConfig.bannerInterval = 2;
        AppConfig.interstitialInterval = 2;
        game = SingleApp.open(FanTanActivity.class);

        // Each row pairs an adWeights string with the banner class it must produce; the web banner
        // comes last, so it is the one checked below.
        Object[][] picks = {{"0,0,1", com.facebook.ads.AdView.class}, {"0,1", com.google.android.gms.ads.AdView.class}, {"1,0", WebView.class}};
        for (Object[] pick : picks)
        {
            AppConfig.adWeights = (String) pick[0];
            game.showBannerAd();
            game.showBannerAd();
            SingleApp.next(game);
            assertTrue(((Class<?>) pick[1]).isInstance(game.findViewById(R.id.ADBANNERID)));
        }
        WebView web = game.findViewById(R.id.ADBANNERID);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("&id=32768"));
        assertEquals(View.INVISIBLE, web.getVisibility());      // until its page has the ad title
        // The itw:close URL passed to the client must take the banner out of the layout
        // altogether.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "itw:close");
        assertNull(game.findViewById(R.id.ADBANNERID));

        AppConfig.adWeights = "0,1";
        // adState is static, so it is reset to -1 before showInterstitial loads one; after loading
        // it reads 1.
        FanTanActivity.adState = -1;
        game.showInterstitial();
        SingleApp.next(game);
        assertEquals(1, FanTanActivity.adState);
        // With interstitialInterval 2, the first round end leaves adState at 1, the second shows
        // the ad (-1), and closing it loads the next (1).
        game.tryShowInterstitial();
        assertEquals(1, FanTanActivity.adState);        // the first round end goes on at once
        game.tryShowInterstitial();
        assertEquals(-1, FanTanActivity.adState);       // the second shows it
        SingleApp.next(game);
        assertEquals(1, FanTanActivity.adState);        // closed: the next one is loaded
    }
}
