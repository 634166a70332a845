/*
 * Builds the app menu and sends each entry tap to the matching screen, external link or dialog in
 * the main activity. bindViews finds every entry, registers this fragment as the click listener,
 * and hides entries that the SDK level or BaseApp feature flags rule out. onClick matches the
 * tapped view against the stored fields. Some entries also report a screen name to
 * AnalyticsTracker. On resume, and on the evDocAccessUpdated and evAppInitDone events, the login
 * label and the hello and in-app message entries are refreshed.
 */
package com.obnomex.baseapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.baseapp.util.AnalyticsTracker;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.util.LicenceDialog;

import de.rponline.smartphone.R;

/**
 * Each menu entry has its own field so onClick can match the tapped view by reference. rootView is
 * kept for the activity's hello and in-app visibility calls.
 */
public class MenuFragment extends BaseFragment implements View.OnClickListener, EventReceiver {

    protected Button loginButton;
    protected EditText searchEditText;
    protected View searchButton;
    protected View newsButton;
    protected View kioskButton;
    protected View photoGalleryButton;
    protected View videoGalleryButton;
    protected View bookmarkButton;
    protected View archiveButton;
    protected View puzzleButton;
    protected View contactButton;
    protected View settingsButton;
    protected View privacyButton;
    protected View faqButton;
    protected View legalInfoButton;
    protected View licencesButton;

    protected View helloMessageButton;

    protected View inappMessageButton;
    protected View impressumButton;


    protected View rootView;

    /**
     * All entries share this fragment as click listener except the search field, which uses its
     * own editor-action listener.
     */
    private void bindViews(View root) {

        rootView = root;

        this.searchEditText = (EditText)root.findViewById(R.id.menuSearchEditText);
        // This listener returns true for every action, so the IME default never runs. Only the
        // search action opens search, and it passes the edit text along with it.
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    getMainActivity().showSearchFragment(searchEditText);
                }
                return true;
            }
        });
        searchButton = root.findViewById(R.id.menuSearchBtn);

        searchButton.setOnClickListener(this);


        loginButton = (Button)root.findViewById(R.id.menuLoginBtn);
        loginButton.setOnClickListener(this);

        // On SDK levels 22 and below the login entry is hidden. Its listener is still attached.
        if(Build.VERSION.SDK_INT  <= 22) {
            loginButton.setVisibility(View.GONE);
        }

        faqButton = root.findViewById(R.id.menuAGBBtn);
        faqButton.setOnClickListener(this);
        legalInfoButton = root.findViewById(R.id.menuLegalInfoBtn);
        legalInfoButton.setOnClickListener(this);

        privacyButton = root.findViewById(R.id.menuPrivacyBtn);
        privacyButton.setOnClickListener(this);

        contactButton = root.findViewById(R.id.menuContactBtn);
        contactButton.setOnClickListener(this);

        settingsButton = root.findViewById(R.id.menuSettingsBtn);
        settingsButton.setOnClickListener(this);

        puzzleButton = root.findViewById(R.id.menuPuzzleBtn);
        puzzleButton.setOnClickListener(this);

        bookmarkButton = root.findViewById(R.id.menuBookmarkBtn);
        bookmarkButton.setOnClickListener(this);

        archiveButton = root.findViewById(R.id.menuArchiveBtn);
        archiveButton.setOnClickListener(this);

        videoGalleryButton = root.findViewById(R.id.menuVideoGalleryBtn);
        videoGalleryButton.setOnClickListener(this);
        // The video, photo and news entries are hidden when the matching BaseApp flag is off. They
        // keep their listeners while hidden.
        if (!BaseApp.getInstance().hasVideoGallery()) {
            videoGalleryButton.setVisibility(View.GONE);
        }

        photoGalleryButton = root.findViewById(R.id.menuPhotoGalleryBtn);
        photoGalleryButton.setOnClickListener(this);
        if (!BaseApp.getInstance().isMagazine()) {
            photoGalleryButton.setVisibility(View.GONE);
        }

        newsButton = root.findViewById(R.id.menuNewsBtn);
        newsButton.setOnClickListener(this);
        if (!BaseApp.getInstance().isNewsEnabled()) {
            newsButton.setVisibility(View.GONE);
        }

        kioskButton = root.findViewById(R.id.menuKioskBtn);
        kioskButton.setOnClickListener(this);

        impressumButton = root.findViewById(R.id.menuImpressumBtn);
        impressumButton.setOnClickListener(this);

        licencesButton = root.findViewById(R.id.menuLicencesBtn);
        licencesButton.setOnClickListener(this);


        helloMessageButton = root.findViewById(R.id.settMainHelloMsgBtn);
        helloMessageButton.setOnClickListener(this);
        // The hello-message entry starts hidden. Later the activity's setHelloViewVisibility call
        // in onResume and on evAppInitDone decides what it shows.
        helloMessageButton.setVisibility(View.GONE);

        inappMessageButton = root.findViewById(R.id.settMainInappMsgBtn);
        inappMessageButton.setOnClickListener(this);
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_burger;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerMenu);
    }

    @Override
    public void onClick(View v) {
        // Views are compared by reference in this order and the first match wins. A view with no
        // branch does nothing.
        if (v == searchButton) {
            getMainActivity().showSearchFragment(searchEditText);
        } else if (v == kioskButton) {
            getMainActivity().showKioskFragment();


        } else if (v == newsButton) {
            getMainActivity().showNewsFragment();
            // Only the news, archive, bookmark and settings entries send a screen name to the
            // tracker.
            AnalyticsTracker.INSTANCE.trackScreen("News");
        } else if (v == photoGalleryButton) {
            getMainActivity().showImageGalleryFragment();

        } else if(v == videoGalleryButton) {
            getMainActivity().showVideoGalleryFragment();

        } else if (v == archiveButton) {
            getMainActivity().showArchiveFragment();
            AnalyticsTracker.INSTANCE.trackScreen("Archiv");

        } else if (v == bookmarkButton) {
            getMainActivity().showBookmarksFragment();
            AnalyticsTracker.INSTANCE.trackScreen("Lesezeichen");
        } else if (v == puzzleButton) {
            getMainActivity().showPuzzleFragment();

        } else if (v == settingsButton) {
            getMainActivity().showSettings();
            AnalyticsTracker.INSTANCE.trackScreen("Einstellungen");
        }
        else if (v == contactButton) {
            // When kontaktUrl is set, that address opens through ACTION_VIEW. Otherwise the in-app
            // contact fragment is shown and the method returns early.
            String url = App.getInstance().getAppState().getData().getParameter("kontaktUrl");
            if(url == null || url.isEmpty()) {
                getMainActivity().showContactFragment();
                return;
            }
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            getActivity().startActivity(newIntent);
        }
        else if (v == privacyButton) {
            // Privacy, FAQ, legal info and impressum share one URL fragment, chosen by these
            // string keys.
            getMainActivity().showUrlFragment("privacy");
        } else if (v ==faqButton) {
            getMainActivity().showUrlFragment("faq");
        }
        else if (v == legalInfoButton) {
            getMainActivity().showUrlFragment("legalInfo");
        } else if (v == loginButton) {
            // This entry opens the login fragment whether its label currently reads login or
            // logout.
            getMainActivity().showLoginFragment();
        } else if (v == impressumButton) {
            getMainActivity().showUrlFragment("impressum");
        } else if (v == licencesButton) {
            LicenceDialog.show(getActivity());

        } else if (v == helloMessageButton) {
            // The tapped entry view is passed along with the call.
            getMainActivity().layoutShowAllHelloMessages(helloMessageButton);

        } else if (v == inappMessageButton) {
            getMainActivity().layoutShowAllInappMessages(inappMessageButton);
        }
    }


    /**
     * Chooses the label from whether BaseApp has a content manager: the logout text while logged
     * in, the login text otherwise. It runs on resume and on evDocAccessUpdated, so it follows
     * both login and logout.
     */
    private void updateLoginButton() {
        if (BaseApp.getInstance().findContentManager() != null) {
            loginButton.setText(R.string.menuLogoutBtn);
        } else {
            loginButton.setText(R.string.menuLoginBtn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu, container, false);
                bindViews(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same two events are registered again on every resume.
        EventPoster.register("evDocAccessUpdated", this);
        EventPoster.register("evAppInitDone", this);

        updateLoginButton();

        // Each call passes the root view, the entry id and View.GONE. Any Throwable from them is
        // caught so the rest of onResume still runs.
        try {
            getMainActivity().setHelloViewVisibility(rootView, R.id.settMainHelloMsgBtn, View.GONE);
            getMainActivity().setInappViewVisibility(rootView, R.id.settMainInappMsgBtn, View.GONE);
        } catch (Throwable throwable) {
        }

        // This keeps the search field from holding focus when the menu is shown again.
        if (searchEditText.isFocused()) {
            searchEditText.clearFocus();
        }
    }

    @Override
    public boolean uiEvent(String id, Object obj) {
        // While the fragment is detached, events are ignored and false is returned.
        if (!isAdded()) {
            return false;
        }
        // evDocAccessUpdated refreshes the login label. evAppInitDone repeats the hello and in-app
        // visibility calls from onResume.
        if (id.equals("evDocAccessUpdated")) {
            updateLoginButton();
        } else if (id.equals("evAppInitDone")) {
            if (id.equalsIgnoreCase("evAppInitDone")) {
                getMainActivity().setHelloViewVisibility(rootView, R.id.settMainHelloMsgBtn, View.GONE);
                getMainActivity().setInappViewVisibility(rootView, R.id.settMainInappMsgBtn, View.GONE);
            }
        }
        return true;
    }
}
