/*
 * Binds the settings screen to app-wide preferences in BaseApp, the analytics tracker, push
 * channels in DirectPushManager and the life tracking state. Switch changes go through
 * onCheckedChanged and button taps through onClick, and both tell controls apart by view identity.
 * The life tracking switch has its own listener and works only after LifeTracking has delivered
 * its state on resume. Toggling it edits that state and submits it, with this fragment showing and
 * hiding the loading view. Push channel switches are synced from their subscriptions on resume,
 * and the channels are refreshed on pause.
 */
package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.p4p.AboRestoreTask;
import com.obnomex.p4p.App;
import com.obnomex.p4p.SdCardSupport;
import com.obnomex.p4p.tracking.LifeTracking;
import com.obnomex.pushlib.DirectPushManager;
import com.obnomex.util.gui.LoadingIndicator;

import de.rponline.smartphone.R;

public class SettingsFragment extends BaseFragment implements View.OnClickListener, AboRestoreTask.Listener, CompoundButton.OnCheckedChangeListener, LifeTracking.Listener, LoadingIndicator {
    protected View appModeSwitch;
    protected View appModeTitle;

    protected Switch autoRemoveSwitch;

    protected View fontSize1View;
    protected View fontSize2View;
    protected View fontSize3View;
    protected View fontSize4View;

    protected View sdCardButton;

    protected Switch newIssueSwitch;
    protected Switch eveningSwitch;
    private View eveningContainer;

    protected Switch analyticsSwitch;
    protected Switch sendAppIdSwitch;

    protected Switch lifeTrackingSwitch;

    protected View aboRestoreButton;
    protected View redeemCodeButton;
    protected View appIdButton;

    private View loadingView;

    private LifeTracking.State pushState;

    /**
     * Clears the selection on all four font views, marks the tapped one and stores its level, from
     * 0 for the first view to 3 for the last.
     */
    private View.OnClickListener fontSizeListener(final View fontSizeView) {
        return new View.OnClickListener() {
            @Override public void onClick(View v) {
                fontSize1View.setSelected(false);
                fontSize2View.setSelected(false);
                fontSize3View.setSelected(false);
                fontSize4View.setSelected(false);

                v.setSelected(true);

                if (v == fontSize1View) {
                    BaseApp.getInstance().setFontLevel(0);
                } else if (v == fontSize2View) {
                    BaseApp.getInstance().setFontLevel(1);
                } else if (v == fontSize3View) {
                    BaseApp.getInstance().setFontLevel(2);
                } else {
                    BaseApp.getInstance().setFontLevel(3);
                }
            }
        };
    }

    private void bindViews(View rootView) {
        appModeSwitch = rootView.findViewById(R.id.settingsAppModeSwitch);
        appModeSwitch.setOnClickListener(this);
        // A selected switch means the app is not in its default mode, so the stored flag is
        // inverted here and in setAppMode.
        appModeSwitch.setSelected(!BaseApp.getInstance().isDefaultAppMode());
        appModeTitle = rootView.findViewById(R.id.settingsAppModeSwitchTitle);

        if (!BaseApp.getInstance().isAppModeSwitchEnabled()) {
            appModeSwitch.setVisibility(View.GONE);
            appModeTitle.setVisibility(View.GONE);
        }

        fontSize1View = rootView.findViewById(R.id.settingsFontSize1);
        fontSize1View.setOnClickListener(fontSizeListener(fontSize1View));

        fontSize2View = rootView.findViewById(R.id.settingsFontSize2);
        fontSize2View.setOnClickListener(fontSizeListener(fontSize2View));

        fontSize3View = rootView.findViewById(R.id.settingsFontSize3);
        fontSize3View.setOnClickListener(fontSizeListener(fontSize3View));

        fontSize4View = rootView.findViewById(R.id.settingsFontSize4);
        fontSize4View.setOnClickListener(fontSizeListener(fontSize4View));

        sdCardButton = rootView.findViewById(R.id.settingsSdCardBtn);
        sdCardButton.setOnClickListener(this);
        if (SdCardSupport.getInstance().isAvailable()) {
            sdCardButton.setVisibility(View.VISIBLE);
            sdCardButton.setOnClickListener(this);
        } else {
            sdCardButton.setVisibility(View.GONE);
        }

        aboRestoreButton = rootView.findViewById(R.id.settingsAboRestoreBtn);
        aboRestoreButton.setOnClickListener(this);

        redeemCodeButton = rootView.findViewById(R.id.settingsRedeemCodeBtn);
        redeemCodeButton.setOnClickListener(this);

        appIdButton = rootView.findViewById(R.id.settingsAppIdBtn);
        appIdButton.setOnClickListener(this);

        autoRemoveSwitch = (Switch) rootView.findViewById(R.id.settAutoRemoveOldIssuesSwitch);
        autoRemoveSwitch.setChecked(BaseApp.getInstance().isAutoDeleteEnabled());
        autoRemoveSwitch.setOnCheckedChangeListener(this);

        lifeTrackingSwitch = (Switch) rootView.findViewById(R.id.settingsP4PLifeTrackingSwitch);
        // Kept separate from this fragment's listener because onStateReceived must detach and
        // re-attach it on its own.
        lifeTrackingSwitch.setOnCheckedChangeListener(this.lifeTrackingListener);



        analyticsSwitch = (Switch) rootView.findViewById(R.id.settingsTrackingGoogleAnalyticsSwitch);
        analyticsSwitch.setChecked(AnalyticsTracker.INSTANCE.isEnabled());
        analyticsSwitch.setOnCheckedChangeListener(this);

        sendAppIdSwitch = (Switch) rootView.findViewById(R.id.settingsTrackingSSOSendingAppIdSwitch);
        sendAppIdSwitch.setChecked(BaseApp.getInstance().isSendingAppIdEnabled());
        sendAppIdSwitch.setOnCheckedChangeListener(this);

        eveningSwitch = (Switch) rootView.findViewById(R.id.pushEveningSwitch);
        eveningContainer = rootView.findViewById(R.id.pushEveningSwitchContainer);

        // When evening push is off, the whole row is hidden and no listener is attached here.
        if (BaseApp.getInstance().isEveningPushEnabled()) {
            eveningSwitch.setOnCheckedChangeListener(this);
        } else {
            eveningContainer.setVisibility(View.GONE);
        }


        newIssueSwitch = (Switch) rootView.findViewById(R.id.pushNewIssueSwitch);
        newIssueSwitch.setOnCheckedChangeListener(this);

        loadingView = rootView.findViewById(R.id.loadingProgressView);
    }

    /**
     * Tapping the switch flips its selection, so a selected switch saves default mode as false.
     */
    private void setAppMode(boolean order) {
        appModeSwitch.setSelected(order);
        BaseApp.getInstance().setDefaultAppMode(!order);
    }

    private void updateFontSizeSelection() {
        final View[] fontViews = {fontSize1View, fontSize2View, fontSize3View, fontSize4View};
        // Indexes the array by the stored level, so the level must be 0 to 3; level 2, for
        // example, selects the third view.
        fontViews[BaseApp.getInstance().getFontLevel()].setSelected(true);
    }


    private final CompoundButton.OnCheckedChangeListener lifeTrackingListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Ignored until onStateReceived has stored a state, because there is nothing to submit
            // before then.
            if (pushState == null) {
                return;
            }

            final LifeTracking.State state = pushState;

            state.setEnabled(isChecked);
            // The fragment is passed both as listener and as loading indicator, so the reply comes
            // back through onStateReceived.
            state.submit(SettingsFragment.this, SettingsFragment.this);
        }
    };

    @Override
    public void onStateReceived(final LifeTracking.State state) {
        pushState = state;

        // State was received; update the switch without triggering its listener
        lifeTrackingSwitch.setOnCheckedChangeListener(null);
        // Status 1 means checked; any other status leaves the switch off.
        lifeTrackingSwitch.setChecked(state.getStatus() == 1);
        lifeTrackingSwitch.setOnCheckedChangeListener(lifeTrackingListener);

        // Show an alert if submitting the state failed
        if (!state.isSuccessful()) {
            getMainActivity().showResDialog(0,  R.string.popPushSettingFailedOnConnection, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A failed state with status -1 closes the settings screen once the user
                    // dismisses the dialog.
                    if (state.getStatus() == -1) {
                        closeFragment();
                    }
                }
            });
        }
    }


    @Override
    public void showProgress() {
        // Part of LoadingIndicator; LifeTracking calls it while a state request or submission is
        // running.
        loadingView.setVisibility(View.VISIBLE);
    }

    private void closeFragment() {
        getFragmentManager().popBackStack();
    }

    @Override
    public void onAboRestoreResult(boolean result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
        if (result) {
            builder.setMessage(R.string.abo_restore_comlpeted);
        } else {
            builder.setMessage(R.string.abo_restore_failed);
        }
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();

        // Restored subscriptions can unlock documents, so access listeners are notified only on
        // success.
        if (result) {
            App.getInstance().notifyDocAccessUpdated();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == autoRemoveSwitch) {
            BaseApp.getInstance().setAutoDeleteOldIssuesEnabled(isChecked);

        } else if (buttonView == newIssueSwitch) {
            if (isChecked) {
                newIssueSwitch.setChecked(true);
            }
            // The new-issue switch maps to push channel "501" and the evening switch to channel
            // "500"; onResume reads the same channels back.
            DirectPushManager.getInstance().getChannel("501").setSubscribed(isChecked);

        } else if (buttonView == eveningSwitch) {
            if (isChecked) {
                eveningSwitch.setChecked(true);
            }
            DirectPushManager.getInstance().getChannel("500").setSubscribed(isChecked);

        } else if (buttonView == analyticsSwitch) {
            AnalyticsTracker.INSTANCE.setEnabled(isChecked);
            // Anonymizing statistics is the inverse of analytics, so enabling tracking sets
            // anonymized to false.
            App.getInstance().getStatisticsManager().setAnonymized(!isChecked);

        } else if (buttonView == sendAppIdSwitch) {
            BaseApp.getInstance().setSendingAppIdEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == appModeSwitch) {
            setAppMode(!appModeSwitch.isSelected());

        } else if (v == aboRestoreButton) {
            // The restore runs only when checkInternetConnection returns false; a true result ends
            // the tap here.
            if (getMainActivity().checkInternetConnection())
                return;

            new AboRestoreTask(this, getMainActivity()).execute(true);

        } else if (v == redeemCodeButton) {
            getMainActivity().showRedeemCodeFragment();

        } else if (v == appIdButton) {
            getMainActivity().showAppIdSettingsFragment();

        } else if (v == sdCardButton) {
            SdCardSupport.getInstance().openSettings(getActivity());

        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Subscription changes made with setSubscribed are followed by a channel refresh whenever
        // the screen pauses.
        DirectPushManager.getInstance().refreshChannels();
    }

    @Override public void onResume() {
        super.onResume();

        updateFontSizeSelection();
        // The state arrives later through onStateReceived; until then, the life tracking listener
        // ignores toggles.
        LifeTracking.getInstance().requestState(this, this);

        newIssueSwitch.setEnabled(true);
        eveningSwitch.setEnabled(true);

        boolean tagActive = DirectPushManager.getInstance().getChannel("501").isSubscribed();
        boolean tagActive2 = DirectPushManager.getInstance().getChannel("500").isSubscribed();

        // Each switch takes its value from its channel's subscription, and listeners are attached
        // afterwards so later user toggles write back to the channel.
        newIssueSwitch.setChecked(tagActive);
        eveningSwitch.setChecked(tagActive2);

        newIssueSwitch.setOnCheckedChangeListener(this);
        eveningSwitch.setOnCheckedChangeListener(this);
    }

    @Override
    public void dismissProgress() {
        // Hides the loading view shown by showProgress.
        loadingView.setVisibility(View.GONE);
    }

    @Override public int getIconResId() {
        return R.drawable.icon_header_settings;
    }
    @Override public String getHeaderTitle() {
        return getString(R.string.headerSettings);
    }
}
