/*
 * Lets the user type a code and redeem it. The code can be sent with the button, unless the
 * activity blocks actions, or with the keyboard's send action. submitCode rejects an empty entry;
 * otherwise it starts a VectorFetchTask, which reports back through onVectorLoaded. A successful
 * call with at least one order shows a completion dialog and notifies that document access
 * changed; closing that dialog hides the keyboard and removes this fragment. Otherwise an error
 * dialog is shown.
 */
package com.obnomex.baseapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.VectorFetchTask;

import de.rponline.smartphone.R;

import java.util.Vector;

public class RedeemCodeFragment extends BaseFragment
    implements VectorFetchTask.VectorCallback,
    View.OnClickListener,
    TextView.OnEditorActionListener {

    EditText codeEdit;
    View submitButton;

    private void initViews(View rootView) {
        codeEdit = (EditText)rootView.findViewById(R.id.couponRedeemAboCodeEdit);
        codeEdit.setOnEditorActionListener(this);

        submitButton = rootView.findViewById(R.id.couponRedeemSendButton);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onVectorLoaded(PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>> result) {
        // Counts as redeemed only if the call succeeded and returned at least one order.
        if(result.success && result.value.size() > 0) {
            getMainActivity().showResDialog(0, R.string.gutschein_code_completed, 0, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isTitleShown();
                }
            });
            App.getInstance().notifyDocAccessUpdated();
        }
        else {
            // A call that succeeded with no orders means the code was rejected; a failed call is
            // reported as a network error.
            getMainActivity().showResDialog(0, result.success ? R.string.gutschein_code_failed : R.string.networkErrorTryAgain, 0, null);
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_settings;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerSettingsRedeemCode);
    }

    @Override
    public boolean isTitleShown() {
        getMainActivity().hideKeyboard(getView());
        // Removes this fragment, which closes the redeem screen.
        getFragmentManager().beginTransaction().remove(this).commit();
        return true;
    }

    public void submitCode(View view) {
        // Looks the field up from the root view, so both the button and the edit text itself can
        // be passed in as the view.
        EditText codeEdit = (EditText)view.getRootView().findViewById(R.id.couponRedeemAboCodeEdit);
        String codeStr = codeEdit.getText().toString();
        if(codeStr.length() < 1) {
            getMainActivity().showResDialog(0, R.string.gutschein_code_failed_too_short, 0, null);
            return;
        }

        VectorFetchTask vectorFetchTask = new VectorFetchTask(getMainActivity(), this);
        vectorFetchTask.execute(codeStr);
    }

    @Override
    public void onClick(View v) {
        if(v == submitButton) {
            if(getMainActivity().isActionBlocked()) {
                return;
            }
            submitCode(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings_redeem_code, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the send action submits; for any other action false is returned, so the default
        // handling runs.
        if(actionId == EditorInfo.IME_ACTION_SEND) {
            submitCode(v);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
