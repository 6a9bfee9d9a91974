/*
 * Static helpers that native engine code calls to reach Android services, mostly through the
 * activity that AxmolEngine.getActivity() returns at the time of each call. Results go back either
 * as return values or, for work that finishes later (download completion, app set ID lookup,
 * confirm dialogs), through the native callback methods declared here. setNotification and
 * cancelNotification are paired by request code. The profile methods share one SharedPreferences
 * file named after the package. Lists of strings cross the native boundary joined by the '\1'
 * character, both for event parameters coming in and for file lists going out.
 */
package klib;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.google.android.gms.appset.AppSet;
import com.google.android.gms.appset.AppSetIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import klib.other.CryptText;


import org.axmol.lib.AxmolEngine;

public class PlatformFunc {

    /**
     * Holds the default hostname verifier as it was when this class was first loaded;
     * setHttpsAllowAll puts this captured value back as the process-wide default.
     */
    private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Receives the answer from the dialog shown by showAlertConfirm: true for the YES button,
     * false for NO.
     */
    public static native void nativeAlertConfirmResult(boolean res);

    /**
     * Removes an alarm set by setNotification with the same request code. The PendingIntent
     * rebuilt here targets the same receiver class with the same request code, and Android matches
     * PendingIntents without comparing extras, so the title and text need not be repeated. Any
     * failure, such as a null activity, is printed and swallowed.
     */
    public static void cancelNotification(int request_code){

        Activity activity = AxmolEngine.getActivity();

        try {
            AlarmManager alarm = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            if(alarm == null) return;
            int pendingIntentFlag;

            Intent intent = new Intent(activity, BaseBroadcastReceiver.class);
            // From S on, creating a PendingIntent requires an explicit mutability flag, hence the
            // split by SDK level; each branch builds the intent the same way and differs only in
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE;

                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, request_code, intent, pendingIntentFlag);
                alarm.cancel(pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, request_code, intent, pendingIntentFlag);
                    alarm.cancel(pendingIntent);
                } else {
                    pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, request_code, intent, pendingIntentFlag);
                    alarm.cancel(pendingIntent);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Schedules a one-off wake-up broadcast to BaseBroadcastReceiver trigger_time seconds from
     * now, carrying title, text, tag (stored as notification_color) and request code as extras.
     * The request code is both the PendingIntent request code and an extra, so calling again with
     * the same code replaces the earlier alarm and cancelNotification can remove it. Example:
     * trigger_time 3600 sets the alarm at the current wall-clock time plus 3,600,000 ms.
     */
    public static void setNotification(String title, String text, int tag, int trigger_time, int request_code){
        Activity activity = AxmolEngine.getActivity();

        try {
            AlarmManager alarm = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
            if(alarm == null) return;
            int pendingIntentFlag;

            Intent intent = new Intent(activity, BaseBroadcastReceiver.class);
            intent.putExtra("notification_title", title);
            intent.putExtra("notification_text", text);
            intent.putExtra("notification_color", tag);
            intent.putExtra("notification_request_code", request_code);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;

                PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, request_code, intent, pendingIntentFlag);
                // Cancelling first drops any alarm already queued under this request code before
                // the new one is set; FLAG_UPDATE_CURRENT lets an existing matching PendingIntent
                // take the new extras.
                alarm.cancel(pendingIntent);
                // trigger_time is multiplied by 1000L so the product is computed as a long; an int
                // product would overflow for delays above about 24.8 days (2,147,483 seconds).
                alarm.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + trigger_time * 1000L, pendingIntent);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    pendingIntentFlag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, request_code, intent, pendingIntentFlag);
                    alarm.cancel(pendingIntent);
                    alarm.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + trigger_time * 1000L, pendingIntent);
                } else {
                    pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, request_code, intent, pendingIntentFlag);
                    alarm.cancel(pendingIntent);
                    alarm.set(AlarmManager.RTC_WAKEUP,
                            System.currentTimeMillis() + trigger_time * 1000L, pendingIntent);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void initFunc(){
    }

    /**
     * Builds a parameter bundle by pairing the i-th key with the i-th value, all stored as
     * strings. Example: keys "level\1mode" and vals "3\1hard" give {level:"3", mode:"hard"}. If
     * the counts differ nothing is logged; split drops trailing empty pieces, so vals "3\1"
     * against two keys yields one value and the event is skipped. Any exception, including a null
     * argument, is printed and swallowed.
     */
    public static void firebaseLogEvent(String action, String keys, String vals){
        try {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AxmolEngine.getActivity());

            Bundle bundle = new Bundle();
            // keys and values arrive joined by '\1'
            String[] keys_arr = keys.split("\1");
            String[] vals_arr = vals.split("\1");
            if(keys_arr.length == vals_arr.length) {
                for(int i=0; i<keys_arr.length; i++){
                    bundle.putString(keys_arr[i], vals_arr[i]);
                }
                analytics.logEvent(action, bundle);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public static native void nativeSendFirebaseToken(String str_token);

    public static void registerFirebaseToken(){
    }

    public static void adjustLogEvent(String action, String keys, String vals){
    }

    public static String getOSName(){
        // Gives manufacturer, then model and product in brackets, then the SDK level, for example
        // "Maker [Model1,product1] 33"; Locale.US keeps the digits ASCII whatever the device
        // locale.
        return String.format(Locale.US, "%s [%s,%s] %d", Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.VERSION.SDK_INT);
    }

    public static String getOSVersion(){
        // The SDK integer as text, e.g. "33" for API 33, not the release name.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Returns cutout insets in pixels in the order bottom, left, right, top, and callers must
     * index by that order. On R and later the insets come from the current window metrics and are
     * reported even while bars are hidden. On P and Q values are filled only when the window uses
     * short-edges cutout mode and the cutout has at least one bounding rect. Below P, and in other
     * modes, all four stay 0.
     */
    public static int[] getCutout(){
        final Activity activity = AxmolEngine.getActivity();
        final int arr[] = new int[4];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics wm = activity.getWindowManager().getCurrentWindowMetrics();
            final Insets measuredInsets =
                    wm.getWindowInsets().getInsetsIgnoringVisibility( WindowInsets.Type.displayCutout() );
            arr[0] = measuredInsets.bottom;
            arr[1] = measuredInsets.left;
            arr[2] = measuredInsets.right;
            arr[3] = measuredInsets.top;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            final int cutoutMode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
            if( cutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES ) {
                final DisplayCutout displayCutout = activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if( displayCutout != null && displayCutout.getBoundingRects().size() != 0 ) {
                    arr[0] = displayCutout.getSafeInsetBottom();
                    arr[1] = displayCutout.getSafeInsetLeft();
                    arr[2] = displayCutout.getSafeInsetRight();
                    arr[3] = displayCutout.getSafeInsetTop();
                }
            }
        }

        return arr;
    }

    /**
     * Joins versionName and versionCode with a dot, e.g. name "1.4" and code 27 give "1.4.27";
     * returns "" if the package info cannot be read.
     */
    public static String getVersion(){
        try {
            Context ctx = AxmolEngine.getActivity();
            PackageInfo pkgInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            return pkgInfo.versionName + "." + pkgInfo.versionCode;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Toasts must be shown from the UI thread, so the call is posted there; a null activity
     * returns silently.
     */
    public static void showToast(String msg){

        final Activity activity = AxmolEngine.getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }

    /**
     * Opens a chooser for sharing and returns true once it has been started, false if starting
     * throws, for example with a null activity. A true result does not mean the user completed a
     * share.
     */
    public static boolean shareText(String title, String text){
        try {
            Activity activity = AxmolEngine.getActivity();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
            intent.putExtra(Intent.EXTRA_TITLE, title);
            intent.putExtra(Intent.EXTRA_TEXT, text);

            activity.startActivity(Intent.createChooser(intent, title));
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens a chooser for apps that handle a mailto: URI addressed to mail_to. There is no
     * try/catch here, so a failure to start the activity propagates to the caller.
     */
    public static void sendEmail(String mail_to){

        Activity activity = AxmolEngine.getActivity();
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", mail_to, null));
        activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    /**
     * Searches for the label in the Google Maps app via a geo:0,0?q= URI. The label is encoded
     * first so separators survive, e.g. "12.3,45.6(Home)" becomes q=12.3%2C45.6(Home). If no
     * activity in that package resolves the intent, nothing happens and no error is raised.
     */
    public static void openGoogleMap(String lat_lng_label){
        Activity activity = AxmolEngine.getActivity();

        lat_lng_label = Uri.encode(lat_lng_label);
        Uri gmmIntentUri = Uri.parse(String.format(Locale.US, "geo:0,0?q=%s", lat_lng_label));

        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(mapIntent);
        }
    }

    /**
     * Picks the MIME type from the extension in filepath, so "report.pdf" maps to application/pdf.
     * An extension with no known type falls back to opening the system downloads view instead of
     * the file. With a known type the path is parsed as a URI and started in a new task, and a
     * parse failure returns without opening anything.
     */
    public static void openFile(String filepath){

        Activity activity = AxmolEngine.getActivity();

        Intent newIntent = new Intent();
        String extension = MimeTypeMap.getFileExtensionFromUrl(filepath);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if(type == null){

            // Request to view downloaded file in Downloads app
            newIntent.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        }
        else {

            try {
                newIntent.setDataAndType(Uri.parse(filepath), type);
            }catch (Exception e){
                return;
            }
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        activity.startActivity(newIntent);
    }

    public static String getUniqueID(){
        return Build.FINGERPRINT;
    }

    public static String getBundleID(){
        // Package name of the running app, read from the current activity.
        return AxmolEngine.getActivity().getPackageName();
    }

    public static String getDeviceID(){
        // Delegates to getAndroidID, so the same lower-cased value, or "", comes back.
        return getAndroidID();
    }

    /**
     * Reads Settings.Secure.ANDROID_ID and lower-cases it. Any exception, including a null value
     * reaching toLowerCase, yields "".
     */
    public static String getAndroidID(){
        try {
            return Settings.Secure.getString(AxmolEngine.getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID).toLowerCase();
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Callback for getAppSetID, passing the scope code reported by the App Set API and the ID
     * string.
     */
    public static native void nativeAppSetID(int scope, String appSetID);

    /**
     * Starts an asynchronous App Set ID lookup and returns at once; the result reaches native code
     * later through nativeAppSetID, from the success listener. Only success is reported: if the
     * task fails, no callback is made, so native code must not block waiting for one.
     */
    public static void getAppSetID() {
        try {
            AppSetIdClient appSetIdClient = AppSet.getClient(AxmolEngine.getActivity().getApplicationContext());
            appSetIdClient.getAppSetIdInfo().addOnSuccessListener(info -> {
                int scope = info.getScope();
                String app_set_id = info.getId();
                nativeAppSetID(scope, app_set_id);
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Logical density factor, e.g. 2.75 on a 440 dpi screen (440 / 160). On R and later it comes
     * from the real metrics of the activity's display; below R it comes from the metrics of the
     * window manager's default display.
     */
    public static float getDensity(){
        final Activity activity = AxmolEngine.getActivity();
        float density;

        // R is Android 11; on that path, 0 is returned when the activity has no display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            DisplayMetrics metrics = new DisplayMetrics();
            Display display = activity.getDisplay();
            if(display != null) {
                display.getRealMetrics(metrics);
                density = metrics.density;
            }
            else
                density = 0;
        }
        else{
            WindowManager manager = activity.getWindowManager();
            Display display = manager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            density = metrics.density;
        }

        return density;
    }

    /**
     * Usable width in pixels. On R and later it is the window bounds minus the left and right
     * system bar insets, e.g. 2400 px bounds with a 132 px navigation bar on the right give 2268
     * in landscape. Below R it is widthPixels from the default display's metrics.
     */
    public static int getScreenWidth(){
        final Activity activity = AxmolEngine.getActivity();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowMetrics wm = activity.getWindowManager().getCurrentWindowMetrics();
            final Insets measuredInsets =
                    wm.getWindowInsets().getInsetsIgnoringVisibility( WindowInsets.Type.systemBars() );

            return wm.getBounds().width() - measuredInsets.left - measuredInsets.right;
        }
        else{
            WindowManager manager = activity.getWindowManager();
            Display display = manager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return metrics.widthPixels;
        }
    }

    /**
     * true forces full brightness for this window, and false hands control back to the system
     * setting, since -1 means no override. The change is posted to the UI thread because window
     * attributes are changed there, and it affects this window only.
     */
    public static void setMaxBrightness(boolean torf){
        Activity activity = AxmolEngine.getActivity();
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            WindowManager.LayoutParams layout = window.getAttributes();
            layout.screenBrightness = (torf ? 1F : -1F); //max or default
            window.setAttributes(layout);
        });
    }

    public static void downloadFile(String url){
        // Passing an empty name makes the two-argument overload take the file name from the URL.
        downloadFile(url, "");
    }

    public static void downloadFile(String url, String filename){
        Activity activity = AxmolEngine.getActivity();

        final DownloadManager downloadManager = (DownloadManager)activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if(downloadManager == null) return;

        String[] url_split;
        if(url.contains("n=*"))
            url_split = url.split("n=\\*");
        else
            url_split = url.split("/");

        final String download_url = (url.contains("n=*") ? url_split[0] : url);

        if(filename.length() == 0) {
            filename = url_split[url_split.length - 1];
        }
        final String finalFilename = filename;

        // The id sits in a one-element array so the receiver created below can read the value
        // assigned after enqueue returns.
        final long downloadID[] = new long[1];
        // Registered before enqueue so a fast completion cannot be missed; it hears every download
        // completion and answers only the one with this id.
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)
                        && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadID[0]) {

                    // The row for this id is queried for its status. On success the
                    // COLUMN_LOCAL_URI string is passed, which is a URI rather than a bare path;
                    // any other status passes the chosen file name instead.
                    Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(downloadID[0]));
                    if (cursor != null && cursor.moveToFirst()) {

                        int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(columnIndex);
                        String filePath;
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                            filePath = cursor.getString(columnIndex);
                            nativeDownloadFileComplete(true, url, filePath);
                        }
                        else {
                            nativeDownloadFileComplete(false, url, finalFilename);
                        }
                        // The receiver unregisters itself only after the row for its id was found;
                        // each call to downloadFile registers its own receiver.
                        activity.unregisterReceiver(this);
                    }
                    if (cursor != null) cursor.close();
                }
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(download_url));
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        request.allowScanningByMediaScanner();

        // enqueue returns the id that the receiver compares against each completion broadcast.
        downloadID[0] = downloadManager.enqueue(request);
    }

    /**
     * Called once per finished download tracked above, with the success flag, the original url
     * (including any "n=*" part) and either the local URI on success or the file name on failure.
     */
    private static native void nativeDownloadFileComplete(boolean result_success, String download_url, String filename_or_path);

    /**
     * True only when an active network exists and reports connected. A missing connectivity
     * service or no active network gives false.
     */
    public static boolean getNetworkConnection(){
        ConnectivityManager conMgr =  (ConnectivityManager)AxmolEngine.getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean connected = false;
        if ( conMgr != null ) {
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            connected = (netInfo != null && netInfo.isConnected());
        }

        return connected;
    }

    /**
     * All profile getters and setters use the private preferences file named after the package,
     * the same file mergeProfileFrom writes into. default_val is returned when there is no
     * activity, when the key is absent, or on an exception such as the ClassCastException raised
     * when the key holds another type.
     */
    public static int getProfileInt(String key, int default_val){
        Context context = AxmolEngine.getActivity();
        if(context == null) return default_val;

        int res = default_val;
        try{
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            res = sharedPref.getInt(key, default_val);
        }catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a
     * following getProfileInt already sees the new value. Without an activity the value is
     * dropped.
     */
    public static void setProfileInt(String key, int value){
        Context context = AxmolEngine.getActivity();
        if(context == null) return;

        try{
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(key, value);
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same rules as getProfileInt, applied to booleans.
     */
    public static boolean getProfileBool(String key, boolean default_val){
        Context context = AxmolEngine.getActivity();
        if(context == null) return default_val;

        boolean res = default_val;
        try{
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            res = sharedPref.getBoolean(key, default_val);
        }catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Same as setProfileInt: an asynchronous apply, dropped when there is no activity.
     */
    public static void setProfileBool(String key, boolean value){
        Context context = AxmolEngine.getActivity();
        if(context == null) return;

        try{
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same rules as getProfileInt for strings; default_val may be null and is then returned as
     * null.
     */
    public static String getProfileString(String key, String default_val){
        Context context = AxmolEngine.getActivity();
        if(context == null) return default_val;

        String res = default_val;
        try{
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            res = sharedPref.getString(key, default_val);
        }catch (Exception e){
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Same as setProfileInt. Passing a null value to putString removes the key.
     */
    public static void setProfileString(String key, String value){
        Context context = AxmolEngine.getActivity();
        if(context == null) return;

        try{
            SharedPreferences sharedPref = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows a YES/NO dialog on the UI thread and returns immediately, with the answer arriving
     * later through nativeAlertConfirmResult. setCancelable(false) keeps Back and outside taps
     * from dismissing it, so it closes only through a button. Each call opens a new dialog and
     * yields its own answer; a null activity returns with no callback.
     */
    public static void showAlertConfirm(String text){
        final Activity activity = AxmolEngine.getActivity();
        if (activity == null) return;

        activity.runOnUiThread(() -> {
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setMessage(text);
            alert.setPositiveButton("YES", (dialog, whichButton) -> nativeAlertConfirmResult(true));

            alert.setNegativeButton("NO", (dialog, whichButton) -> nativeAlertConfirmResult(false));

            alert.setCancelable(false);
            alert.show();
        });
    }

    /**
     * Decrypts input_text through CryptText after calling CryptText.init with md5_pass and
     * sec_key, then parses the leading piece as described below. Example: a plaintext of "1f_a9c3"
     * yields 31. Null or empty input, a null decryption, a non-hex prefix, a value above 7fffffff
     * or any exception all return 0, so a real 0 cannot be told apart from a failure.
     */
    public static int decryptNumber(String md5_pass, String sec_key, String input_text){
        if(input_text == null || input_text.length() == 0) return 0;

        try {
            CryptText.init(md5_pass, sec_key);
            CryptText cryptText = new CryptText();
            String res = cryptText.decrypt(input_text);
            if(res != null) {
                // the number is the hex part before the first '_'
                String[] res_arr = res.split("_");
                if (res_arr.length > 0)
                    return Integer.parseInt(res_arr[0], 16);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Absolute path of the shared external Downloads directory.
     */
    public static String getDownloadDir(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath();
    }

    public static String getGUID(){
        // A new random UUID on each call, in the 36-character hyphenated form and lower case.
        return UUID.randomUUID().toString().toLowerCase();
    }

    /**
     * Copies every boolean, float, int, long and string entry of the preferences file named
     * profile into the package-named file, overwriting keys already there. String sets match no
     * branch and are not copied, and the source file is left unchanged. commit() writes
     * synchronously, so the merged values are on disk when the method returns. A name with no
     * stored file gives an empty map and changes nothing.
     */
    public static void mergeProfileFrom(String profile){
        Context context = AxmolEngine.getActivity();
        if(context == null) return;

        try{
            SharedPreferences inPrefs = context.getSharedPreferences(profile, Context.MODE_PRIVATE);

            SharedPreferences.Editor outPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
            for (Map.Entry<String,?> entry : inPrefs.getAll().entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                if (v instanceof Boolean)
                    outPrefs.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    outPrefs.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    outPrefs.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    outPrefs.putLong(key, (Long) v);
                else if (v instanceof String)
                    outPrefs.putString(key, ((String) v));
            }
            outPrefs.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static void firebaseLogEvent(){
    }

    /**
     * Resets the process-wide default hostname verifier of HttpsURLConnection to the one captured
     * in platformHostnameVerifier at class load.
     */
    public static void setHttpsAllowAll(){
        HttpsURLConnection.setDefaultHostnameVerifier(platformHostnameVerifier);
    }

    /**
     * Registering a null receiver for ACTION_BATTERY_CHANGED just returns the last sticky battery
     * intent. The result is "status,level" with level as a percentage: level 45 on scale 50 gives
     * 90, so a charging device (status 2) reports "2,90". A scale of 0 or less keeps the raw
     * level, and no intent gives "".
     */
    public static String getBatteryStatus(){
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = AxmolEngine.getActivity().registerReceiver(null, iFilter);

        if(batteryStatus != null){
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);

            if(scale > 0)
                level = (int)((level * 100.0f) / scale);

            return String.format(Locale.US, "%d,%d", status, level);
        }

        return "";
    }

    /**
     * Every non-digit is stripped first, e.g. "+1 (555) 010-0199" becomes "15550100199", which
     * also drops a leading '+'. ACTION_DIAL only opens the dialer with the number filled in and
     * does not place the call.
     */
    public static void makePhoneCall(String number){

        number = number.replaceAll("[^\\d]", "").trim();
        AxmolEngine.getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
    }

    public static String getGalleryDir(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }

    /**
     * True when the installed package has FLAG_DEBUGGABLE set.
     */
    public static boolean isDebug(){
        // treated as debug when the flag cannot be read
        boolean isDebug = true;

        Context context = AxmolEngine.getActivity();
        PackageManager packageManager = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            isDebug = (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isDebug;
    }

    /**
     * Lists the entries directly inside path, files and folders alike, as absolute paths joined by
     * '\1', in the order listFiles returns them. An empty directory, a path that is not a readable
     * directory and an exception all return "", so the caller cannot tell these cases apart.
     */
    public static String getFileByPath(String path){
        try{
            StringBuilder sb = new StringBuilder(128);
            File[] files = new File(path).listFiles();
            if (files != null) {
                for (File file : files) {
                    String abs_path = file.getAbsolutePath();
                    String[] abs_path_split = abs_path.split("\\.");
                    if(abs_path_split.length > 0) {
                        if(sb.length() > 0)
                            sb.append('\1');
                        sb.append(file.getAbsolutePath());
                    }
                }

                return sb.toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Lists the names in the asset folder path, each prefixed with path and '/', joined by '\1':
     * "sounds" holding a.ogg and b.ogg gives "sounds/a.ogg\1sounds/b.ogg". A missing or empty
     * folder gives "".
     */
    public static String getFileByAsset(String path){
        try{
            StringBuilder sb = new StringBuilder(128);
            String[] names = AxmolEngine.getActivity().getAssets().list(path);
            if (names != null) {
                for (String filename : names) {
                    if(sb.length() > 0) sb.append('\1');
                    sb.append(path).append('/').append(filename);
                }

                return sb.toString();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return "";
    }

    // each matching group of build properties adds one point; three or more mean an emulator
    public static boolean isEmulator() {
        // Seven groups test build properties and an eighth tests the GL renderer string, so the
        // score runs from 0 to 8. A device matching only one or two groups, such as a manufacturer
        // of "unknown", is still reported as not an emulator.
        int rating = 0;

        if ((Build.PRODUCT.equals("google_sdk"))
                || Build.PRODUCT.contains("sdk")
                || Build.PRODUCT.contains("Andy")
                || Build.PRODUCT.contains("ttVM_Hdragon")
                || Build.PRODUCT.contains("google_sdk")
                || Build.PRODUCT.contains("Droid4X")
                || Build.PRODUCT.contains("nox")
                || Build.PRODUCT.contains("sdk_x86")
                || Build.PRODUCT.contains("sdk_google")
                || Build.PRODUCT.contains("vbox86p")) {
            rating++;
        }

        if ((Build.MANUFACTURER.equals("unknown"))
                || Build.MANUFACTURER.equals("Genymotion")
                || Build.MANUFACTURER.contains("Andy")
                || Build.MANUFACTURER.contains("MIT")
                || Build.MANUFACTURER.contains("nox")
                || Build.MANUFACTURER.contains("TiantianVM")) {
            rating++;
        }

        if (Build.BRAND.equals("generic")
                || Build.BRAND.equals("generic_x86")
                || Build.BRAND.equals("TTVM")
                || Build.BRAND.contains("Andy")) {
            rating++;
        }

        if (Build.DEVICE.contains("generic")
                || Build.DEVICE.contains("generic_x86")
                || Build.DEVICE.contains("Andy")
                || Build.DEVICE.contains("ttVM_Hdragon")
                || Build.DEVICE.contains("Droid4X")
                || Build.DEVICE.contains("nox")
                || Build.DEVICE.contains("generic_x86_64")
                || Build.DEVICE.contains("vbox86p")) {
            rating++;
        }

        if (Build.MODEL.equals("sdk")
                || Build.MODEL.equals("google_sdk")
                || Build.MODEL.contains("Droid4X")
                || Build.MODEL.contains("TiantianVM")
                || Build.MODEL.contains("Andy")
                || Build.MODEL.equals("Android SDK built for x86_64")
                || Build.MODEL.equals("Android SDK built for x86")) {
            rating++;
        }

        if (Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("vbox86")
                || Build.HARDWARE.contains("nox")
                || Build.HARDWARE.contains("ttVM_x86")) {
            rating++;
        }

        if (Build.FINGERPRINT.contains("generic/sdk/generic")
                || Build.FINGERPRINT.contains("generic_x86/sdk_x86/generic_x86")
                || Build.FINGERPRINT.contains("Andy")
                || Build.FINGERPRINT.contains("ttVM_Hdragon")
                || Build.FINGERPRINT.contains("generic_x86_64")
                || Build.FINGERPRINT.contains("generic/google_sdk/generic")
                || Build.FINGERPRINT.contains("vbox86p")
                || Build.FINGERPRINT.contains("generic/vbox86p/vbox86p")) {
            rating++;
        }

        try
        {
            // The renderer adds a point only when glGetString returns a non-null string containing
            // one of the listed words; an exception leaves the score unchanged.
            String opengl = GLES20.glGetString(GLES20.GL_RENDERER);
            if (opengl != null) {
                if (opengl.contains("Bluestacks")
                        || opengl.contains("Translator")
                        || opengl.contains("Emulator")) {
                    rating++;
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // For example, brand "generic", a device containing "generic" and hardware "goldfish"
        // score 3 and return true.
        return rating >= 3;
    }
}
