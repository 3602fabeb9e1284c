/*
 * Shows two custom dialogs built the same way with QustomDialogBuilder: one when location services
 * are off, one about avoiding poor network connections. Each puts an inflated checkbox layout into
 * the dialog as its custom view. In each dialog, the positive button first opens a system settings
 * screen. Either button then records the "shown" flag in Preferences, but only if the checkbox is
 * ticked.
 */
package com.vallera.podifi.android.client.whitelabel.lib.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.vallera.podifi.android.client.whitelabel.lib.R;

public class DialogUtils {

	private static final String TAG = DialogUtils.class.getSimpleName();

	/**
	 * The preferences argument is used only if the user ticks the checkbox. Title and divider
	 * colours come from shared colour resources, so both dialogs look alike.
	 */
	public static void showLocationServicesOffDialog(final Context ctx, LayoutInflater inflater, final Preferences preferences) {
		Log.d(TAG, "showLocationServicesOffDialog");
		QustomDialogBuilder builder = new QustomDialogBuilder(ctx);
		builder.setTitleColor(ctx.getResources().getColor(R.color.default_dialog_title_color));
		builder.setDividerColor(ctx.getResources().getColor(R.color.default_dialog_divider_color));
		builder.setTitle(R.string.dialog_location_services_off_title);
		builder.setMessage(R.string.dialog_location_services_off_message);

		// The checkbox layout is inflated with no parent; the builder's custom view places it.
		View checkBoxView = inflater.inflate(R.layout.ext_qustom_dialog_layout_checkbox, null);
		// The checkbox is final, so the click listeners read its ticked state when a button is
		// pressed, not when the dialog is built.
		final CheckBox dontShowAgainCheckBox = (CheckBox) checkBoxView.findViewById(R.id.ext_questom_dialog_layout_checkbox_checkbox);
		dontShowAgainCheckBox.setText(R.string.dialog_location_services_off_dont_show_again);
		builder.setCustomView(checkBoxView);

		builder.setPositiveButton(R.string.dialog_location_services_off_button_positive, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
				// The location settings screen is started from ctx before the preference is
				// written.
				Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
				ctx.startActivity(myIntent);
				// If the box is unticked, the preference is left unchanged.
				if (dontShowAgainCheckBox.isChecked()) {
					preferences.setLocationOffDialogShown();
    			}
        }
    });
		builder.setNegativeButton(R.string.dialog_location_services_off_button_negative,
				new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
        		// The negative button only dismisses the dialog and, if the box is ticked, records
        		// the same flag as the positive button.
        		dialog.dismiss();
        		if (dontShowAgainCheckBox.isChecked()) {
        			preferences.setLocationOffDialogShown();
        		}
        	}
		});

		// The dialog is created and displayed here; nothing is returned to the caller.
		builder.show();
	}
	
	/**
	 * Same layout and checkbox as the location dialog, with different strings and its own
	 * preference setter.
	 */
	public static void showAvoidPoorNetworkConnectionsDialog(final Context ctx, LayoutInflater inflater, final Preferences preferences) {
	    Log.d(TAG, "showAvoidPoorNetworkConnectionsDialog");
	    QustomDialogBuilder builder = new QustomDialogBuilder(ctx);
        builder.setTitleColor(ctx.getResources().getColor(R.color.default_dialog_title_color));
        builder.setDividerColor(ctx.getResources().getColor(R.color.default_dialog_divider_color));
        builder.setTitle(R.string.avoid_poor_connections_popup_title);
        builder.setMessage(R.string.avoid_poor_connections_popup_msg);
        
        View checkBoxView = inflater.inflate(R.layout.ext_qustom_dialog_layout_checkbox, null);
        final CheckBox dontShowAgainCheckBox = (CheckBox) checkBoxView.findViewById(R.id.ext_questom_dialog_layout_checkbox_checkbox);
        dontShowAgainCheckBox.setText(R.string.avoid_poor_connections_popup_cbmsg);
        builder.setCustomView(checkBoxView);
        
        builder.setPositiveButton(R.string.avoid_poor_connections_popup_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The settings button opens Wi-Fi settings, which hold the poor-connection
                // option.
                Intent myIntent = new Intent( Settings.ACTION_WIFI_SETTINGS );
                ctx.startActivity(myIntent);
                if (dontShowAgainCheckBox.isChecked()) {
                    preferences.setAvoidPoorConnectionsDialogShown();
                }
        }
    });
        // Dismissing also records the flag when the box is ticked, so both buttons honour the
        // checkbox the same way.
        builder.setNegativeButton(R.string.avoid_poor_connections_popup_dismiss,
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (dontShowAgainCheckBox.isChecked()) {
                    preferences.setAvoidPoorConnectionsDialogShown();
                }
            }
        });
        
        builder.show();
	}
	
}
