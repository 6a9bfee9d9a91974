/*
 * Shows the exit confirmation dialog over Xa's black layout. OK dismisses it and switches to the
 * class passed in the "exitScreen" extra. Cancel calls cancel(), so the cancel listener handles
 * both the button and any other cancel the same way.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.ui.AlertDialogRes;

/**
 * Exit confirmation, opened by AppConfig.confirmExit: OK goes on to the exit screen, Cancel back to
 * AppConfig.returnActivity.
 */
public class Xa_b extends Xa
{
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Skipped for an uninitialised app or a restored activity, as in the other screens.
        if (AppConfig.gameId == 0 || savedInstanceState != null)
            return;

        final Class<?> exitScreen = (Class<?>) getIntent().getSerializableExtra("exitScreen");
        dialog = AlertDialogRes.create(this, CommonResources.drawables.iconSad,
                getString(CommonResources.strings.alertExitTitle),
                getString(CommonResources.strings.alertExitAppMsg), null);
        AlertDialogRes.setButton(dialog, AlertDialogRes.positive, getString(CommonResources.strings.alertOk),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Dismissing does not fire the cancel listener, so OK never also switches
                        // to returnActivity.
                        dialog.dismiss();
                        switchActivity(exitScreen);
                    }
                });
        AlertDialogRes.setButton(dialog, AlertDialogRes.negative, getString(CommonResources.strings.alertCancel),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // cancel() runs the OnCancelListener below, which performs the actual
                        // switch.
                        dialog.cancel();
                    }
                });
        // Cancel and the back key both return.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                switchActivity(AppConfig.returnActivity);
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy()
    {
        // Closes the dialog if the activity is destroyed while it is still up.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }
}
