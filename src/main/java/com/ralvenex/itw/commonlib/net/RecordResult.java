package com.ralvenex.itw.commonlib.net;

/**
 * Reply of ServerApi.transferRecord: a save gives the record key (and the mail text, "" for the
 * app's own), a restore gives the saved records as data. Fields are never null.
 */
public class RecordResult extends ServerResponse {
    public String recordKey = "";
    public String mailContent = "";
    public String data = "";
}
