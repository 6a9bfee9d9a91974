package com.ralvenex.itw.callback;

/**
 * Told when the connection to the game server is lost; called on the connection's reader thread.
 */
public interface ConnectionListener {
    default void onConnectionLost() {
    }
}
