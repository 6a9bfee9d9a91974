package com.ralvenex.itw.commonlib.billing;

import android.app.Activity;

import com.ralvenex.itw.commonlib.AppConfig;
import com.ralvenex.itw.commonlib.net.ServerApi;
import com.ralvenex.itw.commonlib.net.ServerResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Credits paid purchases to the player's account: the web server checks the purchase with the
 * store and answers the coins and mileage it added.
 */
public class PurchaseManager {
    public interface ProgressListener {
        void onProgress(int coin, int milage);
    }

    private Activity activity = null;

    /**
     * The screen on whose thread the progress is told.
     */
    public void bind(Activity activity) {
        this.activity = activity;
    }

    /**
     * Sends the purchase to the server in the background; the listener (if any) hears the credit.
     * The flag is false from every caller and changes nothing.
     */
    public void process(Activity context, PurchaseRecord purchase, boolean flag, final ProgressListener listener) {
        final Map<String, String> fields = new HashMap<String, String>();
        fields.put("userid", String.valueOf(AppConfig.userId));
        fields.put("package", context.getPackageName());
        fields.put("sku", purchase.sku);
        fields.put("orderid", purchase.orderId);
        fields.put("token", purchase.token);
        fields.put("json", purchase.json);
        fields.put("signature", purchase.signature);
        new Thread(new Runnable() {
            public void run() {
                final ServerResponse reply = ServerApi.call("purchase", fields, new ServerResponse());
                if (reply != null && "100".equals(reply.code) && listener != null && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onProgress(Integer.parseInt(reply.values.get("coin")),
                                    Integer.parseInt(reply.values.get("milage")));
                        }
                    });
                }
            }
        }).start();
    }
}
