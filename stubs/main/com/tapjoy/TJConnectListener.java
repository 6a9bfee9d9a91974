// Stand-in for Tapjoy's TJConnectListener (com.tapjoy.TJConnectListener).
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
