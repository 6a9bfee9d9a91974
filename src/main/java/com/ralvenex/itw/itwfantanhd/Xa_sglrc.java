/*
 * Shows the player's stored records as a web page laid over a scaled scene, and lets the player
 * reset them, upload them to a server or download them back. onCreate builds a WebView and a
 * RecordLayer scene. The page is put together from head, body and tail HTML assets, with one body
 * row for each title, filled from "Record_"-prefixed shared preferences. Links with the "itwjs:"
 * scheme are caught and sent to confirmReset, saveRecord or restoreRecord; each shows a dialog and
 * then runs an AsyncTask against ServerApi. The recordKeys order decides how values are read,
 * joined into a comma-separated string and parsed back by position.
 */
package com.ralvenex.itw.itwfantanhd;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.CommonResources;
import com.ralvenex.itw.commonlib.graphics.scene.BackButton;
import com.ralvenex.itw.commonlib.graphics.scene.ClickListener;
import com.ralvenex.itw.commonlib.graphics.scene.ImageLayer;
import com.ralvenex.itw.commonlib.graphics.scene.SceneBase;
import com.ralvenex.itw.commonlib.graphics.scene.TouchEvent;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.net.RecordResult;
import com.ralvenex.itw.commonlib.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Record screen activity: the web page holds the record table and its action links, and the scene
 * behind it draws the background, the menu button and the back button.
 */
public class Xa_sglrc extends Xa
{
    /**
     * Set in setupWebView and kept so restoreRecord can reload the page after a successful
     * download.
     */
    private WebView webView = null;
    /**
     * One key list, read when the object is created, drives loading, resetting, saving and
     * restoring alike. Because save joins values in this order and restore assigns them back by
     * index, the order must match on both sides of the server round trip.
     */
    private String[] recordKeys = DebugLog.resources.getStringArray(R.array.record);

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        // These page flags and the page config are assigned before super.onCreate runs, so they
        // are already set during the base class setup.
        menuEnabled = true;
        keepScreenOn = true;
        bannerEnabled = false;
        pageType = 2L;
        pageConfig = AppConfig.recordPageSetting;

        super.onCreate(savedInstanceState);

        // The scene and web view are only built on a fresh start with a non-zero gameId. On
        // recreation from saved state, none of this runs.
        if (AppConfig.gameId != 0 && savedInstanceState == null)
        {
            // The handler is created before the scene because the Messenger given to RecordLayer
            // wraps it, and the menu button posts its work to it.
            handler = new ActivityHandler(this);
            Messenger mMessenger = new Messenger(handler);
			// The web view is added to rootLayout first; the scene is then inserted at index 0, so
			// it sits beneath the web view and the page stays on top.
			setupWebView();
			sceneView = new RecordLayer(this, mMessenger);
			// Index 0 places the scene at the bottom of rootLayout's child order, behind the web
			// view added in setupWebView.
			rootLayout.addView(sceneView, 0);
			// Called only after the scene is attached to the layout.
			startScene();
		}
	}

	private void setupWebView()
	{
        // Maps a rectangle drawn for a 1280x720 design onto the real screen. On a 1920x1080 screen
        // the factors are 1.5, giving x=150, y=180, width 1620 and height 727, since 485*1.5=727.5
        // is truncated by the int cast.
        int x = (int) (100f * ((float) AppConfig.screenWidth / 1280f));
        int y = (int) (120f * ((float) AppConfig.screenHeight / 720f));
        int xs = (int) (1080f * ((float) AppConfig.screenWidth / 1280f));
        int ys = (int) (485f * ((float) AppConfig.screenHeight / 720f));

		// The web view comes from AppConfig.createWebView, so any shared settings are applied
		// there, not here.
		webView = AppConfig.createWebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl)
            {
                // Only the two listed error codes swap the page for the noNetwork string; every
                // other error falls back to the default WebViewClient handling.
                if (errorCode == -2 || errorCode == -8)
                    view.loadDataWithBaseURL(null, getString(CommonResources.strings.noNetwork),
                            "text/html", "UTF-8", null);
                else
                    super.onReceivedError(view, errorCode, description, failingUrl);
            }
            // Errors for sub-resources are dropped here. Only main-frame errors are forwarded, so
            // a failed image or script will not replace the whole page.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error)
            {
                // The API 23+ callback forwards the page's own errors to the older overload so
                // both paths share one handling rule.
                if (request.isForMainFrame())
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(),
                            request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The -1 limit keeps trailing empty parts. "itwjs:save" gives ["itwjs","save"],
                // and a bare "itwjs:" gives ["itwjs",""], which matches no action.
                final String[] arry = url.split(":", -1);
                // Only the "itwjs:" scheme triggers an action; the word after the first colon
                // picks which dialog opens.
                if (url.startsWith("itwjs:"))
                {
                    if ("reset".equals(arry[1]))
                        confirmReset();
                    else if ("save".equals(arry[1]))
                        saveRecord();
                    else if ("restore".equals(arry[1]))
                        restoreRecord();
                }
                // Returning true for every URL means the web view never moves off the generated
                // page, and non-itwjs links do nothing.
                return true;
            }
            // The API 24+ overload passes the request URL to the string version, so both callbacks
            // follow one routing rule.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
            {
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });
        // A plain WebChromeClient is set; the page gets no custom chrome handling beyond the
        // defaults.
        webView.setWebChromeClient(new WebChromeClient());

        // Width and height are the scaled xs and ys, and the top-left margins are the scaled x and
        // y, so the web view keeps its place in the 1280x720 layout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(xs, ys,
                Gravity.LEFT | Gravity.TOP);
        params.leftMargin = x;
        params.topMargin = y;
        webView.setLayoutParams(params);
        rootLayout.addView(webView);
		// The page is loaded as soon as the web view is in the layout.
		loadRecordPage(webView);
	}

	private void loadRecordPage(WebView webView)
	{
		// Titles set the number of rows, and rec is sized to match. recordKeys must not be longer
		// than recordtitle, or the index into rec runs past the end.
		String[] tit = DebugLog.resources.getStringArray(R.array.recordtitle);
		String[] rec = new String[tit.length];

        try
        {
            // MODE_PRIVATE keeps the records readable only by this app.
            SharedPreferences sp = getSharedPreferences(AppConfig.prefsName,
                    Context.MODE_PRIVATE);
            if (sp != null)
            {
                // i follows the position in recordKeys, so rec[i] lines up with tit[i] only if
                // both arrays list records in the same order.
                int i = 0;
                for (String k : recordKeys)
                {
                    // The nickname is stored as plain text, while every other record is stored
                    // through AppConfig.encodeLong.
                    if (k.equals("Nickname"))
                    {
                        // the nickname goes into the page as text, not as markup
                        rec[i] = TextUtils.htmlEncode(sp.getString("Record_" + k, ""));
                    }
                    else if (k.equals("PlayTime"))
                    {
                        // PlayTime is a number of seconds, split into days, hours, minutes and
                        // seconds. For 93784: day=1 leaves 7384, hur=2 leaves 184, min=3 leaves 4,
                        // shown as "1 02:03:04".
                        long time = AppConfig.decodeLong(sp.getString(
                                "Record_" + k, ""));
                        long day = time / 86400;
                        time -= day * 86400;
                        long hur = time / 3600;
                        time -= hur * 3600;
                        long min = time / 60;
                        time -= min * 60;
                        // The day part is shown only when at least one full day has passed, so
                        // 3725 seconds becomes "01:02:05".
                        if (day > 0)
                            rec[i] = String.format(Locale.US, "%d %02d:%02d:%02d",
                                    day, hur, min, time);
                        else
                            rec[i] = String.format(Locale.US, "%02d:%02d:%02d",
                                    hur, min, time);
                    }
                    else
                    {
                        // Any other key is decoded and shown as a plain decimal number.
                        rec[i] = String.valueOf(AppConfig.decodeLong(sp.getString("Record_" + k,
                                "")));
                    }
                    i++;
                }
            }
        }
        catch (Exception e)
        {
            // A failure stops the loop; any rec entries not yet filled stay null and are still
            // passed to the row template below.
            DebugLog.log(e);
        }

		// The page is built as head + one formatted body row per title + tail. Each part is read
		// whole from the assets.
		String html = "";
        try
        {
            // The same 1 KB buffer is reused for all three assets.
            byte[] buf = new byte[1024];
            int len;

            ByteArrayOutputStream baos = new ByteArrayOutputStream(64 * 1024);
            InputStream is = new BufferedInputStream(getAssets().open(
                    "html/record/head.html"), 16 * 1024);
            // Reads until read returns -1 and skips zero-length reads, so each asset is copied in
            // full.
            while ((len = is.read(buf, 0, buf.length)) >= 0)
            {
                if (len > 0)
                    baos.write(buf, 0, len);
            }
            // baos.toString() decodes with the platform default charset.
            html += baos.toString();
            is.close();
            baos.close();

            baos = new ByteArrayOutputStream(64 * 1024);
            is = new BufferedInputStream(getAssets().open(
                    "html/record/body.html"), 16 * 1024);
            while ((len = is.read(buf, 0, buf.length)) >= 0)
            {
                if (len > 0)
                    baos.write(buf, 0, len);
            }
            // The body asset is a format template, not finished markup; it is filled once per row
            // below.
            String body = baos.toString();
            is.close();
            baos.close();

            for (int i = 0; i < tit.length; i++)
            {
                // A title containing "#" ends the table, so it and every title after it are left
                // out.
                if (tit[i].contains("#"))
                    break;
                // Each row gets its title and the matching rec value. Locale.US keeps number
                // formatting the same whatever the device language.
                html += String.format(Locale.US, body, tit[i], rec[i]);
            }

            baos = new ByteArrayOutputStream(64 * 1024);
            is = new BufferedInputStream(getAssets().open(
                    "html/record/tail.html"), 16 * 1024);
            while ((len = is.read(buf, 0, buf.length)) >= 0)
            {
                if (len > 0)
                    baos.write(buf, 0, len);
            }
            html += baos.toString();
            is.close();
            baos.close();
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }

        // With this base URL, relative references in the generated HTML resolve against the record
        // asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/html/record/",
                html, "text/html", "UTF-8", null);
	}

    /**
     * Asks for confirmation, then clears every record except the nickname, sends a server request
     * and leaves for Xa_sgl.
     */
    protected void confirmReset()
    {
        try
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.alert_dlg_resettitle);
            adb.setMessage(R.string.alert_dlg_reset);
            adb.setIcon(R.drawable.icon_neutral);
            adb.setPositiveButton(R.string.alert_dlg_ok,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // The cancel button only plays the click sound; nothing is removed unless OK
                    // is pressed.
                    AppConfig.playClickSound();

                    try
                    {
                        SharedPreferences.Editor spe = getSharedPreferences(AppConfig.prefsName,
                                Context.MODE_PRIVATE).edit();
                        // Nickname is skipped, so a reset keeps the player's name but drops every
                        // other stored record.
                        for (String k : recordKeys)
                        {
                            if (k.equals("Nickname"))
                                continue;
                            spe.remove("Record_" + k);
                        }
                        // apply writes the removals in the background; in-memory prefs reflect
                        // them right away.
                        spe.apply();
                    }
                    catch (Exception e)
                    {
                        DebugLog.log(e);
                    }

                    // The request runs off the main thread, and onPostExecute goes back on it to
                    // switch screens.
                    new AsyncTask<Void, Float, String>()
                    {
                        @Override
                        protected String doInBackground(Void... params)
                        {
                            String ret = null;

                            try
                            {
                                // Any exception is logged and ret stays null.
                                ret = ServerApi.request(2, AppConfig.userKey, null);
                            }
                            catch (Exception e)
                            {
                                DebugLog.log(e);
                            }

                            return ret;
                        }

                        @Override
                        protected void onPostExecute(String result)
                        {
                            // onPostExecute does not look at the result, so the switch to Xa_sgl
                            // happens whether the request worked or not.
                            switchActivity(Xa_sgl.class);
                        }
                    }.execute();
                }
            });
            adb.setNegativeButton(R.string.alert_dlg_cancel,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    AppConfig.playClickSound();
                }
            });
            adb.show();
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Confirms, then joins every record into one comma-separated string in recordKeys order and
     * uploads it. On success it shows the returned record key with an option to send it by mail.
     */
    protected void saveRecord()
    {
        try
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.app_name);
            adb.setMessage(R.string.recordsave);
            adb.setCancelable(true);
            adb.setNegativeButton(R.string.alert_dlg_cancel,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    AppConfig.playClickSound();
                }
            });
            adb.setPositiveButton(R.string.alert_dlg_ok,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    AppConfig.playClickSound();

                    // Each value is followed by a comma, trailing one included. Two keys Nickname
                    // and Score with values "abc" and 12 give "abc,12,".
                    String txt = "";
                    try
                    {
                        SharedPreferences sp = getSharedPreferences(AppConfig.prefsName,
                                Context.MODE_PRIVATE);
                        for (String k : recordKeys)
                        {
                            // The nickname goes up raw, and every other value is decoded to its
                            // decimal number first.
                            if (k.equals("Nickname"))
                                txt += sp.getString("Record_" + k, "");
                            else if (k.contains("Role"))
                                txt += AppConfig.decodeLong(sp.getString("Record_" + k,
                                        AppConfig.encodeLong((long) AppConfig.defaultRolePoint)));
                            else
                                txt += AppConfig.decodeLong(sp.getString("Record_" + k, ""));
                            txt += ",";
                        }
                    }
                    catch (Exception e)
                    {
                        // If reading fails partway, the partial string built so far is still
                        // uploaded.
                        DebugLog.log(e);
                    }
                    // A final copy is needed because the anonymous AsyncTask can only capture
                    // effectively final locals.
                    final String txt1 = txt;

                    new AsyncTask<Void, Float, RecordResult>()
                    {
                        @Override
                        protected RecordResult doInBackground(Void... params)
                        {
                            // true selects the upload direction of transferRecord, and
                            // restoreRecord passes false with a record key instead.
                            return ServerApi.transferRecord(true, txt1);
                        }

                        @Override
                        protected void onPostExecute(RecordResult result)
                        {
                            // A null result means no usable reply and shows the generic
                            // recordfailed toast.
                            if (result != null)
                            {
                                // Only code "100" counts as success; any other code just shows the
                                // server's message.
                                if ("100".equals(result.code))
                                {
                                    LayoutInflater inflater = (LayoutInflater)
                                            getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    // The shared record layout shows the returned key in its code
                                    // field.
                                    final View v = inflater.inflate(R.layout.record, null);
                                    EditText code = (EditText) v.findViewById(R.id.code);
                                    code.setText(result.recordKey);
                                    try
                                    {
                                        SharedPreferences.Editor spe = getSharedPreferences(
                                                AppConfig.prefsName, Context.MODE_PRIVATE).edit();
                                        // The key is kept under "RecordKey" so the restore dialog
                                        // can fill it in later.
                                        spe.putString("RecordKey", result.recordKey);
                                        spe.apply();
                                    }
                                    catch (Exception e)
                                    {
                                        DebugLog.log(e);
                                    }

                                    try
                                    {
                                        AlertDialog.Builder adb = new AlertDialog.Builder(
                                                Xa_sglrc.this);
                                        adb.setTitle(R.string.app_name);
                                        adb.setView(v);
                                        adb.setCancelable(true);
                                        adb.setNegativeButton(R.string.alert_dlg_cancel,
                                                new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which)
                                            {
                                                AppConfig.playClickSound();
                                            }
                                        });
                                        // The neutral button hands the key to a mail or share app
                                        // through a chooser.
                                        adb.setNeutralButton(R.string.recordsavecode,
                                                new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which)
                                            {
                                                AppConfig.playClickSound();

                                                String sub = String.format(
                                                        getString(R.string.recordmailtitle),
                                                        getString(R.string.app_name));

                                                // The server's mailContent is used when present;
                                                // when it is empty, a local template built from the
                                                // app name and the key is used instead.
                                                String con = result.mailContent;
                                                if (con.length() == 0)
                                                {
                                                    con = String.format(
                                                            getString(R.string.recordmailcontent),
                                                            getString(R.string.app_name), result.recordKey);
                                                }

                                                Intent intent =
                                                        new Intent(android.content.Intent.ACTION_SEND);
                                                intent.setType("text/plain");
                                                // The recipient list holds one empty address, so the
                                                // user picks the recipient in the mail app.
                                                intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                                                        new String[]{ "" });
                                                intent.putExtra(Intent.EXTRA_SUBJECT, sub);
                                                intent.putExtra(Intent.EXTRA_TEXT, con);
                                                startActivity(Intent.createChooser(intent,
                                                        getString(R.string.recordmail)));
                                            }
                                        });
                                        adb.show();
                                    }
                                    catch (Exception e)
                                    {
                                        DebugLog.log(e);
                                    }
                                }
                                // The server's message is shown for every non-null result, success
                                // or not.
                                AppConfig.showToast(Xa_sglrc.this, result.message);
                            }
                            else
                            {
                                AppConfig.showToast(Xa_sglrc.this, getString(R.string.recordfailed));
                            }
                        }
                    }.execute();
                }
            });
            adb.show();
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Opens a dialog whose code field is prefilled with the last saved key. On OK it downloads
     * records for that key and writes them back into preferences by position.
     */
    protected void restoreRecord()
    {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View v = inflater.inflate(R.layout.record, null);
        ((TextView) v.findViewById(R.id.info)).setText(R.string.recordrestore);

        String rc = "";
        try
        {
            rc = getSharedPreferences(AppConfig.prefsName,
                    Context.MODE_PRIVATE).getString("RecordKey", "");
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
        // The field is enabled here so the player can type or edit a key.
        EditText code= (EditText) v.findViewById(R.id.code);
        code.setEnabled(true);
        code.setText(rc);

        try
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(this);
            adb.setTitle(R.string.app_name);
            adb.setView(v);
            adb.setCancelable(true);
            adb.setNegativeButton(R.string.alert_dlg_cancel,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    AppConfig.playClickSound();
                }
            });
            adb.setPositiveButton(R.string.alert_dlg_ok,
                    new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    AppConfig.playClickSound();

                    // Re-reads the field when OK is pressed, so edits made in the dialog are used,
                    // not the prefilled value.
                    String rc = ((EditText) v.findViewById(R.id.code)).getText().toString().trim();
                    // An empty key or one longer than 30 characters makes the dialog close with no
                    // request and no message.
                    if (rc.length() == 0 || rc.length() > 30)
                        return;

                    new AsyncTask<Void, Float, RecordResult>()
                    {
                        @Override
                        protected RecordResult doInBackground(Void... params)
                        {
                            return ServerApi.transferRecord(false, rc);
                        }

                        @Override
                        protected void onPostExecute(RecordResult result)
                        {
                            if (result != null)
                            {
                                if ("100".equals(result.code))
                                {
                                    // The plain split drops trailing empty strings, which removes
                                    // the empty part after the upload's trailing comma; val[p]
                                    // then matches the p-th entry of recordKeys.
                                    String[] val = result.data.split(",");
                                    try
                                    {
                                        SharedPreferences.Editor spe = getSharedPreferences(
                                                AppConfig.prefsName, Context.MODE_PRIVATE).edit();
                                        int p = 0;
                                        for (String k : recordKeys)
                                        {
                                            // The nickname is stored raw and also copied into
                                            // AppConfig.nickname; every other value is parsed as a
                                            // long and re-encoded the way loadRecordPage expects.
                                            if (k.equals("Nickname"))
                                            {
                                                AppConfig.nickname = val[p];
                                                spe.putString("Record_" + k, val[p]);
                                            }
                                            else
                                            {
                                                spe.putString("Record_" + k, AppConfig.encodeLong(
                                                        Long.parseLong(val[p])));
                                            }
                                            p++;
                                        }
                                        // If a value fails to parse or val is shorter than
                                        // recordKeys, the exception skips apply, so none of the
                                        // put calls are written, though AppConfig.nickname may
                                        // already have changed.
                                        spe.apply();
                                    }
                                    catch (Exception e)
                                    {
                                        DebugLog.log(e);
                                    }

                                    // The success message and page reload run even when the write
                                    // above failed.
                                    AppConfig.showToast(Xa_sglrc.this, result.message);
                                    // Rebuilding the page shows the restored values right away.
                                    loadRecordPage(webView);
                                }
                                else
                                {
                                    AppConfig.showToast(Xa_sglrc.this, result.message);
                                }
                            }
                            else
                            {
                                AppConfig.showToast(Xa_sglrc.this, getString(R.string.recordfailed));
                            }
                        }
                    }.execute();
                }
            });
            adb.show();
        }
        catch (Exception e)
        {
            DebugLog.log(e);
        }
    }

    /**
     * Builds five menu items: music toggle, service, notice, nickname and exit. The grid is always
     * passed to the base class as 3 by 3, whatever cols and rows were given.
     */
    @Override
    protected boolean buildMenu(ArrayList<MenuItem> menus, int cols, int rows)
    {
        MenuItem mItem = new MenuItem();
        // The music item shows the opposite of the current state, so with music on it offers
        // "music off" and carries the menu_musicoff id.
        if (AppConfig.musicEnabled)
        {
            mItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff.png", AppConfig.bitmapOptions));
            mItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicoff2.png", AppConfig.bitmapOptions));
            mItem.setTitle(getString(R.string.menu_txt_musicoff));
            mItem.setId(R.id.menu_musicoff);
        }
        else
        {
            mItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_musicon.png", AppConfig.bitmapOptions));
            mItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_musicon2.png", AppConfig.bitmapOptions));
            mItem.setTitle(getString(R.string.menu_txt_musicon));
            mItem.setId(R.id.menu_musicon);
        }
        menus.add(mItem);

        mItem = new MenuItem();
        mItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_service.png", AppConfig.bitmapOptions));
        mItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_service2.png", AppConfig.bitmapOptions));
        mItem.setTitle(getString(R.string.menu_txt_service));
        mItem.setId(R.id.menu_service);
        menus.add(mItem);

        mItem = new MenuItem();
        mItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_notice.png", AppConfig.bitmapOptions));
        mItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_notice2.png", AppConfig.bitmapOptions));
        mItem.setTitle(getString(R.string.menu_txt_notice));
        mItem.setId(R.id.menu_notice);
        menus.add(mItem);

        mItem = new MenuItem();
        mItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_nickname.png", AppConfig.bitmapOptions));
        mItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_nickname2.png", AppConfig.bitmapOptions));
        mItem.setTitle(getString(R.string.menu_txt_changenick));
        mItem.setId(R.id.menu_nickname);
        menus.add(mItem);

        mItem = new MenuItem();
        mItem.setIcon(AppConfig.imageLoader.loadBitmap("menu_exit.png", AppConfig.bitmapOptions));
        mItem.setPressedIcon(AppConfig.imageLoader.loadBitmap("menu_exit2.png", AppConfig.bitmapOptions));
        mItem.setTitle(getString(R.string.menu_txt_exit));
        mItem.setId(R.id.menu_exit);
        menus.add(mItem);

        // The fixed 3 by 3 grid has room for the five items added above.
        return super.buildMenu(menus, 3, 3);
    }

    @Override
    public void onMenuItemSelected(MenuItem mItem)
    {
        // Each id opens its own AppConfig dialog or screen; both music ids lead to the same
        // toggle.
        switch (mItem.getId())
        {
            case R.id.menu_language:
                AppConfig.showLanguageDialog(this);
                break;
            case R.id.menu_exit:
                // Xr_n and Xa_b are passed to the exit confirmation as shown; their role is
                // decided inside confirmExit.
                AppConfig.confirmExit(this, Xr_n.class, Xa_b.class);
                break;
            case R.id.menu_notice:
                // The current class is stored in AppConfig.returnActivity before switching to the
                // notice screen.
                AppConfig.returnActivity = this.getClass();
                switchActivity(Xa_n.class);
                break;
            case R.id.menu_service:
                AppConfig.openService(this, false);
                break;
            case R.id.menu_nickname:
                AppConfig.showNicknameDialog(this, false, null);
                break;
            case R.id.menu_musicon:
            case R.id.menu_musicoff:
                AppConfig.toggleMusic(this);
                break;
            default:
                break;
        }
        // The base handler runs after the local action for every item, handled or not.
        super.onMenuItemSelected(mItem);
    }

    // 主场景
    protected class RecordLayer extends SceneLayer
    {
        /**
         * The scene is laid out in a 1280x720 virtual space, so every position below uses those
         * units.
         */
        public RecordLayer(Xa act, Messenger messenger)
        {
            super(act, 1280, 720, messenger);

            synchronized (sceneView)
            {
                buildScene();
            }
        }

        @Override
        protected void buildScene()
        {
            // A fresh root layer is created on every build, so children from an earlier build are
            // not kept.
            rootLayer = new ImageLayer();

            // The scale factors read bitmapOptions.outWidth/outHeight right after this load, so
            // they describe common.jpg. Loading another bitmap first would change them. A 640x360
            // image is scaled by 2 on each axis.
            ImageLayer img = new ImageLayer(AppConfig.backgroundAssets.loadBitmap("common.jpg", AppConfig.bitmapOptions));
            img.setScale(1280f / (float) AppConfig.bitmapOptions.outWidth,
                    720f / (float) AppConfig.bitmapOptions.outHeight, 0, 0);
            img.setOpaque(true);
            img.setPosition(0, 0);
            rootLayer.addChild(img);

            // 菜单
            SceneBase btn = new SceneBase(AppConfig.imageLoader.loadBitmap("menubtn.png", AppConfig.bitmapOptions),
                    AppConfig.imageLoader.loadBitmap("menubtn2.png", AppConfig.bitmapOptions));
            // Position (0,720) with anchor (0,1) pins the menu button's bottom-left corner to the
            // scene's bottom-left.
            btn.setPosition(0, 720);
            btn.setAnchor(0f, 1f);
            // Id 900 is the same value ActivityHandler treats as "show menu".
            btn.setId(900L);
            btn.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent evt)
                {
                    // The click is posted to the activity's handler, so the sound and the menu run
                    // on the thread the handler was created on in onCreate.
                    Xa_sglrc.this.handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            AppConfig.playClickSound();
                            Xa_sglrc.this.showMenu(true);
                        }
                    });
                }
            });
            // Depth 100 keeps the button above the background image added with the default depth.
            rootLayer.addChild(btn, 100);
            registerButton(btn);

            // 返回
            BackButton bBtn = new BackButton(AppConfig.imageLoader.loadBitmap(
                    "backbtn.png", AppConfig.bitmapOptions), AppConfig.imageLoader.loadBitmap("backbtn2.png",
                    AppConfig.bitmapOptions));
            // Position (1280,720) with anchor (1,1) pins the back button's bottom-right corner to
            // the scene's bottom-right.
            bBtn.setPosition(1280, 720);
            bBtn.setAnchor(1f, 1f);
            bBtn.setId(901L);
            bBtn.setClickListener(new ClickListener()
            {
                @Override
                public void onClick(TouchEvent evt)
                {
                    AppConfig.playClickSound();
                    // The event id is sent through the Messenger, and ActivityHandler switches to
                    // Xa_sgl for ids 0 and 901.
                    RecordLayer.this.sendMessage(evt.getId());
                }
            });
            rootLayer.addChild(bBtn, 100);
            registerButton(bBtn);

            // The base buildScene is called only after every child and button is registered.
            super.buildScene();
        }
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a finished activity
     * from being collected.
     */
    static class ActivityHandler extends Handler
    {
        private final WeakReference<Xa_sglrc> activityRef;

        ActivityHandler(Xa_sglrc activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Xa_sglrc activity = activityRef.get();
            // Once the activity is gone, messages skip the switch and go straight to the base
            // Handler.
            if (activity != null)
            {
                switch (msg.what)
                {
                    // Ids 0 and 901 both go back to Xa_sgl; returning here keeps handled messages
                    // away from the base Handler.
                    case 0: // 返回
                    case 901:
                    {
                        activity.switchActivity(Xa_sgl.class);
                    }
                    return;
                    // 900 matches the menu button's id and opens the menu.
                    case 900:
                    {
                        activity.showMenu(true);
                    }
                    return;

                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    }
}
