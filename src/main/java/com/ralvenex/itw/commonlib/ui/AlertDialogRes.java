package com.ralvenex.itw.commonlib.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Ids of the custom alert-dialog layout, registered by the splash screen, and the dialog built
 * from it.
 */
public class AlertDialogRes {
    public static int layout, title, icon, message, body, positive, negative, neutral,
            animationStyle;

    /**
     * A dialog in the custom layout; a null message or body is left out, and the buttons stay
     * hidden until setButton gives them a text.
     */
    public static Dialog create(Context context, int iconId, CharSequence titleText,
            CharSequence messageText, View bodyView) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setWindowAnimations(animationStyle);
        ((ImageView) dialog.findViewById(icon)).setImageResource(iconId);
        ((TextView) dialog.findViewById(title)).setText(titleText);
        TextView msg = (TextView) dialog.findViewById(message);
        msg.setText(messageText);
        msg.setVisibility(messageText == null ? View.GONE : View.VISIBLE);
        if (bodyView != null) {
            ((ViewGroup) dialog.findViewById(body)).addView(bodyView);
        }
        return dialog;
    }

    public static void setButton(Dialog dialog, int buttonId, CharSequence text,
            View.OnClickListener listener) {
        Button button = (Button) dialog.findViewById(buttonId);
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(listener);
    }
}
