// Stand-in for the member requests of the game's web server, registered in WebServer's handlers:
// the info page, the region update, the account balance and the reward reports. An account is the
// userid field; userid 0 is not logged in.
package standin;

import static standin.WebServer.page;
import static standin.WebServer.result;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberServer {
    /** The regions that exist. */
    static final List<String> regions = Arrays.asList("1", "2", "4", "5", "6", "7", "8", "9", "10");
    /** Points a rewarded ad watched to its end (report code 1) earns. */
    static final int POINTS_PER_AD = 100;

    public static final Map<String, Integer> balances = new HashMap<String, Integer>();
    /** Every reward report received, as "userid slot code". */
    public static final List<String> reports = new ArrayList<String>();

    static void register(Map<String, WebServer.Handler> handlers) {
        handlers.put("info", MemberServer::infoPage);
        handlers.put("update", MemberServer::update);
        handlers.put("account", fields -> loggedIn(fields) ? result("100", "",
                "balance", String.valueOf(balance(fields.get("userid")))) : result("-1", "Not logged in"));
        handlers.put("report", MemberServer::report);
    }

    private static boolean loggedIn(Map<String, String> fields) {
        String user = fields.get("userid");
        return user != null && !user.isEmpty() && !user.equals("0");
    }

    private static synchronized int balance(String user) {
        Integer b = balances.get(user);
        return b == null ? 0 : b;
    }

    /**
     * The account's page at the size asked for, with its balance and a link that logs out; the
     * logout page only confirms.
     */
    static String infoPage(Map<String, String> fields) {
        if ("1".equals(fields.get("logout"))) {
            return page("Member", "<p>You are logged out.</p>");
        }
        if (!loggedIn(fields)) {
            return result("-1", "Not logged in");
        }
        return page("Member", "<h3>Member " + WebServer.escape(fields.get("userid")) + "</h3><p>Balance "
                + balance(fields.get("userid")) + "</p><p>Page size " + WebServer.escape(fields.get("w"))
                + " x " + WebServer.escape(fields.get("h")) + "</p><a href=\"info?logout=1\">Log out</a>");
    }

    /**
     * A known region is taken; an unknown one fails with code 2.
     */
    static String update(Map<String, String> fields) {
        String region = fields.get("region");
        if (!loggedIn(fields)) {
            return result("-1", "Not logged in");
        }
        if (!regions.contains(region)) {
            return result("2", "Unknown region " + region);
        }
        return result("100", "", "region", region);
    }

    /**
     * Keeps the report; an ad watched to its end credits its points to the account.
     */
    static synchronized String report(Map<String, String> fields) {
        if (!loggedIn(fields)) {
            return result("-1", "Not logged in");
        }
        String user = fields.get("userid");
        reports.add(user + " " + fields.get("slot") + " " + fields.get("code"));
        if ("1".equals(fields.get("code"))) {
            balances.put(user, balance(user) + POINTS_PER_AD);
        }
        return result("100", "", "balance", String.valueOf(balance(user)));
    }
}
