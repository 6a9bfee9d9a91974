package klib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import org.axmol.cpp.AppActivity;
import org.axmol.lib.natives.NativeLog;
import org.axmol.lib.natives.ShadowPlatformFunc;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlatformFunc.class)
public class PlatformFuncTest {
    private Activity activity;

    @Before
    public void setUp() {
        NativeLog.clear();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceCalls() {
        assertTrue(PlatformFunc.getOSName().endsWith("] 35"));
        assertEquals("1.0.1", PlatformFunc.getVersion());
        assertEquals(activity.getResources().getDisplayMetrics().density, PlatformFunc.getDensity(), 0f);
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, 2).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals("2,90", PlatformFunc.getBatteryStatus());

        PlatformFunc.makePhoneCall("+1 (555) 010-0000");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:15550100000", dial.getDataString());
        assertTrue(PlatformFunc.shareText("Fan Tan", "play with me"));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("play with me", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appSetIdArrivesThroughNative() throws Exception {
        PlatformFunc.getAppSetID();
        for (int i = 0; i < 1500 && NativeLog.last("nativeAppSetID") == null; i++) {
            Thread.sleep(20);
            idle();
        }
        Object[] res = NativeLog.last("nativeAppSetID");
        assertEquals(36, ((String) res[1]).length());
    }

    @Test
    public void alertConfirmAnswersOnce() {
        PlatformFunc.showAlertConfirm("Leave the table?");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(false, NativeLog.last("nativeAlertConfirmResult")[0]);
    }

    @Test
    public void downloadReportsPathOrName() {
        PlatformFunc.downloadFile("http://127.0.0.1/get?n=*deck.png");
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(0));
        assertEquals("http://127.0.0.1/get?", request.getUri().toString());
        // another download ends first: this one is still pending
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 5L));
        idle();
        assertNull(NativeLog.last("nativeDownloadFileComplete"));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        Object[] res = NativeLog.last("nativeDownloadFileComplete");
        assertEquals(true, res[0]);
        assertTrue(((String) res[2]).endsWith("/Download/deck.png"));
    }

    @Test
    public void notificationAlarmPostsNotification() {
        PlatformFunc.setNotification("Fan Tan", "Collect 500 free chips", 0, 60, 7);
        PlatformFunc.setNotification("Fan Tan", "Your table is ready", 0xff0000ff, 3600, 7);   // the latest stands
        AlarmManager alarm = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarm).peekNextScheduledAlarm();
        assertEquals(ShadowSystem.currentTimeMillis() + 3600 * 1000L, scheduled.getTriggerAtMs());
        shadowOf(alarm).fireAlarm(scheduled);
        idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("Your table is ready", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xff0000ff, n.color);
        assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        PlatformFunc.setNotification("Fan Tan", "again", 0, 60, 7);
        PlatformFunc.setNotification("Fan Tan", "other", 0, 60, 8);
        PlatformFunc.cancelNotification(7);
        assertEquals(1, shadowOf(alarm).getScheduledAlarms().size());
    }

    @Test
    public void profileStorageAndMerge() {
        PlatformFunc.setProfileString("name", "Ann");
        PlatformFunc.setProfileInt("coins", 5);
        PlatformFunc.setProfileBool("sound", true);
        assertEquals("Ann", PlatformFunc.getProfileString("name", ""));
        assertEquals(5, PlatformFunc.getProfileInt("coins", 0));
        assertTrue(PlatformFunc.getProfileBool("sound", false));
        // another type under the key gives the default
        assertEquals(-1, PlatformFunc.getProfileInt("name", -1));

        activity.getSharedPreferences("old", 0).edit().putInt("coins", 9).putLong("since", 3L).putStringSet("tags", Set.of("a")).commit();
        PlatformFunc.mergeProfileFrom("old");
        SharedPreferences own = activity.getSharedPreferences(activity.getPackageName(), 0);
        assertEquals(9, own.getInt("coins", 0));
        assertEquals("Ann", own.getString("name", ""));
        assertEquals(3L, own.getLong("since", 0));
        assertNull(own.getStringSet("tags", null));
    }

    @Test
    public void analyticsEventNeedsAValueForEachKey() {
        PlatformFunc.firebaseLogEvent("game_end", "result\1score", "win\u00017");
        PlatformFunc.firebaseLogEvent("game_start", "mode\1level", "single\1");
        assertEquals(1, ShadowLog.getLogsForTag("FA").size());
        assertEquals("Logging event: name=game_end, params={result=win, score=7}", ShadowLog.getLogsForTag("FA").get(0).msg);
    }
}
