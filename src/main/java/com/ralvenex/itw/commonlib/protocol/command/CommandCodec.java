package com.ralvenex.itw.commonlib.protocol.command;

/**
 * The frames of the game server: a line of text holding the command id, then "\u001f" and the
 * fields joined by "\u0001" (a frame with no fields has no "\u001f").
 */
public class CommandCodec {
    public static String encode(long id) {
        return Long.toString(id);
    }

    /**
     * The command id of a frame; -1 when it is not a number.
     */
    public static long decodeId(String frame) {
        int end = frame.indexOf('\u001f');
        try {
            return Long.parseLong(end < 0 ? frame : frame.substring(0, end));
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * The fields of a frame, empty ones included.
     */
    public static String[] fields(String frame) {
        int start = frame.indexOf('\u001f');
        return start < 0 ? new String[0] : frame.substring(start + 1).split("\u0001", -1);
    }

    /**
     * A frame of the id and the fields.
     */
    public static String frame(long id, Object... fields) {
        StringBuilder frame = new StringBuilder(encode(id));
        for (int i = 0; i < fields.length; i++) {
            frame.append(i == 0 ? "\u001f" : "\u0001").append(fields[i]);
        }
        return frame.toString();
    }
}
