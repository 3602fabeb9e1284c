/*
 * Settings screen with a push notification toggle and a version line. The toggle's icon is drawn
 * from the stored preference. A click flips that preference, reads it back, and then sets both the
 * icon and the UAirship push manager to match. The version line is a label string followed by
 * AppUtils.getVersionCode for the app.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.AppUtils;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;
import com.urbanairship.UAirship;

public class SettingsFragment extends BaseFragment
{

    private static final String TAG = SettingsFragment.class.getSimpleName();

    public static Intent getIntent(final Context ctx)
    {
        // Builds an explicit Intent whose component is this class.
        return new Intent(ctx, SettingsFragment.class);
    }

    public SettingsFragment()
    {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        final ImageButton pushButton = (ImageButton) view.findViewById(R.id.push_button);
        // The push button is optional in the layout. Without it the toggle is skipped, and the
        // version line is still filled in.
        if (pushButton != null)
        {
            final boolean pushenabled = getApp().getPreferences().isPushEnabled();
            if (pushenabled)
            {
                pushButton.setImageResource(R.drawable.button_radio_selected);
            } else
            {
                pushButton.setImageResource(R.drawable.button_radio_normal);
            }
            pushButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    // The preference is flipped first and then read back, so the icon and the push
                    // manager follow the stored value.
                    getApp().getPreferences().setPushEnabled(!getApp().getPreferences().isPushEnabled());
                    final boolean newpushenabled = getApp().getPreferences().isPushEnabled();
                    if (newpushenabled)
                    {
                        // Turn on services and display enabled.
                        pushButton.setImageResource(R.drawable.button_radio_selected);
                        try
                        {
                            // Push and user notifications are switched on together. By now the
                            // preference and icon have already changed, so a failure here is only
                            // logged.
                            UAirship.shared().getPushManager().setPushEnabled(true);
                            UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
                        } catch (final Exception exp)
                        {
                            Log.e(TAG, "Could not enable push", exp);
                        }
                    } else
                    {
                        // Turn off services and display disabled.
                        pushButton.setImageResource(R.drawable.button_radio_normal);
                        try
                        {
                            UAirship.shared().getPushManager().setPushEnabled(false);
                            UAirship.shared().getPushManager().setUserNotificationsEnabled(false);
                        } catch (final Exception exp)
                        {
                            Log.e(TAG, "Could not disable push", exp);
                        }
                    }
                }
            });
        }
        final TextView versionNum = (TextView) view.findViewById(R.id.act_settings_version_number);
        // The label and the numeric version code are joined by a space. For example, a label L and
        // code 42 give "L 42".
        versionNum.setText(getResources().getString(R.string.version_number) + " "
                + AppUtils.getVersionCode(getApp()));
    }

    @Override
    protected String getActionBarTitle()
    {
        return getString(R.string.fragment_title_settings);
    }

    @Override
    protected void onSetupActionBar(final ActionBarHelper actionBarHelper)
    {
        super.onSetupActionBar(actionBarHelper);
        // The bar colours come from resources specific to the settings screen and are set on every
        // action bar setup.
        actionBarHelper.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.fragment_settings_actionbar)));
        ViewUtils.setStatusBarColor(getAct().getWindow(),
                getResources().getColor(R.color.fragment_settings_statusbar));
    }

}
