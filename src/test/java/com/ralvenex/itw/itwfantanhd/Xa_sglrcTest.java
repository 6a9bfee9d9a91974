/*
 * Exercises the personal record page: the HTML it renders from the stored records, and the itwjs:
 * links its WebViewClient intercepts for save, restore and reset. Each link opens a dialog that is
 * answered through SingleApp.answer, and server results are awaited with runUntil.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The personal record page. */
@RunWith(RobolectricTestRunner.class)
public class Xa_sglrcTest
{
    @Test
    public void pageShowsTheRecordsSavesThemUnderAKeyRestoresByItRefusesBadKeysAndResets() throws Exception
    {
        SingleApp.player("Point", "12345", "PlayTime", "90061");
        SingleApp.boot();
        Xa page = SingleApp.open(Xa_sglrc.class);
        // The record WebView is the second child of the page's root layout.
        WebView web = (WebView) page.rootLayout.getChildAt(1);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<td>Points</td><td>12345</td>"));
        // PlayTime 90061 is shown as days and clock time: 86400 + 3600 + 60 + 1 gives "1
        // 01:01:01".
        assertTrue(html.contains("<td>1 01:01:01</td>"));
        assertFalse(html.contains("Role"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, "itwjs:save");
        // Confirming the save stores the key the server returns under RecordKey. The neutral
        // button of the next dialog shows that key in the code field and starts a chooser, whose
        // wrapped mail intent carries the key in its text.
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        SingleApp.runUntil(() -> !SingleApp.prefs().getString("RecordKey", "").isEmpty());
        String key = SingleApp.prefs().getString("RecordKey", "");
        AlertDialog shown = SingleApp.answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(key, ((EditText) shown.findViewById(R.id.code)).getText().toString());
        Intent mail = SingleApp.next(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(key));

        // Points are changed locally so that restoring by the saved key can be seen to bring back
        // 12345, both in the preferences and in the reloaded page.
        SingleApp.prefs().edit().putString("Record_Point", "1").apply();
        client.shouldOverrideUrlLoading(web, "itwjs:restore");
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        SingleApp.runUntil(() -> "12345".equals(SingleApp.prefs().getString("Record_Point", "")));
        SingleApp.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("12345"));

        // a key of 0 or of more than 30 characters is not sent: no answer comes (tasks run in place here)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The toast count is taken before the bad keys are tried, so an unchanged count after
        // idling shows that no answer arrived.
        int toasts = ShadowToast.shownToastCount();
        for (String bad : new String[] {"", "K".repeat(31)})
        {
            client.shouldOverrideUrlLoading(web, "itwjs:restore");
            ((EditText) SingleApp.alert().findViewById(R.id.code)).setText(bad);
            SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(toasts, ShadowToast.shownToastCount());

        // Reset returns to the lobby and drops the records, but keeps the nickname.
        client.shouldOverrideUrlLoading(web, "itwjs:reset");
        SingleApp.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Xa_sgl.class.getName(), SingleApp.nextScreen(page));
        assertFalse(SingleApp.prefs().contains("Record_Point"));
        assertEquals("Ann", SingleApp.prefs().getString("Record_Nickname", ""));
    }
}
