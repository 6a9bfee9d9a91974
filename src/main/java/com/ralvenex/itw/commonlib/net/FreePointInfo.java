package com.ralvenex.itw.commonlib.net;

/**
 * Reply of ServerApi.fetchFreePoints: the points granted now (0 when nothing is due) and a
 * message to show, "" for none.
 */
public class FreePointInfo extends ServerResponse {
    public long points;
}
