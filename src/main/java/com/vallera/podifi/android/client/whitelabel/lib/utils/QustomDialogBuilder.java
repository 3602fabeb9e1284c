/*
 * Builds an alert dialog whose body is a vertical LinearLayout of title, divider, message and a
 * custom-view panel. The constructor creates these views and hands the layout to setView. The
 * setters write into those views and return this for chaining. Of the inherited setters, only the
 * resource-id versions of setTitle and setMessage are overridden here.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Alert dialog builder whose title, divider line and message are its own views, so the title and
 * divider can take any colour, with room for one custom view under the message.
 */
public class QustomDialogBuilder extends AlertDialog.Builder {

    private final TextView titleView;
    private final View dividerView;
    private final TextView messageView;
    private final FrameLayout customPanel;

    public QustomDialogBuilder(final Context context) {
        super(context);
        // 16 dp in pixels, for example 32 at density 2. The other spacings are fractions of it.
        final int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                context.getResources().getDisplayMetrics());

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setPadding(padding, padding, padding, padding / 2);
        content.addView(titleView);

        dividerView = new View(context);
        // The divider is padding/8 tall, and at least 1 px: 32 px padding gives a 4 px line.
        content.addView(dividerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.max(1, padding / 8)));

        messageView = new TextView(context);
        messageView.setPadding(padding, padding, padding, padding / 2);
        content.addView(messageView);

        customPanel = new FrameLayout(context);
        // No vertical padding, so an empty panel adds no height.
        customPanel.setPadding(padding, 0, padding, 0);
        content.addView(customPanel);

        // The whole layout becomes the dialog's view, and the overridden setTitle and setMessage
        // fill these views instead of the dialog's built-in ones.
        setView(content);
    }

    public QustomDialogBuilder setTitleColor(final int color) {
        titleView.setTextColor(color);
        return this;
    }

    public QustomDialogBuilder setDividerColor(final int color) {
        dividerView.setBackgroundColor(color);
        return this;
    }

    @Override
    public QustomDialogBuilder setTitle(final int textResId) {
        titleView.setText(textResId);
        return this;
    }

    @Override
    public QustomDialogBuilder setMessage(final int textResId) {
        messageView.setText(textResId);
        return this;
    }

    /**
     * Puts the view under the message, replacing any set before.
     */
    public QustomDialogBuilder setCustomView(final View view) {
        // Clearing first keeps the panel to a single custom view.
        customPanel.removeAllViews();
        customPanel.addView(view);
        return this;
    }
}
