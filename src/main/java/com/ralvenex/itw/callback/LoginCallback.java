package com.ralvenex.itw.callback;

/**
 * The login screen, told the game server's answer to the login (on the main thread).
 */
public interface LoginCallback {
    void scheduleLoginError();

    void dismissProgressDialog();

    void openLoginScreen();

    void resetLoginState();
}
