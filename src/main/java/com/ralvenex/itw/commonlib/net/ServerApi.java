package com.ralvenex.itw.commonlib.net;

import android.util.Xml;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.server.AccountInfo;
import com.ralvenex.itw.commonlib.update.UpdateResult;
import com.ralvenex.itw.commonlib.util.DebugLog;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the web server at AppConfig.webServerUrl. Every request is a blocking call, made
 * off the UI thread; no reply gives null.
 */
public class ServerApi {
    private static final int TIMEOUT = 10000;

    /**
     * Posts the fields as a form to AppConfig.webServerUrl + path and returns the reply text, or
     * null when the server cannot be reached or answers with an HTTP error.
     */
    public static String post(String path, Map<String, String> fields) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            if (fields != null) {
                for (Map.Entry<String, String> f : fields.entrySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(f.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(f.getValue() == null ? "" : f.getValue(),
                                    "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(AppConfig.webServerUrl + path).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            InputStream in = conn.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                text.write(buf, 0, n);
            }
            in.close();
            return text.toString("UTF-8");
        }
        catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Posts the fields and parses the XML reply into reply: the root element's attributes go to
     * reply.values (code and message also to their fields), each child element's attributes to
     * one entry of reply.items. Null when there is no reply or it is not XML.
     */
    public static <T extends ServerResponse> T call(String path, Map<String, String> fields,
            T reply) {
        String text = post(path, fields);
        if (text == null) {
            return null;
        }
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(text));
            for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev != XmlPullParser.START_TAG || parser.getDepth() > 2) {
                    continue;
                }
                Map<String, String> attrs = parser.getDepth() == 1 ? reply.values
                        : new HashMap<String, String>();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                if (parser.getDepth() == 2) {
                    reply.items.add(attrs);
                }
            }
        }
        catch (Exception e) {
            DebugLog.log(e);
            return null;
        }
        if (reply.values.containsKey("code")) {
            reply.code = reply.values.get("code");
        }
        if (reply.values.containsKey("message")) {
            reply.message = reply.values.get("message");
        }
        return reply;
    }

    /**
     * The fields that name the logged-in account of this game.
     */
    private static Map<String, String> account() {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("userid", Integer.toString(AppConfig.userId));
        fields.put("games", Integer.toString(AppConfig.gameId));
        return fields;
    }

    /**
     * Moves the account to region regionId; on code 100 it is the current region.
     */
    public static UpdateResult requestUpdate(int regionId) {
        Map<String, String> fields = account();
        fields.put("region", Integer.toString(regionId));
        UpdateResult result = call("update", fields, new UpdateResult());
        if (result != null && result.code.equals("100")) {
            AppConfig.currentRegion = regionId;
        }
        return result;
    }

    /**
     * The account's point balance; null without a valid reply.
     */
    public static AccountInfo fetchAccountInfo() {
        AccountInfo info = call("account", account(), new AccountInfo());
        if (info == null || !info.code.equals("100")) {
            return null;
        }
        info.balance = Integer.parseInt(info.values.get("balance"));
        return info;
    }

    /**
     * Reports what happened to a reward slot (0 claimed, 1 jackpot, 3 rewarded, 2 failed). The
     * request runs on a thread of its own, so any thread may call this.
     */
    public static void reportReward(int slot, int code) {
        final Map<String, String> fields = account();
        fields.put("slot", Integer.toString(slot));
        fields.put("code", Integer.toString(code));
        new Thread(new Runnable() {
            @Override
            public void run() {
                post("reward", fields);
            }
        }).start();
    }
}
