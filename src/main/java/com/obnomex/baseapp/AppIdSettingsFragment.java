/*
 * Shows the current app id and lets the user register this device under another id, mail the id,
 * unregister this device, or unregister all devices. Each button press goes through onClick, which
 * hides the keyboard, checks the activity's connection state, then shows progress and starts a
 * background task with this fragment as its callback. The task's answer comes back in onDone,
 * onResult(StorePayments) or onResult(boolean), which dismiss the progress, clear the entry field
 * and show a result dialog. The displayed id is reread from ClientSettings on each resume and
 * after a successful register or single unregister.
 */
package com.obnomex.baseapp;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.baseapp.util.DisplayUtil;
import com.obnomex.p4p.AccountCheckTask;
import com.obnomex.p4p.AccountSyncTask;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientSettings;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.UnregisterTask;

import de.rponline.smartphone.R;

/**
 * Implements three task callbacks so one instance can receive the outcome of whichever task
 * onClick started. All of them touch the views bound in onCreateView.
 */
public class AppIdSettingsFragment extends BaseFragment implements View.OnClickListener, AccountSyncTask.ResultCallback, UnregisterTask.DoneListener, AccountCheckTask.ResultListener {
    TextView currentAppIdText;
    EditText appIdEdit;
    View registerButton;
    View sendByMailButton;
    View unregisterButton;
    View unregisterAllButton;

    /**
     * Looks up the views in the inflated layout and makes this fragment the click listener of all
     * four buttons, so onClick tells them apart by identity.
     */
    private void bindViews(View view) {
        currentAppIdText = (TextView)view.findViewById(R.id.settAppIdCurrAppIdTextView);
        appIdEdit = (EditText)view.findViewById(R.id.settAppIdEdit);
        registerButton = view.findViewById(R.id.settAppIdRegisterButton);
        registerButton.setOnClickListener(this);
        sendByMailButton = view.findViewById(R.id.settAppIdSendByMailButton);
        sendByMailButton.setOnClickListener(this);
        unregisterButton = view.findViewById(R.id.settAppIdUnregisterButton);
        unregisterButton.setOnClickListener(this);
        unregisterAllButton = view.findViewById(R.id.settAppIdUnregisterAllButton);
        unregisterAllButton.setOnClickListener(this);
    }

    private void hideKeyboardIfVisible(View view) {
        if (DisplayUtil.isKeyboardVisible(requireActivity())) {
            hideKeyboard(view);
        }
    }

    /**
     * Called when UnregisterTask finishes. The entry field is cleared whatever the outcome; only
     * on success is the shown id reread from ClientSettings and the app told that document access
     * changed. A failure shows no message.
     */
    @Override
    public void onDone(boolean success) {
        getMainActivity().dismissProgress();
        appIdEdit.clearComposingText();
        appIdEdit.setText("");

        if (success) {
            currentAppIdText.setText(ClientSettings.getInstance().getUserId());
            getMainActivity().showResDialog(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);
            App.getInstance().notifyDocAccessUpdated();
        }
    }

    /**
     * Result of AccountSyncTask: null is treated as a connection failure, a result with success
     * set shows the returned appId and notifies the app, and any other result shows the
     * register-failed dialog while keeping the typed text.
     */
    @Override
    public void onResult(PrintAboApi.StorePayments result) {
        getMainActivity().dismissProgress();
        if(result == null) {
            getMainActivity().showResDialog(0, R.string.errorConnectionFailed, R.string.OK, null);
        } else if(result.success) {
            appIdEdit.clearComposingText();
            appIdEdit.setText("");
            currentAppIdText.setText(result.appId);
            getMainActivity().showResDialog(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);
            App.getInstance().notifyDocAccessUpdated();
        } else {
            getMainActivity().showResDialog(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_settings;
    }


    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerSettingsAppId);
    }

    @Override
    public void onClick(View v) {
        // Opens a mail composer through a mailto: SENDTO intent with the current user id placed in
        // the body text; if no app handles it, a dialog says so instead of the exception escaping.
        if (v == this.sendByMailButton) {
            String subject = getMainActivity().getString(R.string.settAppIdSendByMailSubject);
            String text = getMainActivity().getString(R.string.settAppIdSendByMailBody, ClientSettings.getInstance().getUserId());
            Intent emailIntent = new Intent("android.intent.action.SENDTO");
            emailIntent.setData(Uri.parse("mailto:"));
            emailIntent.putExtra("android.intent.extra.EMAIL", new String[]{""});
            emailIntent.putExtra("android.intent.extra.SUBJECT", subject);
            emailIntent.putExtra("android.intent.extra.TEXT", text);

            try {
                getMainActivity().startActivity(emailIntent);
            } catch(ActivityNotFoundException ex) {
                getMainActivity().showResDialog(0, R.string.noEmailAppFound, R.string.ok, null);
            }
        } else if (v == this.registerButton) {
            hideKeyboardIfVisible(appIdEdit);
            // Stops whenever checkInternetConnection returns true; the same guard comes before
            // both unregister actions.
            if (getMainActivity().checkInternetConnection()) {
                return;
            }

            String token = this.appIdEdit.getText().toString();
            // Ids shorter than 10 characters are rejected before any request, so a 9-character
            // entry only shows the too-short dialog and starts no task.
            if (token.length() < 10) {
                getMainActivity().showResDialog(0, R.string.settAppIdEnterIdTooShort, 0, null);
                return;
            }

            getMainActivity().showProgress();
            new AccountSyncTask(token, this).execute((Void) null);
        } else if (v == this.unregisterButton) {
            hideKeyboardIfVisible(appIdEdit);
            if (getMainActivity().checkInternetConnection()) {
                return;
            }
            // Asks for confirmation first; only the yes button shows progress and starts
            // UnregisterTask with the current user id, while no just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
            builder.setMessage(R.string.settAppIdSureUnregisterDevice);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getMainActivity().showProgress();
                    new UnregisterTask(ClientSettings.getInstance().getUserId(), AppIdSettingsFragment.this).execute((Void) null);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            AlertDialog alert = builder.create();
            alert.show();
        } else if (v == this.unregisterAllButton) {
            hideKeyboardIfVisible(appIdEdit);
            if (getMainActivity().checkInternetConnection()) {
                return;
            }
            // Same confirmation flow, but yes starts AccountCheckTask, whose answer arrives in
            // onResult(boolean).
            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
            builder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getMainActivity().showProgress();
                    new AccountCheckTask(ClientSettings.getInstance().getUserId(), AppIdSettingsFragment.this).execute((Void) null);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_settings_app_id, container, false);
        bindViews(fragmentView);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        currentAppIdText.setText(ClientSettings.getInstance().getUserId());
    }

    /**
     * Result of AccountCheckTask: clears the entry field either way and shows the success dialog
     * only for true; false gives no message.
     */
    @Override
    public void onResult(boolean result) {
        getMainActivity().dismissProgress();
        appIdEdit.clearComposingText();
        appIdEdit.setText("");
        if (result) {
            getMainActivity().showResDialog(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
        }
    }
}
