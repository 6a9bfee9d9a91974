package com.ralvenex.itw.commonlib.server;

/**
 * The point balance of the player's account on the web server.
 */
public class AccountInfo {
    public int balance;
}
