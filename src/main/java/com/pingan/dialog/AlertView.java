/*
 * Builds an AlertDialog whose message is followed by a row or column of plain buttons, and each
 * click reports the button's position to the listener. The dialog cannot be cancelled with back
 * and clicks do not close it, so the listener has to call dismiss.
 */
package com.pingan.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 带标题、内容和一组按钮的对话框，点击按钮时回调其位置
 */
public class AlertView {

    public enum Style {
        ActionSheet, Alert
    }

    public static final int CANCEL_POSITION = -1;

    private final AlertDialog dialog;

    public AlertView(String title, String msg, String cancel, String[] others, String[] destructive,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        // Positions run through others, then destructive: others A, B and destructive D give 0, 1
        // and 2. Cancel is always -1 and placed last.
        List<String> buttons = new ArrayList<String>();
        if (others != null) {
            buttons.addAll(Arrays.asList(others));
        }
        if (destructive != null) {
            buttons.addAll(Arrays.asList(destructive));
        }
        LinearLayout bar = new LinearLayout(context);
        // Buttons sit side by side only for Alert with at most two non-cancel buttons. Cancel is
        // not counted, so it can make a third in the row. ActionSheet always stacks.
        bar.setOrientation(style == Style.Alert && buttons.size() <= 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < buttons.size(); i++) {
            addButton(bar, buttons.get(i), i, onItemClickListener);
        }
        if (cancel != null) {
            addButton(bar, cancel, CANCEL_POSITION, onItemClickListener);
        }
        dialog = new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setView(bar).setCancelable(false).create();
    }

    private void addButton(LinearLayout bar, String text, final int position, final OnItemClickListener listener) {
        Button button = new Button(bar.getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes every button inert.
                if (listener != null) {
                    listener.onItemClick(AlertView.this, position);
                }
            }
        });
        // Zero width with weight 1 splits a horizontal row evenly.
        bar.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}
