package com.ralvenex.itw.commonlib.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed reply of the web server: the code and message of its root element, every attribute of
 * the root in values, and the attributes of each child element in items.
 */
public class ServerResponse {
    public String code = "0";
    public String message = "";
    public Map<String, String> values = new HashMap<String, String>();
    public List<Map<String, String>> items = new ArrayList<Map<String, String>>();
}
