/*
 * Shows either a login form or a logged-in view and validates the entered name and password in the
 * background. A login click or the send key calls login, which starts a ValidationTask that
 * reports back through onValidated. On success onValidated saves the credentials and posts
 * evDocAccessUpdated, and uiEvent answers that event by opening the kiosk. Whether the user is
 * logged in is read from whether BaseApp has a content manager. loginAttempted makes onResume ask
 * the activity to set up sign-in only once, until logout clears it.
 */
package com.obnomex.baseapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.baseapp.news.SsoErrorDialog;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.ValidationTask;
import com.obnomex.p4p.catalog.SubscriptionCheck;

import de.rponline.smartphone.R;

public class LoginFragment extends BaseFragment implements View.OnClickListener, TextView.OnEditorActionListener, ValidationTask.ValidationListener, EventReceiver {

    protected EditText loginNameField;
    protected EditText passwordField;
    protected Button loginButton;
    protected Button logoutButton;
    protected TextView titleView;

    private View loginContainer;
    protected TextView loggedInNameView;
    private View loggedInContainer;

    /**
     * Set once onResume has asked the activity to set up sign-in while logged out, so later
     * resumes do not ask again; the logout click clears it so the next logged-out resume asks
     * again.
     */
    private boolean loginAttempted = false;

    /**
     * onClick and onEditorAction tell the event sources apart by comparing them with these fields,
     * so the fields must be bound before any input arrives.
     */
    private void bindViews(View root) {
        this.loginNameField = (EditText)root.findViewById(R.id.loginName);
        this.passwordField = (EditText)root.findViewById(R.id.loginPassword);
        this.passwordField.setOnEditorActionListener(this);
        this.loginButton = (Button) root.findViewById(R.id.loginBtn);
        this.loginButton.setOnClickListener(this);
        this.logoutButton = (Button) root.findViewById(R.id.logoutBtn);
        this.logoutButton.setOnClickListener(this);
        this.titleView = (TextView) root.findViewById(R.id.loginPasswordReminderBtn);
        this.titleView.setOnClickListener(this);

        loginContainer = root.findViewById(R.id.loginContainer);
        loggedInContainer = root.findViewById(R.id.loginCompletedContainer);
        loggedInNameView = (TextView) root.findViewById(R.id.loginCompletedLoginName);
    }

    /**
     * When no content manager exists, the name view keeps whatever text it had before.
     */
    private void showLoggedIn() {
        loginContainer.setVisibility(View.GONE);
        loggedInContainer.setVisibility(View.VISIBLE);
        if (BaseApp.getInstance().findContentManager() != null) {
            loggedInNameView.setText(BaseApp.getInstance().findContentManager().getPrefKey());
        }
    }

    private void showLoggedOut() {
        loginContainer.setVisibility(View.VISIBLE);
        loggedInContainer.setVisibility(View.GONE);
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_settings;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerLogin);
    }

    /**
     * Starts validating the given credentials.
     *
     * @return true if the validation was started, false otherwise
     */
    public boolean login(String loginName, String password) {


        // The keyboard is hidden before either early return, so it closes even when no validation
        // starts.
        hideKeyboard(this.getView());

        // When checkInternetConnection reports true, no validation is started and false is
        // returned.
        if (getMainActivity().checkInternetConnection()) {
            return false;
        }


        // An empty name or password is rejected before any progress is shown; for example, name
        // "a" with password "" returns false.
        if  (loginName.length() < 1 || password.length() < 1) {
            return false;
        }
        // The progress shown here is dismissed in onValidated when the task reports back.
        getMainActivity().showProgress();
        // The task checks a manager built from these credentials and calls back into this fragment
        // as its ValidationListener.
        ValidationTask checker = new ValidationTask(BaseApp.getInstance().createManager(loginName, password), this);
        checker.execute((Void)null);
        return true;
    }


    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            String loginName = loginNameField.getText().toString();
            String password = passwordField.getText().toString();

            login(loginName, password);

        } else if (v == logoutButton) {
            // Clearing loginAttempted means the next logged-out onResume calls setupSignIn again.
            BaseApp.getInstance().findContentManager().logout();
            loginAttempted = false;
        } else if (v == titleView) {
            // The reminder address comes from the app data parameter aboRemindUrl. A null or empty
            // value falls back to the fixed address, which is opened through ACTION_VIEW.
            String url = App.getInstance().getAppState().getData().getParameter("aboRemindUrl");
            if ( url == null || url.isEmpty()) {
                url = "https://www.news-portal.example/login/passwort-vergessen/";
            }

            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(newIntent);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);
                bindViews(v);

        return v;
    }

    @Override
    public boolean onEditorAction(TextView v, int i, KeyEvent keyEvent) {
        // Only the send action submits, and it consumes the event. Other actions return false so
        // their default handling still runs.
        if (i == EditorInfo.IME_ACTION_SEND) {
            String loginName = loginNameField.getText().toString();
            String password = passwordField.getText().toString();

            login(loginName, password);
            return true;
        }
        return false;
    }



    @Override
    public void onResume() {
        super.onResume();
        // Registration is repeated on every resume and covers two events: the post-login update
        // and the one-tap credential fill.
        EventPoster.register("evDocAccessUpdated", this);
        EventPoster.register("ev_one_tap_cre", this);

        if (BaseApp.getInstance().findContentManager() != null) {
            showLoggedIn();


        } else {
            showLoggedOut();
            if (!loginAttempted) {
                getMainActivity().setupSignIn();
                loginAttempted = true;
            }
        }
    }


    @Override
    public boolean uiEvent(String id, Object obj) {
        // Events that arrive while the fragment is detached are ignored and false is returned,
        // because the handlers use views and the activity.
        if (!isAdded()) {
            return false;
        }
        if (id.equals("evDocAccessUpdated")) {
            // This is posted by onValidated after a successful check. With a content manager
            // present, the kiosk opens and the progress from login is dismissed.
            if (BaseApp.getInstance().findContentManager() != null) {
                getMainActivity().showKioskFragment();
                getMainActivity().dismissProgress();
            } else {
                showLoggedOut();
            }
        } else if(id.equals("ev_one_tap_cre")) {
            // One-tap credentials arrive as a String array holding the name and then the password.
            // Other payloads and arrays shorter than two are ignored, and no login is started
            // here.
            if (obj instanceof String[]) {
                String[] cre = (String[])obj;
                if (cre.length > 1) {
                    loginNameField.setText(cre[0]);
                    passwordField.setText(cre[1]);
                }
            }
        }
        return true;
    }


    // Async Callback


    @Override
    public void onValidationStart(SubscriptionCheck check) {

    }

    /**
     * INVALID shows the SSO error and FAILED_TO_CHECK shows a network retry dialog, and both stop
     * there. Any other result saves the credentials and posts evDocAccessUpdated with the check.
     */
    @Override
    public void onValidated(SubscriptionCheck.CheckResult result, SubscriptionCheck check) {

        if (this.getMainActivity() != null) {
            this.getMainActivity().dismissProgress();
        }

        SsoErrorDialog error = (SsoErrorDialog) check;
        if (result == SubscriptionCheck.CheckResult.INVALID) {
            error.showSsoError(this.getMainActivity());
            return;
        }

        if (result == SubscriptionCheck.CheckResult.FAILED_TO_CHECK) {
            P4PActivity activity = this.getMainActivity();
            if (activity != null) {
                activity.showResDialog(0, R.string.networkErrorTryAgain, 0, null);
            }
            return;
        }

        // The credentials are read from the fields at the moment the result arrives, then passed
        // to savePassword.
        String loginName = loginNameField.getText().toString();
        String password = passwordField.getText().toString();

        if (this.getMainActivity() != null) {
            this.getMainActivity().savePassword(loginName, password);
        }
        EventPoster.post("evDocAccessUpdated", check);
    }
}
