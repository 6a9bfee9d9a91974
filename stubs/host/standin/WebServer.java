// Stand-in for the game's web server (the address AppConfig.webServerUrl points at): an HTTP
// server on 127.0.0.1 that answers each request path from the form fields it receives, through
// the handler registered for that path. Unknown paths get 404.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebServer {
    /**
     * Answers one request: the form fields (query and body) in, the reply text out.
     */
    public interface Handler {
        String answer(Map<String, String> fields) throws Exception;
    }

    /**
     * Request path (without the leading '/') to its handler.
     */
    public static final Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

    static {
        handlers.put("battery", fields -> result("100", "", "value", fields.get("value")));
        SingleServices.register(handlers);
        MemberServer.register(handlers);
        handlers.put("event", fields -> result("100", "", "type", fields.get("type"), "value", fields.get("value")));
        PaymentSite.register(handlers);
        handlers.put("ad", fields -> page("Fan Tan", "Ad " + escape(fields.get("id"))));
        handlers.put("page", fields -> page("Fan Tan", "Page " + escape(fields.get("page"))));
    }

    /**
     * Text made safe for an XML attribute value of a reply.
     */
    public static String escape(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * A reply: the result code, its message and the given attribute names and values.
     */
    static String result(String code, String message, String... nameValues) {
        StringBuilder xml = new StringBuilder("<result code=\"" + code + "\" message=\""
                + escape(message) + "\"");
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            xml.append(' ').append(nameValues[i]).append("=\"").append(escape(nameValues[i + 1]))
                    .append('"');
        }
        return xml.append("/>").toString();
    }

    /**
     * A web page (served as text/html) of the title and the body's markup.
     */
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body>" + body + "</body></html>";
    }

    private final HttpServer server;

    /**
     * Starts on 127.0.0.1 at the given port; 0 picks a free one.
     */
    public WebServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /**
     * The base address for AppConfig.webServerUrl, ending in '/'.
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws java.io.IOException {
        int status = 200;
        String reply;
        try {
            Handler handler = handlers.get(ex.getRequestURI().getPath().substring(1));
            if (handler == null) {
                status = 404;
                reply = "";
            }
            else {
                Map<String, String> fields = new HashMap<String, String>();
                parse(ex.getRequestURI().getRawQuery(), fields);
                parse(new String(readAll(ex.getRequestBody()), "UTF-8"), fields);
                reply = handler.answer(fields);
            }
        }
        catch (Exception e) {
            status = 500;
            reply = String.valueOf(e);
        }
        byte[] body = reply.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", reply.startsWith("<!DOCTYPE html")
                ? "text/html; charset=utf-8" : "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    private static void parse(String form, Map<String, String> fields) throws Exception {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"),
                    kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }
}
