package com.ralvenex.itw.itwfantanhd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.ui.AlertDialogRes;
import com.ralvenex.itw.commonlib.util.DebugLog;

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
 * The shared dialogs (JOBS A.21), with the resources registered as the splash screen does.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedDialogsTest {
    private Activity activity;
    private final boolean[] changed = new boolean[1];

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DebugLog.init(activity);
        AppConfig.prefsName = "test";
        AppConfig.gameId = 6;
        CommonResources.strings.alertOk = R.string.alert_dlg_ok;
        CommonResources.strings.alertCancel = R.string.alert_dlg_cancel;
        CommonResources.strings.alertExitTitle = R.string.alert_dlg_exittitle;
        CommonResources.strings.alertExitAppMsg = R.string.alert_dlg_exitappmsg;
        CommonResources.strings.alertChangeLanguage = R.string.alert_dlg_changelanguage;
        CommonResources.strings.sayThank = R.string.say_thank;
        CommonResources.strings.titleLanguage = R.string.title_language;
        CommonResources.strings.titleService = R.string.title_service;
        CommonResources.strings.tipsService = R.string.tips_service;
        CommonResources.strings.tipsNickname = R.string.tips_nickname;
        CommonResources.strings.errorService1 = R.string.error_service1;
        CommonResources.drawables.iconHappy = R.drawable.icon_happy;
        CommonResources.drawables.iconNeutral = R.drawable.icon_neutral;
        CommonResources.drawables.iconSad = R.drawable.icon_sad;
        CommonResources.layouts.language = R.layout.language;
        CommonResources.layouts.nickname = R.layout.nickname;
        CommonResources.layouts.service = R.layout.service;
        CommonResources.layouts.notify = R.layout.notify;
        CommonResources.ids.language = R.id.language;
        CommonResources.ids.nickname = R.id.nickname;
        CommonResources.ids.contact = R.id.contact;
        CommonResources.ids.service = R.id.service;
        CommonResources.ids.message = R.id.message;
        CommonResources.arrays.languageArray = R.array.language;
        CommonResources.arrays.serviceArray = R.array.service;
        AlertDialogRes.layout = R.layout.alertdialog;
        AlertDialogRes.title = R.id.title;
        AlertDialogRes.icon = R.id.icon;
        AlertDialogRes.message = R.id.message;
        AlertDialogRes.body = R.id.body;
        AlertDialogRes.positive = R.id.positive;
        AlertDialogRes.negative = R.id.negative;
        AlertDialogRes.neutral = R.id.neutral;
        AlertDialogRes.animationStyle = R.style.PauseDialogAnimation;
    }

    private static Dialog click(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private Xa_b openConfirmation() {
        AppConfig.confirmExit(activity, Xr_n.class, Xa_b.class);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(Xa_b.class, intent).setup().get();
    }

    @Test
    public void exitConfirmationCancelReturnsAndOkEndsTheApp() {
        Xa_b confirm = openConfirmation();
        assertTrue(activity.isFinishing());
        click(AlertDialogRes.negative);
        assertEquals(Activity.class.getName(),
                shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());

        confirm = openConfirmation();
        click(AlertDialogRes.positive);
        Intent exit = shadowOf(confirm).getNextStartedActivity();
        assertEquals(Xr_n.class.getName(), exit.getComponent().getClassName());
        Xr_n thanks = Robolectric.buildActivity(Xr_n.class, exit).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(thanks.isFinishing());
        assertNull(AppConfig.musicPlayer);
    }

    @Test
    public void nicknameIsStoredAndAnEmptyOneRefused() {
        AppConfig.nickname = "";
        AppConfig.showNicknameDialog(activity, true, new AppConfig.NicknameListener() {
            @Override
            public void onNicknameSet(boolean c) {
                changed[0] = c;
            }
        });
        assertTrue(click(AlertDialogRes.positive).isShowing());
        assertEquals("", AppConfig.nickname);

        EditText edit = ShadowDialog.getLatestDialog().findViewById(R.id.nickname);
        edit.setText(" Ann ");
        assertFalse(click(AlertDialogRes.positive).isShowing());
        assertEquals("Ann", AppConfig.nickname);
        assertTrue(changed[0]);
        assertEquals("Ann", activity.getSharedPreferences("test", Context.MODE_PRIVATE)
                .getString("Record_Nickname", ""));
    }

    @Test
    public void languageChoiceIsStored() {
        Locale before = Locale.getDefault();
        AppConfig.showLanguageDialog(activity);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.language)).setSelection(1);
        click(AlertDialogRes.positive);
        Locale.setDefault(before);
        assertEquals("zh-TW", activity.getSharedPreferences("test", Context.MODE_PRIVATE)
                .getString("Language", ""));
    }

    @Test
    public void serviceMessageGoesToTheMailApp() {
        AppConfig.openService(activity, false);
        assertTrue(click(AlertDialogRes.positive).isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.contact)).setText("help");
        click(AlertDialogRes.positive);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help\n\n" + AppConfig.nickname, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void toastAndAlertShowTheirText() {
        AppConfig.showToast(activity, "");
        assertEquals(0, ShadowToast.shownToastCount());
        AppConfig.showToast(activity, "hello");
        assertEquals("hello", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.message)).getText().toString());

        AppConfig.showAlert(activity, "Title", "Body");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("Body", ((TextView) alert.findViewById(R.id.message)).getText().toString());
        assertFalse(click(AlertDialogRes.positive).isShowing());
    }
}
