/*
 * Runs the HTTP helpers against a real HttpServer on a loopback port that is created fresh for
 * every test and stopped afterwards. Requests travel from HttpTools or KImageDownloader to the
 * server, and the answer comes back as an XML result parsed into XMLParser fields or as a decoded
 * Bitmap. The server picks its reply by path: the PNG at /png, an XML echo of the request body at
 * /echo, and plain text anywhere else, with status 404 only for /missing. A second URL points at a
 * port where nothing listens, so the tests can exercise URL fallback and connection failure.
 */
package klib.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import klib.KImageDownloader;

import org.axmol.lib.natives.ShadowXml;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpToolsTest {
    /**
     * Created in setUp and stopped in tearDown, so no listener outlives a test.
     */
    private HttpServer server;
    /**
     * base is the root URL of the live server; dead is an /echo URL on a port that no longer has a
     * listener.
     */
    private String base, dead;
    /**
     * Built once for each test instance and served unchanged at /png.
     */
    private final byte[] png = makePng();

    // answers /echo with what it received, inside <result>/<msg>, gzipped when the client asks so
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back below to build base; a backlog
        // of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" catches every path, so the handler itself chooses the reply.
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The echoed body is escaped for & and < so that form data such as "Ann+%26+Bo" stays
            // well-formed inside msg. /missing also takes the plain-text branch and differs only
            // in its status.
            byte[] out = path.equals("/png") ? png : path.equals("/echo")
                    ? ("<?xml version=\"1.0\"?>\n<result code=\"100\"><msg>" + body.replace("&", "&amp;").replace("<", "&lt;") + "</msg></result>").getBytes(StandardCharsets.UTF_8)
                    : "no result here".getBytes(StandardCharsets.UTF_8);
            // String.valueOf turns an absent header (null) into the text "null", so a client that
            // does not ask for gzip gets raw bytes and no exception.
            if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                    gz.write(out);
                }
                out = zipped.toByteArray();
                ex.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // The length is taken after compression, so it matches the bytes actually written.
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The port is bound and released at once, so connecting to dead is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            dead = "http://127.0.0.1:" + s.getLocalPort() + "/echo";
        }
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static byte[] makePng() {
        // A solid red 30x20 image lets the tests check width 30, height 20 and the colour of any
        // pixel; PNG at quality 100 is lossless, so red survives the round trip.
        Bitmap bmp = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
        return bos.toByteArray();
    }

    @Test
    public void postTriesEachUrlAndParsesResult() {
        XMLParser parser = new XMLParser();
        // The dead URL fails first and the helper moves on to the echo URL; the echo shows the
        // form value URL-encoded, with & as %26 and the space as +.
        String xml = HttpTools.httpPOST(new String[]{dead, base + "/echo"}, Map.of("name", "Ann & Bo"), parser);
        assertTrue(xml.startsWith("<?xml"));
        assertEquals("100", parser.m_strCode);
        assertEquals("name=Ann+%26+Bo", parser.m_strMessage);
    }

    @Test
    public void errorCodes() {
        XMLParser parser = new XMLParser();
        // A 404 gives null, the bad-status code and the message "Status Code: 404".
        assertNull(HttpTools.httpPOST(new String[]{base + "/missing"}, Map.of("a", "1"), parser));
        assertEquals(String.valueOf(HttpTools.ERROR_BADSTATUS), parser.m_strCode);
        assertEquals("Status Code: 404", parser.m_strMessage);

        parser = new XMLParser();
        // A 200 answer that is not XML gives the bad-result code; null parameters are accepted.
        assertNull(HttpTools.httpPOST(new String[]{base + "/plain"}, null, parser));
        assertEquals(String.valueOf(HttpTools.ERROR_BADRESULT), parser.m_strCode);

        parser = new XMLParser();
        // When every URL is unreachable, the code is Integer.MAX_VALUE.
        assertNull(HttpTools.httpPOST(new String[]{dead}, Map.of("a", "1"), parser));
        assertEquals(String.valueOf(Integer.MAX_VALUE), parser.m_strCode);
    }

    @Test
    public void binaryUploadIsSentAsMultipart() {
        XMLParser parser = new XMLParser();
        HttpTools.httpBIN(new String[]{base + "/echo"}, Map.of("user", "7"), "photo", "a.jpg", "JPEGDATA".getBytes(), parser, null);
        // the XML reader turns each CRLF of the echoed body into LF
        assertTrue(parser.m_strMessage.contains("name=\"user\"\n\n7\n"));
        // The file part carries its filename and a fixed binary/octet-stream type, whatever the
        // file extension.
        assertTrue(parser.m_strMessage.contains("filename=\"a.jpg\"\nContent-Type: binary/octet-stream\n\nJPEGDATA"));
    }

    @Test
    public void imageDownload() throws Exception {
        Bitmap bmp = new KImageDownloader().download(base + "/png");
        assertEquals(30, bmp.getWidth());
        assertEquals(Color.RED, bmp.getPixel(5, 5));

        // The future receives either str1 plus the bitmap height or the exception, and the timed
        // get below fails the test instead of hanging it.
        CompletableFuture<Object> done = new CompletableFuture<>();
        KImageDownloader.Delegate delegate = new KImageDownloader.Delegate() {
            public void onDownloadComplete(Data ref, Bitmap b) {
                done.complete(ref.str1 + b.getHeight());
            }

            public void onDownloadError(Data ref, Exception e) {
                done.complete(e);
            }
        };
        KImageDownloader.Delegate.Data ref = new KImageDownloader.Delegate.Data();
        ref.str1 = "avatar";
        new KImageDownloader().downloadAsync(base + "/png", delegate, ref);
        assertEquals("avatar20", done.get(30, TimeUnit.SECONDS));

        // a server that takes the connection and sends nothing: the download gives up
        try (ServerSocket silent = new ServerSocket(0)) {
            // The socket accepts the connection through its backlog but never reads or replies.
            String url = "http://127.0.0.1:" + silent.getLocalPort() + "/png";
            // The download runs on another thread under a 90-second cap, and it is expected to
            // return null rather than block forever.
            assertNull(CompletableFuture.supplyAsync(() -> new KImageDownloader().download(url)).get(90, TimeUnit.SECONDS));
        }
    }
}
