/*
 * Reads the battery state from the sticky battery broadcast, as a percentage and a charging flag,
 * and posts a battery value to the web server.
 */
package com.ralvenex.itw.commonlib.status;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.util.HashMap;
import java.util.Map;

public class BatteryReporter {
    public static BatteryStatus readStatus() {
        BatteryStatus status = new BatteryStatus();
        // With a null receiver, registerReceiver only returns the last sticky intent and registers
        // nothing, so there is nothing to unregister later.
        Intent battery = DebugLog.context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            if (level >= 0 && scale > 0) {
                // Integer division rounds down: a level of 45 on a scale of 50 gives 90. Missing
                // extras leave the level at -1.
                status.level = level * 100 / scale;
            }
            int state = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging.
            status.charging = state == BatteryManager.BATTERY_STATUS_CHARGING
                    || state == BatteryManager.BATTERY_STATUS_FULL;
        }
        return status;
    }

    /**
     * Sends the battery value to the web server: 0..99 percent, 100 full, 255 charging,
     * -1 unknown.
     */
    public static void report(int batteryValue) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("value", String.valueOf(batteryValue));
        // The call blocks until the server answers or times out, and its reply is ignored.
        ServerApi.post("battery", fields);
    }
}
