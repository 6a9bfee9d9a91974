package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A.9: the personal record page. */
@RunWith(RobolectricTestRunner.class)
public class Xa_sglrcTest
{
    private static AlertDialog answer(int button)
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        return dialog;
    }

    @Test
    public void pageShowsTheRecordsSavesThemUnderAKeyRestoresByItRefusesBadKeysAndResets() throws Exception
    {
        SingleApp.player("Point", "12345", "PlayTime", "90061");
        SingleApp.boot();
        Xa page = Robolectric.buildActivity(Xa_sglrc.class).setup().get();
        WebView web = (WebView) page.rootLayout.getChildAt(1);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<td>Points</td><td>12345</td>"));
        assertTrue(html.contains("<td>1 01:01:01</td>"));
        assertFalse(html.contains("Role"));
        WebViewClient client = shadowOf(web).getWebViewClient();

        client.shouldOverrideUrlLoading(web, "itwjs:save");
        answer(DialogInterface.BUTTON_POSITIVE);
        SingleApp.runUntil(() -> !SingleApp.prefs().getString("RecordKey", "").isEmpty());
        String key = SingleApp.prefs().getString("RecordKey", "");
        AlertDialog shown = answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(key, ((EditText) shown.findViewById(R.id.code)).getText().toString());
        Intent mail = SingleApp.next(page).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(key));

        SingleApp.prefs().edit().putString("Record_Point", "1").apply();
        client.shouldOverrideUrlLoading(web, "itwjs:restore");
        answer(DialogInterface.BUTTON_POSITIVE);
        SingleApp.runUntil(() -> "12345".equals(SingleApp.prefs().getString("Record_Point", "")));
        SingleApp.runUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL().data.contains("12345"));

        // a key of 0 or of more than 30 characters is not sent: no answer comes
        int toasts = ShadowToast.shownToastCount();
        for (String bad : new String[] {"", "K".repeat(31)})
        {
            client.shouldOverrideUrlLoading(web, "itwjs:restore");
            ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.code)).setText(bad);
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        SingleApp.runFor(500);
        assertEquals(toasts, ShadowToast.shownToastCount());

        client.shouldOverrideUrlLoading(web, "itwjs:reset");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Xa_sgl.class.getName(), SingleApp.waitForNext(page).getComponent().getClassName());
        assertFalse(SingleApp.prefs().contains("Record_Point"));
        assertEquals("Ann", SingleApp.prefs().getString("Record_Nickname", ""));
    }
}
