/*
 * Polls the running processes every 2000 ms and sets AppConfig.vendingFound once a foreground
 * process named com.android.vending is seen. onStartCommand schedules the first check, each run
 * reschedules itself, and onDestroy cancels the pending run. The flag is only ever set to true
 * here and is never cleared.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.util.List;

public class RunningAppDetectService extends Service
{
    /**
     * Created along with the service, so it uses the looper of the thread that constructs the
     * service, and every check runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable checkVendingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
                // getRunningAppProcesses may return null; this run then ends, checking again later.
                if (runningApps == null)
                {
                    handler.postDelayed(this, 2000);
                    return;
                }

                for (ActivityManager.RunningAppProcessInfo processInfo : runningApps)
                {
                    // Only a foreground process with importanceReasonCode 0 can match. The break
                    // stops the scan at the first match, but the run still reschedules below.
                    if ((processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) &&
                            processInfo.importanceReasonCode == 0) {
                        if (processInfo.processName.equals("com.android.vending"))
                        {
                            AppConfig.vendingFound = true;
                            DebugLog.log("Vending Found.");
                            break;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                DebugLog.log(e);
            }

            // Reached after a normal scan or a caught exception, so a failing check keeps polling.
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        handler.postDelayed(checkVendingRunnable, 2000);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Removes the pending check, which ends the chain of self-posts along with the service.
        handler.removeCallbacks(checkVendingRunnable);
        super.onDestroy();
    }
}
