package com.ralvenex.itw.commonlib.net;

import android.util.Xml;

import com.ralvenex.itw.commonlib.AppConfig;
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
}
