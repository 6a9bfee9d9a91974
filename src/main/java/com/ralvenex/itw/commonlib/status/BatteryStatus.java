package com.ralvenex.itw.commonlib.status;

/**
 * Battery state read at start-up: level in percent (-1 unknown) and whether it is charging.
 */
public class BatteryStatus {
    public int level = -1;
    public boolean charging;
}
