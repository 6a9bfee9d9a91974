package com.ralvenex.itw.callback;

import com.ralvenex.itw.commonlib.AppConfig;

/**
 * The game server's orders to the table screen, called on the main thread.
 */
public interface GameEventListener {
    /**
     * A notice to show after the ones already queued.
     */
    void enqueueMessage(AppConfig.PendingNotify notify);

    /**
     * The server sends the player back to the main screen.
     */
    void returnToMenu();
}
