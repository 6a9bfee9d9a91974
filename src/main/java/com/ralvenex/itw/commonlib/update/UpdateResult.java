package com.ralvenex.itw.commonlib.update;

import com.ralvenex.itw.commonlib.net.ServerResponse;

/**
 * The reply to a region update: code 100 done, -1 not logged in, any other code failed (message
 * says why, or is empty).
 */
public class UpdateResult extends ServerResponse {
}
