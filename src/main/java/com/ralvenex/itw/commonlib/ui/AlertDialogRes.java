package com.ralvenex.itw.commonlib.ui;

/**
 * Ids of the custom alert-dialog layout, registered by the splash screen.
 */
public class AlertDialogRes {
    public static int layout, title, icon, message, body, positive, negative, neutral,
            animationStyle;
}
