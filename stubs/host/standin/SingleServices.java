// Stand-in for the web services of the single game, registered in WebServer's handlers: account
// login, record sync, record save/restore by key, free points from rewarded ads, ad clicks and the
// signed daily ranking page. All state is kept here, from what the requests brought.
package standin;

import static standin.WebServer.page;
import static standin.WebServer.result;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SingleServices {
    static final Map<String, String[]> accounts = new HashMap<String, String[]>();
    static final Map<String, Map<String, String>> synced =
            new HashMap<String, Map<String, String>>();
    static final Set<String> keepLocal = new HashSet<String>();
    static final Map<String, String> saved = new HashMap<String, String>();
    static final Map<String, Long> pendingPoints = new HashMap<String, Long>();
    static final Map<String, long[]> ranking = new HashMap<String, long[]>();
    static String rankingDay = "";
    static long nextId = 100001;
    static int adClicks;
    /**
     * Points a rewarded ad earns per reward unit.
     */
    static final long POINTS_PER_REWARD = 100;

    static void register(Map<String, WebServer.Handler> handlers) {
        handlers.put("login", SingleServices::login);
        handlers.put("sync", SingleServices::sync);
        handlers.put("transfer", SingleServices::transfer);
        handlers.put("reward", SingleServices::reward);
        handlers.put("freepoint", SingleServices::freePoint);
        handlers.put("adclick", fields -> result("100", "", "count", String.valueOf(++adClicks)));
        handlers.put("record", SingleServices::rankingPage);
    }

    /**
     * An unknown account is opened with the password given; a known one must match it.
     */
    static synchronized String login(Map<String, String> fields) {
        String account = fields.get("account");
        if (account == null || account.isEmpty()) {
            return result("102", "No account");
        }
        String[] known = accounts.get(account);
        if (known == null) {
            known = new String[] { String.valueOf(fields.get("password")), String.valueOf(nextId++),
                    Long.toHexString(new SecureRandom().nextLong()) };
            accounts.put(account, known);
        }
        if (!known[0].equals(String.valueOf(fields.get("password")))) {
            return result("101", "Wrong password");
        }
        return result("100", "", "userid", known[1], "token", known[2]);
    }

    private static long number(Map<String, String> records, String name) {
        try {
            return Long.parseLong(records.get(name));
        }
        catch (Exception e) {
            return 0;
        }
    }

    private static String records(String code, int action, String message,
            Map<String, String> records) {
        StringBuilder xml = new StringBuilder("<result code=\"" + code + "\" action=\"" + action
                + "\" message=\"" + WebServer.escape(message) + "\">");
        for (Map.Entry<String, String> r : records.entrySet()) {
            xml.append("<record name=\"").append(WebServer.escape(r.getKey()))
                    .append("\" value=\"").append(WebServer.escape(r.getValue())).append("\"/>");
        }
        return xml.append("</result>").toString();
    }

    /**
     * Type 0: a device without a known key gets a new one with its records (101, action 3); the
     * same records as held give 102; records with at least as many games played are taken (100);
     * fewer games than the server holds ask the player (101, action 2, with the server's
     * records), unless the player chose to keep the device's (type 3) since. Type 1 acknowledges,
     * type 2 clears the server's records but the nickname, type 3 takes the records as they are.
     */
    static synchronized String sync(Map<String, String> fields) {
        String key = fields.remove("key");
        int type = Integer.parseInt(fields.remove("type"));
        Map<String, String> held = synced.get(key);
        if (type != 0 && held == null) {
            return result("103", "Unknown user key");
        }
        if (type == 1) {
            return result("100", "");
        }
        if (type == 2) {
            held.keySet().retainAll(Arrays.asList("UserKey", "Nickname"));
            return result("100", "");
        }
        if (held == null) {
            key = "K" + nextId++;
            fields.put("UserKey", key);
            synced.put(key, fields);
            return records("101", 3, "", fields);
        }
        fields.put("UserKey", key);
        if (type == 3 || keepLocal.remove(key)
                || number(fields, "PlayCount") >= number(held, "PlayCount")) {
            if (type == 3) {
                keepLocal.add(key);
            }
            boolean same = fields.equals(held);
            synced.put(key, fields);
            return result(same ? "102" : "100", "");
        }
        return records("101", 2, "The server holds records of " + number(held, "PlayCount")
                + " games. Take them?", held);
    }

    /**
     * Save keeps the records under a new key; restore gives back the records saved under a key.
     */
    static synchronized String transfer(Map<String, String> fields) {
        String payload = fields.get("payload");
        if ("save".equals(fields.get("mode"))) {
            String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder key = new StringBuilder();
            SecureRandom random = new SecureRandom();
            while (key.length() < 12) {
                key.append(chars.charAt(random.nextInt(chars.length())));
            }
            saved.put(key.toString(), payload);
            return result("100", "Records saved", "key", key.toString());
        }
        if (!saved.containsKey(payload)) {
            return result("201", "No records are saved under this key");
        }
        return result("100", "Records restored", "data", saved.get(payload));
    }

    /**
     * A rewarded ad watched to its end: its points go to the user named after the reward key's
     * last '_'.
     */
    static synchronized String reward(Map<String, String> fields) {
        String key = fields.get("key");
        String user = key.substring(key.lastIndexOf('_') + 1);
        Long points = pendingPoints.get(user);
        pendingPoints.put(user, (points == null ? 0 : points)
                + POINTS_PER_REWARD * Long.parseLong(fields.get("amount")));
        return result("100", "");
    }

    /**
     * Pays the user the points due, once.
     */
    static synchronized String freePoint(Map<String, String> fields) {
        Long points = pendingPoints.remove(fields.get("key"));
        return result("100", "", "points", String.valueOf(points == null ? 0 : points));
    }

    /**
     * The daily ranking by points of the players who opened it, if the url is signed: key is the
     * digest of the query from ver to r16 (salt empty) with characters 1/3 and 2/4 swapped. It
     * keeps each player's records with the most games; when the device shows fewer, a link
     * writes those back (rr1..rr15 = r2..r16); another resets the device's (rr0). A link's page
     * only confirms.
     */
    static synchronized String rankingPage(Map<String, String> fields) throws Exception {
        if (!fields.containsKey("key")) {
            return page("Ranking", "<p>Records updated.</p>");
        }
        StringBuilder signed = new StringBuilder("ver=" + fields.get("ver"));
        long[] r = new long[16];
        for (int i = 1; i <= 16; i++) {
            signed.append("&r").append(i).append('=').append(fields.get("r" + i));
            r[i - 1] = number(fields, "r" + i);
        }
        StringBuilder digest = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(
                signed.toString().getBytes("UTF-8"))) {
            digest.append(String.format("%02x", b & 0xff));
        }
        char[] sig = digest.toString().toCharArray();
        char c = sig[1];
        sig[1] = sig[3];
        sig[3] = c;
        c = sig[2];
        sig[2] = sig[4];
        sig[4] = c;
        if (!new String(sig).equals(fields.get("key"))) {
            return page("Ranking", "<p>Refused: the page is not signed.</p>");
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!today.equals(rankingDay)) {
            ranking.clear();
            rankingDay = today;
        }
        String name = String.valueOf(fields.get("name"));
        long[] held = ranking.get(name);
        if (held == null || r[13] > held[13]) {
            ranking.put(name, held = r);
        }
        List<Map.Entry<String, long[]>> rows = new ArrayList<Map.Entry<String, long[]>>(
                ranking.entrySet());
        rows.sort((a, b) -> Long.compare(b.getValue()[14], a.getValue()[14]));
        StringBuilder body = new StringBuilder(
                "<table><tr><th>#</th><th>Name</th><th>Points</th></tr>");
        for (int i = 0; i < rows.size(); i++) {
            body.append("<tr><td>").append(i + 1).append("</td><td>")
                    .append(WebServer.escape(rows.get(i).getKey())).append("</td><td>")
                    .append(rows.get(i).getValue()[14]).append("</td></tr>");
        }
        body.append("</table><p>");
        if (held != r) {
            body.append("<a href=\"record?");
            for (int i = 1; i < 16; i++) {
                body.append(i > 1 ? "&amp;" : "").append("rr").append(i).append('=')
                        .append(held[i]);
            }
            body.append("\">Take your ranked records</a> ");
        }
        return page("Ranking", body.append("<a href=\"record?rr0=0\">Reset my records</a></p>")
                .toString());
    }
}
