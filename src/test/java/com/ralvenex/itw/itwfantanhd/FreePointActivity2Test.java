package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.graphics.scene.ItemLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** A.11: the single free points. */
@RunWith(RobolectricTestRunner.class)
public class FreePointActivity2Test
{
    @Test
    public void slotsComeFromTheSettingsAWatchedAdClaimsItsPointsAndWithNoSlotLeftTheScreenGoesBack() throws Exception
    {
        SingleApp.player("Point", "10000");
        SingleApp.boot();
        Xa screen = Robolectric.buildActivity(FreePointActivity2.class).setup().get();
        SingleApp.next(screen);
        ItemLayer root = screen.sceneView.rootLayer;
        for (int slot = 3; slot <= 7; slot++)
            assertTrue(root.findById(1000 + slot).isEnabled());
        assertNull(root.findById(1012));
        assertTrue(root.findById(1101).isEnabled());

        screen.handler.sendEmptyMessage(1004);
        SingleApp.next(screen);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SingleApp.runUntil(() -> SingleApp.prefs().getInt("Record_Free", -1) == 0);
        assertEquals("10100", SingleApp.prefs().getString("Record_Point", ""));
        assertEquals("Ann\nPoints: 10100", SingleApp.infoText(screen));
        assertFalse(root.findById(1004).isEnabled());       // slot 4 allows one a day

        SharedPreferences.Editor usedUp = SingleApp.prefs().edit();
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        for (int slot = 3; slot <= 7; slot++)
            usedUp.putString("FreePointDay" + slot, today).putInt("FreePointClaims" + slot, 9);
        usedUp.apply();
        screen = Robolectric.buildActivity(FreePointActivity2.class).setup().get();
        assertEquals(Xa_sgl.class.getName(), SingleApp.next(screen).getComponent().getClassName());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(CommonResources.ids.message);
        assertEquals(screen.getString(R.string.no_rewardvideo), toast.getText().toString());
    }
}
