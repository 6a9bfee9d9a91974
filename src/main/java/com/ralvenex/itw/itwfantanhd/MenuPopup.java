/*
 * Builds a PopupWindow menu from a list of MenuItem objects. The setters only store the grid size
 * and the list; show() builds a new LinearLayout grid from them on each call, so they must be set
 * before showing. createCell gives each cell an icon that swaps with the pressed state and a click
 * handler that closes the window before passing the item to the listener.
 */
package com.ralvenex.itw.itwfantanhd;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup grid of icon + title cells (columns x rows; fewer items leave cells empty) over the
 * screen. A touched cell shows its pressed icon; a tap closes the popup, then tells the listener.
 * A touch outside the grid closes it too.
 */
public class MenuPopup
{
    public interface MenuListener
    {
        void onMenuItemSelected(MenuItem item);
    }

    private final Activity activity;
    private final MenuListener listener;
    private final PopupWindow popup;
    private int columns = 1;
    private int rows = 1;
    private ArrayList<MenuItem> items = new ArrayList<>();

    public MenuPopup(Activity activity, MenuListener listener, LayoutInflater inflater)
    {
        this.activity = activity;
        this.listener = listener;
        popup = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable together let a touch beyond the grid, or the back key,
        // close the window.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        // On older platform versions a background drawable is needed for an outside touch to
        // dismiss the window; this one is a translucent dark fill.
        popup.setBackgroundDrawable(new ColorDrawable(0xD0202020));
    }

    public void setColumns(int columns)
    {
        // Clamped to at least 1 so that i % columns in show() never divides by zero.
        this.columns = Math.max(1, columns);
    }

    public void setRows(int rows)
    {
        this.rows = Math.max(1, rows);
    }

    public void setItems(ArrayList<MenuItem> items)
    {
        // The list is kept by reference, so changes made to it before show() are what gets
        // displayed.
        this.items = items;
    }

    public void show(View anchor)
    {
        // Converts dp to pixels: the padding is 8 dp and each cell is 96 dp wide, e.g. 16 px and
        // 192 px at density 2.0.
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(pad, pad, pad, pad);
        LinearLayout row = null;
        // Only the first columns * rows items are shown; with 3 columns, 2 rows and 8 items, items
        // 0 to 5 appear and the last two are dropped.
        for (int i = 0; i < items.size() && i < columns * rows; i++)
        {
            // A new row starts at each multiple of columns (0, 3, ... for 3 columns); since i
            // starts at 0, row is set before the first addView.
            if (i % columns == 0)
            {
                row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_HORIZONTAL);
                grid.addView(row);
            }
            row.addView(createCell(items.get(i), pad), (int) (96 * density), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The content is replaced on every show, so a changed item list appears the next time the
        // popup opens.
        popup.setContentView(grid);
        popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
    }

    public boolean isShowing()
    {
        return popup.isShowing();
    }

    public void dismiss()
    {
        popup.dismiss();
    }

    private View createCell(final MenuItem item, int pad)
    {
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(pad, pad, pad, pad);

        StateListDrawable icons = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the pressed entry has to be added first.
        icons.addState(new int[] {android.R.attr.state_pressed},
                new BitmapDrawable(activity.getResources(), item.getPressedIcon()));
        icons.addState(new int[0], new BitmapDrawable(activity.getResources(), item.getIcon()));
        ImageView icon = new ImageView(activity);
        icon.setImageDrawable(icons);
        // The icon takes on the cell's pressed state, so pressing anywhere in the cell shows the
        // pressed icon.
        icon.setDuplicateParentStateEnabled(true);
        cell.addView(icon);

        TextView title = new TextView(activity);
        title.setText(item.getTitle());
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        cell.addView(title);

        cell.setClickable(true);
        cell.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The window closes before the listener runs, so the listener already sees
                // isShowing() as false and may open the menu again.
                dismiss();
                listener.onMenuItemSelected(item);
            }
        });
        return cell;
    }
}
