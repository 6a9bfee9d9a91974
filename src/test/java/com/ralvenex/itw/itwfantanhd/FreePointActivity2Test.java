/*
 * Checks the single-player free-points screen end to end with one saved player who starts at 10000
 * points. The lobby is started first and the test waits for the UserKey it saves. The test then
 * claims slot 4 on the screen itself, and the points rise to 10100. Next it claims slot 3, whose
 * points only show once a lobby is opened, raising them to 10200. Finally it marks every slot as
 * used up for today and expects the screen to leave at once with a toast.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The single free points. */
@RunWith(RobolectricTestRunner.class)
public class FreePointActivity2Test
{
    @Test
    public void slotsComeFromTheSettingsAWatchedAdClaimsItsPointsAndWithNoSlotLeftTheScreenGoesBack() throws Exception
    {
        SingleApp.player("Point", "10000");
        SingleApp.start();      // the lobby gets this device its key, under which the ads pay
        // The ad claims below need this key, so the test waits until UserKey is no longer empty
        // before opening the screen.
        SingleApp.runUntil(() -> !SingleApp.prefs().getString("UserKey", "").isEmpty());
        Xa screen = SingleApp.open(FreePointActivity2.class);
        SingleApp.next(screen);
        ItemLayer root = screen.sceneView.rootLayer;
        // Item ids are 1000 plus the slot number; slots 3 to 7 start enabled and id 1012 is not
        // built.
        for (int slot = 3; slot <= 7; slot++)
            assertTrue(root.findById(1000 + slot).isEnabled());
        assertNull(root.findById(1012));
        assertTrue(root.findById(1101).isEnabled());

        screen.handler.sendEmptyMessage(1004);
        SingleApp.next(screen);
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        // Record_Free moves from 0 to 1 between the two claims, so each runUntil waits for one
        // claim to be recorded.
        SingleApp.runUntil(() -> SingleApp.prefs().getInt("Record_Free", -1) == 0);
        assertEquals("10100", SingleApp.prefs().getString("Record_Point", ""));
        assertEquals("Ann\nPoints: 10100", SingleApp.infoText(screen));
        assertFalse(root.findById(1004).isEnabled());       // slot 4 allows one a day

        screen.handler.sendEmptyMessage(1003);              // an ad whose points the lobby collects
        SingleApp.next(screen);
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        SingleApp.runUntil(() -> SingleApp.prefs().getInt("Record_Free", 0) == 1);
        Xa lobby = SingleApp.open(Xa_sgl.class);
        // A slot 3 reward lands only when a lobby is open, so the test polls the lobby's text
        // until it shows 10200.
        SingleApp.runUntil(() -> SingleApp.infoText(lobby).equals("Ann\nPoints: 10200"));

        SharedPreferences.Editor usedUp = SingleApp.prefs().edit();
        // The day key uses yyyyMMdd with Locale.US, and a claim count of 9 on today's date marks
        // each slot as used up.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        for (int slot = 3; slot <= 7; slot++)
            usedUp.putString("FreePointDay" + slot, today).putInt("FreePointClaims" + slot, 9);
        usedUp.apply();
        screen = SingleApp.open(FreePointActivity2.class);
        assertEquals(Xa_sgl.class.getName(), SingleApp.nextScreen(screen));
        assertEquals(screen.getString(R.string.no_rewardvideo), SingleApp.toast());
    }
}
