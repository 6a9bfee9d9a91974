/*
 * Sends POST requests through HttpURLConnection to a list of URLs tried in order, and hands the
 * XML that starts at "<result" to a caller-supplied XMLParser. A body without that marker is first
 * passed through decrypt. encrypt and decrypt wrap a payload together with the shared static check
 * code and run it through CryptText and Base64. Request failures never escape the request methods:
 * each one is printed, written into the parser's m_strCode and m_strMessage, and the next URL is
 * tried. Small helpers open a link in a viewer, read a URL parameter and shorten a URL with a JSON
 * POST.
 */
package klib.http;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import klib.other.CryptText;
import klib.util.KUtil;

import org.json.JSONObject;

public class HttpTools
{
    /**
     * Times are in milliseconds (10 s to connect, 30 s to read) and are applied to every
     * connection opened here.
     */
    public static final int CONNECT_TIMEOUT = 10 * 1000;
    public static final int READ_TIMEOUT = 30 * 1000;

    public static final int RESPONSE_OK = 100;
    /**
     * These codes are stored in parser.m_strCode as decimal strings; for example,
     * String.valueOf(ERROR_BADSTATUS) gives "1002".
     */
    public static final int ERROR_TIMEOUT = 1001;
    public static final int ERROR_BADSTATUS = 1002;
    public static final int ERROR_BADRESULT = 1003;
    public static final int ERROR_UNKNOWNHOST = 1004;

    /**
     * Shared by encrypt, which embeds it in every token, and by decrypt, which requires the third
     * decrypted token to start with it; it stays empty until setCheckCode is called.
     */
    private static String s_CheckCode = "";
    private static final char PARAMETER_DELIMITER = '&';
    private static final char PARAMETER_EQUALS_CHAR = '=';
    /**
     * Controls Log.i output of request URLs, query strings and response bodies; no shown code sets
     * it back to false.
     */
    private static boolean s_isLogging = false;

    public static void setCheckCode(String strCheckCode){
        s_CheckCode = strCheckCode;
    }

    public static void enableLogging() {
        s_isLogging = true;
    }

    /**
     * Starts an ACTION_VIEW activity for the parsed URI; if no installed activity can handle it,
     * the exception is swallowed and the caller gets no signal.
     */
    public static void openURL(Context context, String strURL){
        Uri uri = Uri.parse(strURL);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException ex)
        {
        }
    }

    /**
     * Looks for a search key formatted from strParamName, tries a second formatted key if the
     * first is absent, and returns the text after the key up to the next '&'. Returns null if
     * neither key is found and "" if the key ends the URL.
     */
    public static String fetchParamFromURL(String strURL, String strParamName){
        String strSearchKey = String.format(Locale.US, "", strParamName);
        int pos = strURL.indexOf(strSearchKey);
        if(pos < 0)
        {
            strSearchKey = String.format(Locale.US, "", strParamName);
            pos = strURL.indexOf(strSearchKey);
            if(pos < 0)
            {
                return null;
            }
        }
        strURL = strURL.substring(pos + strSearchKey.length());
        if(strURL.length() == 0)
        {
            return "";
        }
        // The limit of -1 keeps empty pieces, so strArr[0] always exists: "abc&x" yields "abc" and
        // "&x" yields "".
        String[] strArr = strURL.split("&", -1);
        return strArr[0];
    }

    /**
     * Turns the map into key=value pairs joined by '&', in the map's iteration order. Values are
     * URL-encoded as UTF-8 and keys are not; for example, {a:"x y"} becomes "a=x+y". A null map
     * returns null, which makes httpPOST send no body, while an empty map returns "" and still
     * posts.
     */
    private static String buildQueryString(Map<String, String> dicParam){
        String strQueryString = null;
        if(dicParam != null)
        {
            StringBuilder sbQuery = new StringBuilder();
            boolean isFirst = true;
            for(String strKey : dicParam.keySet())
            {
                if(!isFirst)
                {
                    sbQuery.append(PARAMETER_DELIMITER);
                }
                // If encoding a value throws, the key and '=' are already appended, so that pair
                // ends up with no value rather than being dropped.
                try {
                    sbQuery.append(strKey);
                    sbQuery.append(PARAMETER_EQUALS_CHAR);
                    sbQuery.append(URLEncoder.encode(dicParam.get(strKey), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isFirst = false;
            }
            strQueryString = sbQuery.toString();
        }
        return strQueryString;
    }

    /**
     * POSTs a JSON object holding the long URL to the shortener endpoint, with the API key in the
     * query string, and returns one string field of the JSON reply. Returns null on a timeout, an
     * unknown host, a non-200 status, a reply without the expected field, or any other exception.
     */
    public static String shortenURL(String strURL, String strAPIKey){
        final String RESOURCE_URL = String.format(Locale.US,
                "https://www.googleapis.com/urlshortener/v1/url?key=%s", strAPIKey);

        HttpURLConnection connection = null;
        PrintWriter writer = null;
        BufferedInputStream bis = null;
        try
        {
            disableConnectionReuseIfNecessary();

            URL url = new URL(RESOURCE_URL);
            connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            String strJson = String.format(Locale.US,
                    "{\"longUrl\": \"%s\"}", strURL);
            // Fixed-length streaming needs the exact body size before anything is written, so the
            // JSON is fully built first.
            connection.setFixedLengthStreamingMode(strJson.getBytes().length);
            connection.setRequestProperty("Content-Type", "application/json");

            writer = new PrintWriter(
                    new BufferedWriter(
                            new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)),
                    true);
            writer.print(strJson);
            // Closing here completes the request body before getResponseCode is called; nulling
            // the writer stops the finally block from closing it again.
            writer.close();
            writer = null;

            // A non-200 status switches reading to the error stream, so the server's error text
            // becomes the exception message below.
            final boolean isOK = (connection.getResponseCode() == 200);

            // On failure the error body is read so it can be reported in the exception
            bis = new BufferedInputStream(isOK ? connection.getInputStream() : connection.getErrorStream());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int size = 1024;
            byte[] buf = new byte[size];
            int len;
            while ((len = bis.read(buf, 0, size)) != -1)
            {
                bos.write(buf, 0, len);
            }
            bis.close();
            bis = null;

            strJson = new String(bos.toByteArray(), StandardCharsets.UTF_8);

            if(!isOK){
                // This is caught by the generic catch below, which prints it, and the method then
                // falls through to return null.
                throw new RuntimeException(strJson);
            }

            JSONObject jsonObject = new JSONObject(strJson);
            if(!jsonObject.has(""))
            {
                throw new RuntimeException(String.format(Locale.US, "Unknown response: %s", strJson));
            }

            return jsonObject.getString("");
        }
        catch (SocketTimeoutException e)
        {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs on every exit path, success included, so the connection is released even after
            // the return above.
            if(connection != null)
            {
                connection.disconnect();
            }
            if(writer != null)
            {
                writer.close();
            }
            if(bis != null)
            {
                try{
                    bis.close();
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns "" for null or empty input and also when anything throws. Otherwise it formats a
     * token from a value from KUtil.genRandInt, the input and s_CheckCode. The token is encrypted
     * with CryptText and encoded as Base64 with NO_WRAP, which gives a single line with no
     * newlines.
     */
    @NonNull
    public static String encrypt(@Nullable String strIn) {
        if(strIn == null || strIn.isEmpty())
        {
            return "";
        }
        try {
            CryptText cryptText = new CryptText();
            final String TOKEN_FORMAT = new String(new byte[]{});
            final int nCipherToken = KUtil.genRandInt();
            final String strToken = String.format(Locale.US,
                    TOKEN_FORMAT,
                    nCipherToken, strIn, s_CheckCode);

            byte[] aryOut = cryptText.encrypt(strToken.getBytes());
            return Base64.encodeToString(aryOut, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Reverses encrypt: Base64 decode, CryptText decrypt, UTF-8 text, then a split into tokens.
     * Every failure path returns "", including a token count other than three and a third token
     * that does not start with the check code. A third token shorter than the check code makes
     * substring throw, which the catch below also turns into "".
     */
    @NonNull
    public static String decrypt(@Nullable String strIn){
        if(strIn == null || strIn.isEmpty())
        {
            return "";
        }
        try {
            byte[] bytesIn = Base64.decode(strIn, Base64.DEFAULT);

            CryptText cryptText = new CryptText();
            byte[] aryOut = cryptText.decrypt(bytesIn);
            String strConjug = new String(aryOut, StandardCharsets.UTF_8);
            // Expects three tokens: the payload is the middle one, the last must start with the check code
            String[] tokens = strConjug.split(new String(new byte[]{}));
            if(tokens.length != 3)
            {
                return "";
            }
            String strReserved = tokens[2].substring(0, s_CheckCode.length());
            if(!s_CheckCode.equals(strReserved))
            {
                return "";
            }
            return tokens[1];
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    /**
     * Same as the full overload with no parser and no pre-parse callback, so only the returned
     * string reports the outcome.
     */
    public static String httpPOST(String[] aryRequestURL, Map<String, String> dicParam) {
        return httpPOST(aryRequestURL, dicParam, null);
    }

    public static String httpPOST(String[] aryRequestURL, Map<String, String> dicParam, XMLParser parser) {
        return httpPOST(aryRequestURL, dicParam, parser, null);
    }

    public static String httpPOST(String[] aryRequestURL, Map<String, String> dicParam, XMLParser parser, Runnable runnerBeforeParse) {
        HttpURLConnection connection = null;
        PrintWriter writer = null;
        BufferedInputStream bis = null;
        // The query string is built once and reused unchanged for every URL in the array.
        disableConnectionReuseIfNecessary();
        final String strQueryString = buildQueryString(dicParam);
        // Each URL is tried in turn until one returns a usable result
        for(String strRequestURL : aryRequestURL) {
            try {
                // Clearing the message lets the generic catch tell whether this attempt already
                // recorded a specific failure before rethrowing.
                if(parser != null) parser.m_strMessage = "";
                URL url = new URL(strRequestURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                // When dicParam was null, no body is written and the connection keeps its default
                // method instead of POST.
                if (strQueryString != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setFixedLengthStreamingMode(strQueryString.getBytes().length);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    writer = new PrintWriter(
                            new BufferedWriter(
                                    new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.UTF_8)),
                            true);
                    writer.print(strQueryString);
                    writer.close();
                    writer = null;
                }
                // Only status 200 counts as success; any other code, other 2xx codes included, is
                // recorded as ERROR_BADSTATUS.
                if (connection.getResponseCode() == 200) {
                    bis = new BufferedInputStream(connection.getInputStream());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    int size = 1024;
                    byte[] buf = new byte[size];
                    int len;
                    while ((len = bis.read(buf, 0, size)) != -1)
                    {
                        bos.write(buf, 0, len);
                    }
                    bis.close();
                    bis = null;
                    String strXML = new String(bos.toByteArray(), "UTF-8");
                    if(s_isLogging) {
                        Log.i("", strXML);
                    }
                    // The marker may come after other text, so parsing starts at its index. A body
                    // without it is assumed to be encrypted; if decrypt fails it returns "", the
                    // second search gives -1 and the attempt ends as a bad result.
                    int nStart = strXML.indexOf("<result");
                    if(nStart < 0)
                    {
                        strXML = decrypt(strXML);
                        nStart = strXML.indexOf("<result");
                    }
                    if(s_isLogging){
                        Log.i("", connection.getURL().toString());
                        Log.i("", String.valueOf(strQueryString));
                        Log.i("", strXML);
                    }
                    if(nStart >= 0)
                    {
                        // The callback runs only once a result marker has been found, and always
                        // before the parser sees the XML.
                        if(runnerBeforeParse != null)
                        {
                            runnerBeforeParse.run();
                        }
                        if(parser != null)
                        {
                            // A parse exception is caught by the generic catch below, so a
                            // malformed reply from one URL makes the loop try the next one.
                            Xml.parse(strXML.substring(nStart), parser);
                        }
                    }
                    else
                    {
                        if(parser != null)
                        {
                            parser.m_strCode = String.valueOf(ERROR_BADRESULT);
                            parser.m_strMessage = "Bad result";
                        }
                        // Thrown after the parser has been filled in. The generic catch sees a
                        // non-empty message and keeps code 1003 instead of overwriting it.
                        throw new RuntimeException("Bad result");
                    }
                    // Returns the decrypted text, not the raw body, whenever decryption was
                    // needed.
                    return strXML;
                }
                else {
                    final String strMessage = String.format(Locale.US, "Status Code: %d", connection.getResponseCode());
                    if(parser != null)
                    {
                        parser.m_strCode = String.valueOf(ERROR_BADSTATUS);
                        parser.m_strMessage = strMessage;
                    }
                    throw new RuntimeException(strMessage);
                }
            }
            catch (SocketTimeoutException e)
            {
                e.printStackTrace();
                if(parser != null)
                {
                    parser.m_strCode = String.valueOf(ERROR_TIMEOUT);
                    parser.m_strMessage = "Connection timeout";
                }
            } catch (UnknownHostException e)
            {
                e.printStackTrace();
                if(parser != null)
                {
                    // An unknown host is recorded with code "0".
                    parser.m_strCode = "0";
                    parser.m_strMessage = "Unknown host";
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Fills in the parser only when no earlier branch set a message, so codes set
                // before a rethrow (1002, 1003) survive. Other failures get code
                // Integer.MAX_VALUE, which is 2147483647.
                if(parser != null && parser.m_strMessage.length() == 0)
                {
                    final String strMessage = String.format(Locale.US, "", e.getClass().getName(), e.getLocalizedMessage());
                    parser.m_strCode = String.valueOf(Integer.MAX_VALUE);
                    parser.m_strMessage = strMessage;
                }
            }
            finally
            {
                if(connection != null)
                {
                    connection.disconnect();
                }
                if(writer != null)
                {
                    writer.close();
                }

                if(bis != null)
                {
                    try{
                        bis.close();
                    }
                    catch(IOException ex)
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Reached when every URL failed or the array was empty; in the first case the parser holds
        // the last attempt's failure, and in the second it is untouched.
        return null;
    }

    /**
     * Builds one multipart/form-data body in memory and posts it to each URL in turn, then handles
     * the reply exactly as httpPOST does. The body holds one text part per dicParam entry, then a
     * file part with strFilename and aryBinary, then a closing boundary. A null dicParam or
     * aryBinary throws into the outer catch, so the method returns null without touching the
     * parser.
     */
    public static String httpBIN(String[] astrRequestURL, Map<String, String> dicParam, String strFieldName, String strFilename, byte[] aryBinary, XMLParser parser, Runnable runnerBeforeParse) {
        HttpURLConnection connection = null;
        ByteArrayOutputStream bos = null;
        try {
            final String BOUNDARY = createBoundary();
            bos = new ByteArrayOutputStream();
            String strName;
            for(String strKey : dicParam.keySet()){
                final String PARAM_FORMAT = "--%s\r\n"
                        +"Content-Disposition: form-data; name=\"%s\"\r\n\r\n"
                        +"%s\r\n";
                // For example, key "id" with value "7" and boundary B produces
                // "--B\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\n7\r\n".
                strName = String.format(Locale.US, PARAM_FORMAT, BOUNDARY, strKey, dicParam.get(strKey));
                bos.write(strName.getBytes("UTF-8"));
            }
            final String FILE_FORMAT = "--%s\r\n"
                    +"Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n"
                    +"Content-Type: binary/octet-stream\r\n\r\n";
            strName = String.format(Locale.US, FILE_FORMAT, BOUNDARY, strFieldName, strFilename);
            bos.write(strName.getBytes("UTF-8"));
            bos.write(aryBinary);
            bos.write("\r\n".getBytes("UTF-8"));
            strName = String.format(Locale.US, "", BOUNDARY);
            bos.write(strName.getBytes("UTF-8"));
            bos.flush();
            bos.close();
            // The finished body is captured once and written unchanged to every URL, which is why
            // Content-Length can be set from its length.
            final byte[] bytesData = bos.toByteArray();

            disableConnectionReuseIfNecessary();
            // In this method the query string is used only for logging.
            final String strQueryString = buildQueryString(dicParam);
            BufferedInputStream bis = null;
            for(String strRequestURL : astrRequestURL) {
                try {
                    if(parser != null) parser.m_strMessage = "";
                    URL url = new URL(strRequestURL);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.setReadTimeout(READ_TIMEOUT);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.setRequestProperty("Charset", "UTF-8");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
                    connection.setRequestProperty("Content-Length", String.valueOf(bytesData.length));
                    // Asks the server to close the connection after each reply, so no connection
                    // is reused between the attempts below.
                    connection.setRequestProperty("Connection", "close");

                    DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                    request.write(bytesData);
                    request.flush();
                    request.close();

                    if (connection.getResponseCode() == 200) {
                        // the gzip/deflate asked for above arrive compressed: inflate them here
                        InputStream in = connection.getInputStream();
                        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) in = new GZIPInputStream(in);
                        else if ("deflate".equalsIgnoreCase(connection.getContentEncoding())) in = new InflaterInputStream(in);
                        bis = new BufferedInputStream(in);
                        // bos is reused for the response body; the outer finally closes whichever
                        // stream bos refers to last.
                        bos = new ByteArrayOutputStream();
                        int size = 1024;
                        byte[] buf = new byte[size];
                        int len;
                        while ((len = bis.read(buf, 0, size)) != -1) {
                            bos.write(buf, 0, len);
                        }
                        bis.close();
                        bis = null;
                        String strXML = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                        // Same marker and decrypt fallback as in httpPOST, applied after any
                        // decompression.
                        int nStart = strXML.indexOf("<result");
                        if (nStart < 0) {
                            strXML = decrypt(strXML);
                            nStart = strXML.indexOf("<result");
                        }
                        if(s_isLogging){
                            Log.i("", connection.getURL().toString());
                            Log.i("", strQueryString);
                            Log.i("", strXML);
                        }
                        if (nStart >= 0) {
                            if(runnerBeforeParse != null)
                            {
                                runnerBeforeParse.run();
                            }
                            if (parser != null) {
                                Xml.parse(strXML.substring(nStart), parser);
                            }
                        } else {
                            if (parser != null) {
                                parser.m_strCode = String.valueOf(ERROR_BADRESULT);
                                parser.m_strMessage = "Bad result";
                            }
                            throw new RuntimeException("Bad result");
                        }
                        return strXML;
                    } else {
                        final String strMessage = String.format(Locale.US, "Status Code: %d", connection.getResponseCode());
                        if (parser != null) {
                            parser.m_strCode = String.valueOf(ERROR_BADSTATUS);
                            parser.m_strMessage = strMessage;
                        }
                        throw new RuntimeException(strMessage);
                    }
                }
                catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    if(parser != null){
                        parser.m_strCode = String.valueOf(ERROR_TIMEOUT);
                        parser.m_strMessage = "Connection timeout";
                    }
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    if(parser != null){
                        parser.m_strCode = "0";
                        parser.m_strMessage = "Unknown host";
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    if(parser != null && parser.m_strMessage.length() == 0)
                    {
                        // Same rule as in httpPOST: a message already set by the status or
                        // bad-result branch is kept.
                        final String strMessage = String.format(Locale.US, "", e.getClass().getName(), e.getLocalizedMessage());
                        parser.m_strCode = String.valueOf(Integer.MAX_VALUE);
                        parser.m_strMessage = strMessage;
                    }
                }
                finally {
                    if (connection != null) {
                        connection.disconnect();
                        // Nulled so a failure in the next iteration before openConnection does not
                        // disconnect this connection a second time.
                        connection = null;
                    }
                    if(bis != null) {
                        try {
                            bis.close();
                            bis = null;
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            if(bos != null){
                try {
                    bos.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Returned when all URLs fail, when the URL array is empty, or when building the request
        // body throws.
        return null;
    }

    private static void disableConnectionReuseIfNecessary() {
    }

    /**
     * Builds the multipart boundary from the current time in hexadecimal; for example,
     * Long.toString(1700000000000L, 16) gives "18bcfe56800". Calls within the same millisecond
     * therefore get the same boundary.
     */
    private static String createBoundary() {
        return String.format(Locale.US, "", Long.toString(System.currentTimeMillis(), 16));
    }
}
