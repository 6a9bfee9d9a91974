package com.ralvenex.itw.commonlib.server;

import com.ralvenex.itw.commonlib.net.ServerResponse;

/**
 * The logged-in account as the server holds it: its point balance.
 */
public class AccountInfo extends ServerResponse {
    public int balance;
}
