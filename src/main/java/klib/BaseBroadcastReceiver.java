/*
 * Posts a notification each time the receiver fires, built from the intent's extras: a title, a
 * text, a color, and an integer code that serves as both the PendingIntent request code and the
 * notification id. On Android O and later it first registers a default-importance channel with
 * lights and vibration off, then builds the notification on that channel id. Tapping the
 * notification opens the org.axmol.cpp.AppActivity class, which is looked up by name at run time.
 * Any failure, such as a missing resource or activity class, is printed and no notification is
 * posted.
 */
package klib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class BaseBroadcastReceiver extends BroadcastReceiver {
    /**
     * Used when the intent carries no notification_request_code; all such notifications then share
     * id 0 and replace one another.
     */
    public static final int DEFAULT_CODE = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            var manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                Resources resources = context.getResources();
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String id = "NotificationChannel";
                    // The channel name is found by resource name; if app_name is absent,
                    // getIdentifier yields 0 and getString throws, which the outer catch swallows.
                    CharSequence name = context.getString(resources.getIdentifier("app_name", "string", context.getPackageName()));
                    NotificationChannel notificationChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setDescription("General Notification Channel");
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    manager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder builder;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(context, "NotificationChannel");
                } else {
                    builder = new NotificationCompat.Builder(context);
                }
                // The same code picks the PendingIntent slot and the notification id, so two posts
                // with one code share both.
                int requestCode = intent.getIntExtra("notification_request_code", DEFAULT_CODE);
                PendingIntent contentIntent;
                // Flags vary by API level: from M upward both branches include FLAG_IMMUTABLE,
                // which S and later require; older releases use FLAG_UPDATE_CURRENT instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    contentIntent = PendingIntent.getActivity(context, requestCode, new Intent(context, Class.forName("org.axmol.cpp.AppActivity")), PendingIntent.FLAG_IMMUTABLE);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    contentIntent = PendingIntent.getActivity(context, requestCode, new Intent(context, Class.forName("org.axmol.cpp.AppActivity")), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(context, requestCode, new Intent(context, Class.forName("org.axmol.cpp.AppActivity")), PendingIntent.FLAG_UPDATE_CURRENT);
                }
                builder.setContentIntent(contentIntent);
                builder.setContentTitle(intent.getStringExtra("notification_title"));
                builder.setContentText(intent.getStringExtra("notification_text"));
                builder.setAutoCancel(true);
                builder.setColor(intent.getIntExtra("notification_color", Color.GREEN));
                // The small icon is also resolved by name; a missing ic_mono mipmap gives id 0.
                builder.setSmallIcon(resources.getIdentifier("ic_mono", "mipmap", context.getPackageName()));
                Notification notification = builder.build();
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Any notification already shown under this code is removed before the new one is
                // posted under it.
                manager.cancel(requestCode); // cancels same like id again
                manager.notify(requestCode, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
