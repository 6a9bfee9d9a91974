package com.ralvenex.itw.commonlib.net;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Map;

/**
 * The records of a sync and the server's answer to it, filled by android.util.Xml.parse from the
 * reply of ServerApi.request type 0: &lt;result code action message&gt; with one &lt;record
 * name value&gt; per record the server sends, which replaces that entry of records.
 */
public class RecordResponse extends DefaultHandler {
    public Map<String, String> records;
    public String code = "0";
    public int action;
    public String message = "";

    public RecordResponse(Map<String, String> records) {
        this.records = records;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) {
        if ("record".equals(localName)) {
            records.put(attrs.getValue("name"), attrs.getValue("value"));
        }
        else if ("result".equals(localName)) {
            String value = attrs.getValue("action");
            action = value == null ? 0 : Integer.parseInt(value);
            code = attrs.getValue("code") == null ? "0" : attrs.getValue("code");
            message = attrs.getValue("message") == null ? "" : attrs.getValue("message");
        }
    }
}
