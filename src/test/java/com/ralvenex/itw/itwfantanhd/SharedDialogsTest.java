/*
 * Tests the dialogs and helpers in AppConfig on a plain Activity after boot: the exit confirmation
 * in Xa_b and the closing screen Xr_n, the language choice, the service message, and the toast and
 * alert. click presses a button of the latest dialog by id and idles the main looper, so the
 * button's handler has run before the checks.
 */
package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.ui.AlertDialogRes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Locale;

/**
 * The shared dialogs, with the resources registered by the boot; the nickname dialog
 * is tested through the lobby's first start (Xa_sglTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDialogsTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SingleApp.boot();
        activity = SingleApp.open(Activity.class);
    }

    /**
     * Returns the dialog so that callers can check whether the click closed it.
     */
    private static Dialog click(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private Xa_b openConfirmation() {
        // confirmExit starts Xa_b; the intent it started is used to build that screen.
        AppConfig.confirmExit(activity, Xr_n.class, Xa_b.class);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Xa_b.class, intent).setup().get();
    }

    @Test
    public void exitConfirmationCancelReturnsAndOkEndsTheApp() throws Exception {
        Xa_b confirm = openConfirmation();
        // The calling screen finishes as soon as the confirmation opens.
        assertTrue(activity.isFinishing());
        click(AlertDialogRes.negative);
        // Cancel reopens the screen that asked, here the plain Activity class.
        assertEquals(Activity.class.getName(), SingleApp.nextScreen(confirm));

        confirm = openConfirmation();
        click(AlertDialogRes.positive);
        // OK starts Xr_n, which is then built from the intent it was given.
        Intent exit = shadowOf(confirm).getNextStartedActivity();
        assertEquals(Xr_n.class.getName(), exit.getComponent().getClassName());
        Xr_n thanks = Robolectric.buildActivity(Xr_n.class, exit).setup().get();
        // Two seconds of looper time let Xr_n finish itself and release the music player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(thanks.isFinishing());
        assertNull(AppConfig.musicPlayer);
    }

    @Test
    public void languageChoiceIsStored() {
        // The default locale is saved and put back after the dialog so that the choice does not
        // carry into later tests.
        Locale before = Locale.getDefault();
        AppConfig.showLanguageDialog(activity);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.language)).setSelection(1);
        click(AlertDialogRes.positive);
        Locale.setDefault(before);
        // Item 1 of the spinner is stored as "zh-TW" under Language.
        assertEquals("zh-TW", SingleApp.prefs().getString("Language", ""));
    }

    @Test
    public void serviceMessageGoesToTheMailApp() {
        AppConfig.openService(activity, false);
        // OK with the contact field empty keeps the dialog open and starts nothing.
        assertTrue(click(AlertDialogRes.positive).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.contact)).setText("help");
        click(AlertDialogRes.positive);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail text is the entered message, then a blank line, then the nickname.
        assertEquals("help\n\n" + AppConfig.nickname, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void toastAndAlertShowTheirText() {
        ShadowToast.reset();
        AppConfig.showToast(activity, "");
        // An empty message shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        AppConfig.showToast(activity, "hello");
        assertEquals("hello", SingleApp.toast());

        AppConfig.showAlert(activity, "Title", "Body");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Body", ((TextView) alert.findViewById(R.id.message)).getText().toString());
        // OK closes the alert.
        assertFalse(click(AlertDialogRes.positive).isShowing());
    }
}
