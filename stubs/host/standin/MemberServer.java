package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the member requests of the game's web server: the info page, the region update,
 * the account balance and the reward reports. An account is the userid field; userid 0 is not
 * logged in.
 */
public class MemberServer {
    /** The regions that exist. */
    static final List<String> regions = Arrays.asList("1", "2", "4", "5", "6", "7", "8", "9", "10");
    /** Points a reward report adds: code 1 jackpot, code 3 rewarded ad; claims and failures none. */
    static final Map<String, Integer> rewardPoints = Map.of("1", 100, "3", 10);

    public static final Map<String, Integer> balances = new ConcurrentHashMap<String, Integer>();
    public static final Map<String, String> accountRegions = new ConcurrentHashMap<String, String>();

    static void register() {
        WebServer.handlers.put("info", new WebServer.Handler() {
            public String answer(Map<String, String> fields) {
                String body = "1".equals(fields.get("logout")) ? "<p>You are logged out.</p>"
                        : "<h3>Member information</h3><p>Page size " + WebServer.escape(fields.get("w"))
                        + " x " + WebServer.escape(fields.get("h")) + "</p><a href=\"info?logout=1\">Log out</a>";
                return "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>" + body + "</body></html>";
            }
        });
        WebServer.handlers.put("update", new WebServer.Handler() {
            public String answer(Map<String, String> fields) {
                String region = fields.get("region");
                if (!loggedIn(fields)) {
                    return "<result code=\"-1\" message=\"Not logged in\"/>";
                }
                if (!regions.contains(region)) {
                    return "<result code=\"2\" message=\"Unknown region " + WebServer.escape(region) + "\"/>";
                }
                accountRegions.put(fields.get("userid"), region);
                return "<result code=\"100\" region=\"" + region + "\"/>";
            }
        });
        WebServer.handlers.put("account", new WebServer.Handler() {
            public String answer(Map<String, String> fields) {
                if (!loggedIn(fields)) {
                    return "<result code=\"-1\"/>";
                }
                return "<result code=\"100\" balance=\"" + balance(fields.get("userid")) + "\"/>";
            }
        });
        WebServer.handlers.put("reward", new WebServer.Handler() {
            public String answer(Map<String, String> fields) {
                if (!loggedIn(fields)) {
                    return "<result code=\"-1\"/>";
                }
                String user = fields.get("userid");
                Integer points = rewardPoints.get(fields.get("code"));
                balances.put(user, balance(user) + (points == null ? 0 : points));
                return "<result code=\"100\" balance=\"" + balance(user) + "\"/>";
            }
        });
    }

    private static boolean loggedIn(Map<String, String> fields) {
        String user = fields.get("userid");
        return user != null && !user.equals("0") && !user.isEmpty();
    }

    private static int balance(String user) {
        Integer b = balances.get(user);
        return b == null ? 0 : b;
    }
}
