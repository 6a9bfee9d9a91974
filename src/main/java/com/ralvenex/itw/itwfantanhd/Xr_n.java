/*
 * Ends the app: shows a centred white thanks text, releases the shared music player and sound
 * pool, and clears their AppConfig fields. After 1.5 seconds it calls finishAffinity, which
 * finishes this activity and those below it in the task.
 */
package com.ralvenex.itw.itwfantanhd;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;

/**
 * The exit screen: thanks the player, stops music and sounds and ends the app.
 */
public class Xr_n extends Xa
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Skipped for an uninitialised app or a restored activity, as in the other screens.
        if (AppConfig.gameId == 0 || savedInstanceState != null)
            return;

        TextView thanks = new TextView(this);
        thanks.setText(CommonResources.strings.sayThank);
        thanks.setTextColor(Color.WHITE);
        thanks.setTextSize(28);
        thanks.setGravity(Gravity.CENTER);
        rootLayout.addView(thanks);

        if (AppConfig.musicPlayer != null)
        {
            AppConfig.musicPlayer.release();
            // Nulling the field makes the null checks in Xa's onPause and onResume skip the
            // released player.
            AppConfig.musicPlayer = null;
        }
        if (AppConfig.soundPool != null)
        {
            AppConfig.soundPool.release();
            AppConfig.soundPool = null;
        }

        // The thanks stay on screen for a moment before the app ends.
        handler = new Handler();
        // Stored in handler, so Xa.onDestroy removes this pending runnable if the activity is
        // destroyed first; the delay is 1500 ms.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finishAffinity();
            }
        }, 1500);
    }
}
