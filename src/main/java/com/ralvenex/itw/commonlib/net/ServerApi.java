package com.ralvenex.itw.commonlib.net;

import android.util.Xml;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.server.AccountInfo;
import com.ralvenex.itw.commonlib.update.UpdateResult;
import com.ralvenex.itw.commonlib.util.DebugLog;
import com.ralvenex.itw.game.GameState;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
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
     * The game servers into AppConfig.serverList and their login key into GameState.loginKey,
     * from a reply of code 100: one child element per server, its attributes named as the
     * fields of AppConfig.ServerEntry.
     */
    public static ServerResponse requestServerList() throws Exception {
        ServerResponse reply = call("serverlist", fields("games", Integer.toString(AppConfig.gameId),
                "userkey", AppConfig.userKey), new ServerResponse());
        if (reply != null && reply.code.equals("100")) {
            AppConfig.serverList.clear();
            for (Map<String, String> item : reply.items) {
                AppConfig.ServerEntry server = new AppConfig.ServerEntry();
                for (Field field : AppConfig.ServerEntry.class.getFields()) {
                    String value = item.get(field.getName());
                    if (value != null) {
                        field.set(server, field.getType() == int.class ? Integer.valueOf(value)
                                : value);
                    }
                }
                AppConfig.serverList.add(server);
            }
            GameState.loginKey = reply.values.get("key");
        }
        return reply;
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

    private static Map<String, String> fields(String... nameValues) {
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            fields.put(nameValues[i], nameValues[i + 1]);
        }
        return fields;
    }

    /**
     * Logs the account in; code "100" carries the account's userid and token in values.
     */
    public static ServerResponse login(String account, String password) {
        return call("login", fields("account", account, "password", password),
                new ServerResponse());
    }

    /**
     * Record sync with the record server, as text (the XML that RecordResponse reads for type 0):
     * type 0 sends the records and asks for the server's answer, 1 acknowledges records taken
     * from the server, 2 resets the server's copy, 3 makes the server keep the device's records.
     */
    public static String request(int type, String userKey, Map<String, String> records) {
        Map<String, String> fields = records == null ? new HashMap<String, String>()
                : new HashMap<String, String>(records);
        fields.put("type", String.valueOf(type));
        fields.put("key", userKey == null ? "" : userKey);
        return post("sync", fields);
    }

    /**
     * Collects the free points due to the user (ad rewards credited to the key); null when the
     * server cannot be reached or refuses.
     */
    public static FreePointInfo fetchFreePoints(String userKey) {
        FreePointInfo info = call("freepoint", fields("key", userKey), new FreePointInfo());
        if (info == null || !"100".equals(info.code)) {
            return null;
        }
        String points = info.values.get("points");
        info.points = points == null ? 0 : Long.parseLong(points);
        return info;
    }

    /**
     * Saves the records (payload: the comma list) under a new record key, or restores the records
     * saved under the key given as payload; null when the server cannot be reached.
     */
    public static RecordResult transferRecord(boolean save, String payload) {
        RecordResult result = call("transfer", fields("mode", save ? "save" : "restore",
                "payload", payload), new RecordResult());
        if (result != null) {
            result.recordKey = value(result, "key");
            result.mailContent = value(result, "mail");
            result.data = value(result, "data");
        }
        return result;
    }

    private static String value(ServerResponse reply, String name) {
        String value = reply.values.get(name);
        return value == null ? "" : value;
    }

    /**
     * Reports a rewarded ad watched to its end under the reward key, as the ad network's
     * server-side verification does, so that the server credits its points to the user.
     */
    public static void creditReward(String rewardKey, int slot, int amount) {
        post("reward", fields("key", rewardKey, "slot", String.valueOf(slot), "amount",
                String.valueOf(amount)));
    }

    /**
     * Digest of the text as 32 lower-case hex digits (MD5), for page signatures.
     */
    public static String encode(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        }
        catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The fields that name the logged-in account of this game, then the other fields.
     */
    private static Map<String, String> account(String... nameValues) {
        Map<String, String> fields = fields(nameValues);
        fields.put("userid", String.valueOf(AppConfig.userId));
        fields.put("games", String.valueOf(AppConfig.gameId));
        return fields;
    }

    /**
     * Moves the account to region regionId; on code 100 it is the current region.
     */
    public static UpdateResult requestUpdate(int regionId) {
        UpdateResult result = call("update", account("region", String.valueOf(regionId)),
                new UpdateResult());
        if (result != null && result.code.equals("100")) {
            AppConfig.currentRegion = regionId;
        }
        return result;
    }

    /**
     * Reports an event of the account: type 2 = purchase started, value = units of the product.
     */
    public static void report(int type, int value) {
        post("event", account("type", String.valueOf(type), "value", String.valueOf(value)));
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
     * Reports what became of a reward slot (0 claimed, 1 ad watched to its end, 3 ad shown, 2
     * failed). The request runs on a thread of its own, so any thread may call this.
     */
    public static void reportReward(int slot, int code) {
        final Map<String, String> fields = account("slot", String.valueOf(slot), "code",
                String.valueOf(code));
        new Thread(new Runnable() {
            @Override
            public void run() {
                post("report", fields);
            }
        }).start();
    }
}
