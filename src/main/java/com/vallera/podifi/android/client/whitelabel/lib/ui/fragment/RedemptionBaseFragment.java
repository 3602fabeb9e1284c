/*
 * Base screen for redeeming an offer. It inflates a fixed layout holding a container for subclass
 * views, a help text and a "done" image. While resumed, it keeps the screen on and colours the
 * action and status bars. Subclasses report progress through showPhaseDescription, failure through
 * showRedemptionFailResult, and success through redemptionSuccess, which posts to the UI thread
 * and reveals the done image.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallera.podifi.android.client.whitelabel.lib.R;
import com.vallera.podifi.android.client.whitelabel.lib.ui.activity.ConnectivityType;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ActionBarHelper;
import com.vallera.podifi.android.client.whitelabel.lib.utils.ViewUtils;

public abstract class RedemptionBaseFragment extends BaseFragment
{

    private static final String TAG = RedemptionBaseFragment.class.getSimpleName();

    private ImageView ivDone;
    private TextView textView;
    private Button buttonAction;
    /**
     * Package-private holder that subclasses fill through getMainViewContainer. It is null until
     * onViewCreated has run.
     */
    ViewGroup mainViewContainer;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_redemption, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        mainViewContainer = (ViewGroup) view.findViewById(R.id.fragment_redemption_mainview_container);
        textView = (TextView) view.findViewById(R.id.fragment_redemption_tv_help);
        ivDone = (ImageView) view.findViewById(R.id.fragment_redemption_iv_done);
        Log.d(TAG, "Textview help:" + textView);
    }

    @Override
    protected String getActionBarTitle()
    {
        return getString(R.string.fragment_title_offer_redemption);
    }

    public ViewGroup getMainViewContainer()
    {
        return mainViewContainer;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Every resume starts with the done mark hidden. Only redemptionSuccess shows it.
        ivDone.setVisibility(View.INVISIBLE);

        try
        {
            // Keeps the screen awake while the redemption is on screen. The flag is cleared in
            // onPause before super.onPause. A failure in either place is only logged.
            getAct().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (final Exception exp)
        {
            Log.w(TAG, "Failed to add keep screen on flag to window", exp);
        }
        Log.d(TAG, "onResume() hashCode:" + hashCode());
    }

    @Override
    public void onPause()
    {
        try
        {
            getAct().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (final Exception exp)
        {
            Log.w(TAG, "Failed to clear keep screen on flag", exp);
        }
        super.onPause();
    }

    @Override
    protected void onSetupActionBar(final ActionBarHelper actionBarHelper)
    {
        super.onSetupActionBar(actionBarHelper);
        actionBarHelper.setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                R.color.fragment_offerredemption_actionbar)));
        ViewUtils.setStatusBarColor(getAct().getWindow(),
                getResources().getColor(R.color.fragment_offerredemption_statusbar));
    }

    protected void redemptionSuccess(final String text)
    {
        Log.d(TAG, "Redemption success!");
        // The view update is posted through ViewUtils.runOnUiThread. The isAdded check skips it if
        // the fragment has left its activity by the time it runs.
        final Runnable successRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    if (isAdded())
                    {
                        stopSwipeRefreshing();
                        textView.setText(text);
                        ivDone.setVisibility(View.VISIBLE);

                    }
                } catch (final Exception exp)
                {
                    Log.w(TAG, "Could not populate redemption success runnable", exp);
                }
            }
        };
        ViewUtils.runOnUiThread(successRunnable);
    }

    protected void showPhaseDescription(final int messageResource)
    {
        // Has no isAdded guard, unlike the other two result methods. It needs the fragment
        // attached and onViewCreated already run.
        textView.setText(getString(messageResource));
    }

    protected void showRedemptionFailResult(final int messageResource)
    {
        Log.d(TAG, "ShowRedemptionFailResult");
        if (isAdded())
        {
            // A failure uses stopSwipeRefreshingDisable, where success uses stopSwipeRefreshing.
            // The done mark is not changed here.
            stopSwipeRefreshingDisable();

            textView.setText(getString(messageResource));
        }
    }

    @Override
    protected ConnectivityType getConnectivityType()
    {
        return ConnectivityType.ANY;
    }

}
