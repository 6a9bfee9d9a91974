// Stand-in for the web payment site (MyCard) that AppConfig.paymentUrl points at, served by
// WebServer at /payment. Its page offers to pay the cost; paying answers unpaid and leads back to
// the page, unless a test has called setTestPaid(): that payment credits the account one point
// per 50 of the cost and leads to the success page, whose address starts "?success=1".
package standin;

import static standin.WebServer.escape;
import static standin.WebServer.page;

import java.util.Map;

public class PaymentSite {
    private static boolean testPaid;

    /**
     * Test-only hook: the next payment is paid.
     */
    public static void setTestPaid() {
        testPaid = true;
    }

    static void register(Map<String, WebServer.Handler> handlers) {
        handlers.put("payment", f -> {
            String cost = escape(f.get("cost"));
            if (f.containsKey("success")) {
                return page("MyCard", "<h3>Payment complete</h3><p>" + cost + " paid.</p>");
            }
            return page("MyCard", "<h3>MyCard payment</h3>" + (f.containsKey("error") ? "<p>Not paid.</p>" : "")
                    + "<form method=\"post\" action=\"/payment/pay\"><p>Amount: " + cost + "</p>"
                    + "<input type=\"hidden\" name=\"userid\" value=\"" + escape(f.get("userid")) + "\"/>"
                    + "<input type=\"hidden\" name=\"games\" value=\"" + escape(f.get("games")) + "\"/>"
                    + "<input type=\"hidden\" name=\"cost\" value=\"" + cost + "\"/>"
                    + "<button type=\"submit\">Pay</button></form>");
        });
        handlers.put("payment/pay", f -> {
            int cost = Integer.parseInt(f.get("cost"));
            String next;
            if (testPaid) {
                testPaid = false;
                synchronized (MemberServer.class) {
                    MemberServer.balances.merge(f.get("userid"), cost / 50, Integer::sum);
                }
                next = "/payment?success=1&cost=" + cost;
            }
            else {
                next = "/payment?userid=" + f.get("userid") + "&games=" + f.get("games") + "&cost=" + cost
                        + "&error=unpaid";
            }
            return page("MyCard", "<meta http-equiv=\"refresh\" content=\"0;url=" + escape(next) + "\"/>");
        });
    }
}
