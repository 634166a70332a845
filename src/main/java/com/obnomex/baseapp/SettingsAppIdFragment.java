/*
 * Shows the app ID held by AppIdStore and offers four actions: register another ID, send the
 * current ID by mail, unregister this device, and unregister all devices. Network actions are
 * skipped while the main activity reports it is offline. Each one shows the activity's loading
 * indicator and starts a task that reports back to this fragment. The task callbacks hide the
 * indicator, clear the input, update the shown ID and show an alert. After a successful register
 * or single unregister, App also refreshes access. The two unregister actions first ask for
 * confirmation in a yes/no dialog.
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

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppIdService;
import com.obnomex.p4p.AppIdStore;
import com.obnomex.p4p.RegisterAppIdTask;
import com.obnomex.p4p.UnregisterAllDevicesTask;

import de.rponline.smartphone.R;

public class SettingsAppIdFragment extends BaseFragment implements View.OnClickListener,
        RegisterAppIdTask.Listener, com.obnomex.p4p.UnregisterDeviceTask.Listener,
        UnregisterAllDevicesTask.Listener {
    TextView currentAppIdText;
    EditText appIdEdit;
    View registerButton;
    View sendByMailButton;
    View unregisterButton;
    View unregisterAllButton;

    /**
     * Every button shares this fragment as its click listener, and onClick tells them apart by
     * comparing view identity.
     */
    private void bindViews(View rootView) {
        currentAppIdText =  (TextView) rootView.findViewById(R.id.settAppIdCurrAppIdTextView);

        appIdEdit = (EditText) rootView.findViewById(R.id.settAppIdEdit);

        registerButton = rootView.findViewById(R.id.settAppIdRegisterButton);
        registerButton.setOnClickListener(this);

        sendByMailButton = rootView.findViewById(R.id.settAppIdSendByMailButton);
        sendByMailButton.setOnClickListener(this);

        unregisterButton = rootView.findViewById(R.id.settAppIdUnregisterButton);
        unregisterButton.setOnClickListener(this);

        unregisterAllButton = rootView.findViewById(R.id.settAppIdUnregisterAllButton);
        unregisterAllButton.setOnClickListener(this);
    }

    @Override
    public void onRegisterResult(AppIdService.RegisterResult res) {
        getMainActivity().hideLoading();

        // A null result is treated as a failed connection, which is distinct from a server answer
        // with success false.
        if (res == null) {
            getMainActivity().showAlert(0, R.string.errorConnectionFailed, R.string.OK, null);
        } else {
            if (res.success) {
                // Any pending IME composition is dropped before the field is emptied, so the old
                // ID does not reappear.
                appIdEdit.clearComposingText();
                appIdEdit.setText("");

                // The ID returned by the server is shown directly, without reading AppIdStore
                // again.
                currentAppIdText.setText(res.appId);

                getMainActivity().showAlert(0, R.string.settAppIdDeviceRegisterSuccess, R.string.OK, null);

                // Access is refreshed after the ID changes so content unlocked by the new ID
                // becomes available.
                App.get().refreshAccess();
            } else {
                getMainActivity().showAlert(0, R.string.settAppIdDeviceRegisterFailed, R.string.OK, null);
            }
        }
    }

    @Override
    public void onUnregisterAllResult(boolean res) {
        // The input is cleared whatever the outcome, but only success shows an alert; the shown ID
        // is left unchanged.
        getMainActivity().hideLoading();

        appIdEdit.clearComposingText();
        appIdEdit.setText("");

        if (res) {
            getMainActivity().showAlert(0, R.string.settAppIdUnregisterAllDevicesSuccess, 0, null);
        }
    }

    @Override
    public void onUnregisterResult(boolean res) {
        getMainActivity().hideLoading();

        appIdEdit.clearComposingText();
        appIdEdit.setText("");

        if (res) {
            // The store is read again after unregistering because the task may have replaced the
            // stored ID.
            currentAppIdText.setText(AppIdStore.get().getAppId());
            getMainActivity().showAlert(0, R.string.settAppIdUnregisterDeviceSuccess, 0, null);

            App.get().refreshAccess();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == sendByMailButton) {
            String emailSubject = getMainActivity().getString(R.string.settAppIdSendByMailSubject);
            String emailBody = getMainActivity().getString(R.string.settAppIdSendByMailBody, AppIdStore.get().getAppId());



            // ACTION_SENDTO with a "mailto:" URI limits the chooser to mail apps; the body string
            // is formatted with the current ID.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));

            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
            intent.putExtra(Intent.EXTRA_TEXT,   emailBody);

            try {
                getMainActivity().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                getMainActivity().showAlert(0, R.string.noEmailAppFound, R.string.ok, null);
            }

        } else if (view == registerButton) {
            if (getMainActivity().isOffline()) return;

            String appID = appIdEdit.getText().toString();
            // IDs shorter than ten characters are rejected locally: a 9-character entry shows the
            // alert, while a 10-character entry starts RegisterAppIdTask.
            if (appID.length() < 10) {
                getMainActivity().showAlert(0, R.string.settAppIdEnterIdTooShort, 0, null);
            } else {
                getMainActivity().showLoading();
                new RegisterAppIdTask(appID, this).execute(new Void[]{null});
            }
        } else if (view == unregisterButton) {
            if (getMainActivity().isOffline()) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getMainActivity());
            builder.setMessage(R.string.settAppIdSureUnregisterDevice);
            builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getMainActivity().showLoading();
                    // The task is created only after the user confirms, and it uses the ID stored
                    // at that moment, not the text in the edit field.
                    new com.obnomex.p4p.UnregisterDeviceTask(AppIdStore.get().getAppId(), SettingsAppIdFragment.this).execute(new Void[]{null});
                }
            });
            builder.setNegativeButton(R.string.no, null);

            builder.create().show();
        } else if (view == unregisterAllButton) {
            if (getMainActivity().isOffline()) return;

            AlertDialog.Builder builder = new AlertDialog.Builder(this.getMainActivity());
            builder.setMessage(R.string.settAppIdSureUnregisterAllDevices);
            builder.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getMainActivity().showLoading();
                    new UnregisterAllDevicesTask(AppIdStore.get().getAppId(), SettingsAppIdFragment.this).execute(new Void[]{null});
                }
            });
            builder.setNegativeButton(R.string.no, null);

            builder.create().show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_app_id, container, false);

        bindViews(rootView);

        return rootView;
    }

    @Override public void onResume() {
        super.onResume();

        // Refreshed on every resume so the ID is current after returning from another screen.
        currentAppIdText.setText(AppIdStore.get().getAppId());
    }

    @Override public int getHeaderIconRes() {
        return R.drawable.icon_header_settings;
    }
    @Override public String getHeaderTitle() {
        return getString(R.string.headerSettingsAppId);
    }
}
