/*
 * Displays the currently selected main issue of a kiosk model: its cover, date and region buttons,
 * and a download-progress overlay, plus horizontal lists of supplements and an optional brochure
 * web view. onResume registers for model, region and calendar events and passes the loaded
 * KioskModel to setModel. For a loaded model, setModel calls showIssue, which picks the
 * ArticleGroup at mainDocIdx, creates or refreshes a DocumentBundle for bundle issues, registers
 * for that issue's download events and refreshes every view. Download events for registered keys
 * go to updateDownloadProgress, and clicks go through onClick to popups, purchase, open or
 * download. IssueAdapter and IssueViewHolder render supplement items, and each bound holder
 * listens for its own issue's download events.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnomex.baseapp.news.ArticleGroup;
import com.obnomex.baseapp.news.ContentLoader;
import com.obnomex.baseapp.news.KioskModel;
import com.obnomex.baseapp.bundle.DocumentBundle;
import com.obnomex.baseapp.util.DisplayUtil;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.Supplement;
import com.obnomex.util.download.CacheEntry;
import com.obnomex.util.download.Download;
import com.obnomex.util.thumbs.CachedThumb;
import com.obnomex.util.thumbs.ThumbLoadListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import de.rponline.smartphone.R;
import app.data.BrochureProducts;

public class KioskFragment extends BaseFragment implements EventReceiver, View.OnClickListener {

    protected View downloadIcon;
    protected ProgressBar downloadProgress;
    protected ProgressBar reloadProgress;
    protected View downloadProgressFrame;

    protected RecyclerView magazinesGrid;
    protected RecyclerView supplementsGrid;
    protected View supplementsContainer;
    private View htmlModeButton;
    protected View magazineHeader;
    private View pdfModeButton;
    private View coverFrame;
    private View coverShadow;
    protected View downloadLayer;
    protected ImageView reloadButton;
    protected WebView weeklyWebView;
    protected TextView regionButton, dateButton;
    protected KioskModel model;
    /**
     * Cached result of getCurrentDocSet; showIssue resets it to null so that the next lookup reads
     * mainDocIdx again.
     */
    protected ArticleGroup selectedDocSet;
    /**
     * mainDocIdx indexes model.getArticleGroups() in getCurrentDocSet. Both indices are written to
     * and read from the saved instance state so they survive recreation.
     */
    protected int mainDocIdx, sundayDocIdx = 0;
    protected TextView issueTitle;
    protected ImageView coverImage;
    protected View mainIssueSection, supplementsSection;
    protected IssueAdapter magazinesAdapter;
    protected IssueAdapter supplementsAdapter;
    private LinearLayout sectionsContainer;
    /**
     * Event keys of the shown issue and, for an existing bundle, its regional documents; uiEvent
     * treats any key in this list as a download update carrying a CacheEntry.
     */
    protected List<String> registeredEvents = new ArrayList<>();
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Last entry passed to updateDownloadProgress; the download icon stops it when no bundle
     * exists for the selected issue.
     */
    protected CacheEntry currentDownload;

    /**
     * Produces "&et=" plus the release date in yyyy-MM-dd form; the leading ampersand lets it
     * follow the padding parameter in the query string.
     */
    private String buildDateParam(Issue issue) {
        return "&et=" + isoDateFormat.format(issue.getReleaseDateFull());
    }

    /**
     * Reads the "sollazoMapping" app parameter as a JSON object keyed by the main issue's group id
     * in decimal, and passes the mapped string to the brochure builder as its region. A missing
     * parameter gives an empty region, while a missing key makes getString throw, so nothing is
     * opened.
     */
    private void loadWeeklyHtml(Issue mainIssue) {
        try {
            String weeklyUrl = null;
            String json = (String) App.getInstance().getAppState().getData().getParameters().get("sollazoMapping");
            if (json != null) {
                JSONObject obj = new JSONObject(json);
                weeklyUrl = obj.getString(Integer.toString(mainIssue.getGroup().getGroupId()));
            }

            // Math.min(12, 12) is 12, so the query string becomes "paddingLeft=12&et=" followed by
            // the ISO date.
            String padding = "paddingLeft=" + Math.min(12, 12);
            String dateParameter = buildDateParam(mainIssue);
            String qs = padding + dateParameter;

            BrochureProducts.BrochureBuilder brochureBuilder = BrochureProducts.forBrochure()
                    .createBuilder()
                    .setActivity(requireActivity())
                    .setWebView(weeklyWebView)
                    .setQueryString(qs);

            brochureBuilder.setRegion(weeklyUrl != null ? weeklyUrl : "");
            brochureBuilder.open();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Rebuilds the section order. The main section always goes at index 0, and the supplements
     * section goes at index 1 except for a magazine in landscape. Single-region apps get a
     * trailing Space of kioskScrollBottomMargin height. Returns early if the container has not
     * been found yet.
     */
    private void updateSections() {
        if (this.sectionsContainer == null) {
            return;
        }

        // The two section views are reused across calls, so they must be detached first; adding a
        // view that already has a parent throws.
        if (this.sectionsContainer.getChildCount() > 0) {
            this.sectionsContainer.removeAllViews();
        }

        if (BaseApp.getInstance().isMagazine()) {
            if (!isPortrait()) {
                this.sectionsContainer.addView(mainIssueSection, 0);
                if (BaseApp.getInstance().isSingleRegion()) {
                    Space space = new Space(getContext());
                    space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.kioskScrollBottomMargin)));
                    this.sectionsContainer.addView(space);
                }
            } else {
                this.sectionsContainer.addView(mainIssueSection, 0);
                if (!BaseApp.getInstance().isSingleRegion()) {
                    this.sectionsContainer.addView(supplementsSection, 1);
                } else {
                    this.sectionsContainer.addView(supplementsSection, 1);
                    Space space = new Space(getContext());
                    space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.kioskScrollBottomMargin)));
                    this.sectionsContainer.addView(space);
                }
            }
        } else {
            this.sectionsContainer.addView(mainIssueSection, 0);
            if (!BaseApp.getInstance().isSingleRegion()) {
                this.sectionsContainer.addView(supplementsSection, 1);
            } else {
                this.sectionsContainer.addView(supplementsSection, 1);
                Space space = new Space(getContext());
                space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.kioskScrollBottomMargin)));
                this.sectionsContainer.addView(space);
            }
        }
    }

    /**
     * Mirrors a download entry's state in the overlay. State 0 shows the layer without a bar,
     * states 1 and 2 show the bar, and state 3 hides the layer. Any other value leaves the views
     * unchanged. For states 1 and 2, selectedDocSet must be non-null because the bundle lookup
     * uses it.
     */
    private void updateDownloadProgress(CacheEntry d) {
        currentDownload = d;

        switch (d.getState()) {
            case 0:
                downloadLayer.setVisibility(View.VISIBLE);
                downloadProgressFrame.setVisibility(View.INVISIBLE);
                return;
            case 1:
            case 2:
                downloadLayer.setVisibility(View.VISIBLE);
                // When a bundle exists for the issue, the bar's value comes from the bundle's
                // getProgress for the root handle rather than from the handle itself, while the
                // maximum still comes from the handle.
                DocumentBundle previousBundle = BaseApp.getInstance().getDocumentBundles().findBundle(selectedDocSet.getItem());
                if (previousBundle != null) {
                    Download rootDownload = currentDownload.getHandle();
                    if (rootDownload == null) {
                        // Without a handle, the bar shows empty progress on a scale of 1000.
                        downloadProgress.setMax(1000);
                        downloadProgress.setProgress(0);
                    } else {
                        downloadProgress.setMax(rootDownload.getMax());
                        downloadProgress.setProgress(previousBundle.getProgress(rootDownload));
                    }
                } else {
                    Download download = currentDownload.getHandle();
                    if (download == null) {
                        downloadProgress.setMax(1000);
                        downloadProgress.setProgress(0);
                    } else {
                        downloadProgress.setMax(download.getMax());
                        downloadProgress.setProgress(download.getProgress());
                    }
                }
                downloadProgressFrame.setVisibility(View.VISIBLE);

                downloadProgress.invalidate();
                downloadLayer.setVisibility(View.VISIBLE);
                return;
            case 3:
                downloadLayer.setVisibility(View.INVISIBLE);
                return;
        }
    }

    /**
     * Offers update or open for a downloaded issue with changes, through the activity's popup.
     */
    protected void showUpdateDialog(Issue issue, CacheEntry download) {
        getMainActivity().showIssueUpdatePopup(this, issue, download);
    }

    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    public ArticleGroup getCurrentDocSet() {
        // Picks the selected set lazily. With three groups and mainDocIdx 5, the index is reset to
        // 0 and the first group is chosen. An empty or null group list leaves the result null.
        // model must already be non-null.
        if (selectedDocSet == null && model.getArticleGroups() != null) {
            if (mainDocIdx >= 0 && mainDocIdx < model.getArticleGroups().size()) {
                selectedDocSet = (model.getArticleGroups().get(mainDocIdx));
            } else if (!model.getArticleGroups().isEmpty()) {
                mainDocIdx = 0;
                selectedDocSet = model.getArticleGroups().get(0);
            }
        }

        return selectedDocSet;
    }

    protected void showIssue() {
        // Clearing the cache makes the lookup honour a mainDocIdx just changed by the calendar
        // event.
        selectedDocSet = null;
        getCurrentDocSet();
        if (selectedDocSet == null) return;

        DocumentBundle bundle = null;
        // A missing bundle is created from the related documents. In that case the local variable
        // stays null, so only the main issue's event key is registered below.
        if (selectedDocSet.getItem().isBundle()) {
            if ((bundle = BaseApp.getInstance().getDocumentBundles().findBundle(selectedDocSet.getItem())) == null) {
                BaseApp.getInstance().getDocumentBundles().add(new DocumentBundle(selectedDocSet.getItem(), BaseApp.getInstance().getRelatedDocuments(selectedDocSet.getItem())));
            } else if (!bundle.isDownloaded()) {
                // An existing bundle that is not yet downloaded gets its regional list refreshed;
                // a downloaded bundle is left as it is.
                BaseApp.getInstance().getDocumentBundles().updateRegionals(bundle, BaseApp.getInstance().getRelatedDocuments(selectedDocSet.getItem()));
            }
        }

        // Seeds the overlay from the current task state so that it is correct before any download
        // event arrives.
        updateDownloadProgress(App.getInstance().getIssueDownloadTask(getCurrentDocSet().getItem()));

        // The key list is rebuilt for the issue now shown; uiEvent uses it to decide which events
        // are download updates.
        registeredEvents.clear();

        String key = getCurrentDocSet().getItem().getEventName();
        registeredEvents.add(key);
        if (bundle != null) {
            for (Issue subDoc : bundle.getRegionalDocuments()) {
                key = subDoc.getEventName();
                registeredEvents.add(key);
            }
        }

        for (String k : registeredEvents) {
            EventPoster.register(k, this);
        }

        Issue issue = selectedDocSet.getItem();

        // A teaser issue gets the folded front and back drawables, and any other issue gets the
        // empty back with no shadow. The null checks cover layouts without these views.
        if (issue.isTeaser() && coverFrame != null && coverShadow != null) {
            coverFrame.setBackground(getResources().getDrawable(R.drawable.foldedissue_bg_back));
            coverShadow.setBackground(getResources().getDrawable(R.drawable.foldedissue_bg_front));
        } else if (coverFrame != null && coverShadow != null) {
            coverFrame.setBackground(getResources().getDrawable(R.drawable.folded_empty_issue_bg_back));
            coverShadow.setBackground(null);
        }


        // The PDF update time in milliseconds is passed as a string next to the cover URL, so that
        // argument changes whenever the PDF is updated.
        ThumbsManager.getInstance().loadImageFragment(this, issue.getCoverUrl(true), Long.toString(issue.getPdfUpdate().getTime()), coverImage);

        if (BaseApp.getInstance().isMagazine()) {
            dateButton.setText(formatDate(issue.getReleaseDateFull()));
        } else {
            // For non-magazine apps, the prefix string is parsed as HTML together with the
            // formatted date, which lets the prefix carry markup.
            dateButton.setText(Html.fromHtml(getString(R.string.homeDateSelectPreffix) + formatDate(issue.getReleaseDateFull())), TextView.BufferType.SPANNABLE);
        }

        // The title is only touched in single-region apps that have a Sonn group. An issue gets
        // the Sunday title if it belongs to that group or isSunday reports true; otherwise it gets
        // the standard title.
        if (BaseApp.getInstance().isSingleRegion() && BaseApp.getInstance().getSonnGroup() != null) {
            if (issue.getGroupId() != BaseApp.getInstance().getSonnGroup().getGroupId() && !BaseApp.getInstance().isSunday(issue)) {
                issueTitle.setText(R.string.standardIssueTitle);
            } else {
                issueTitle.setText(R.string.sundayIssueTitle);
            }
        }

        if (BaseApp.getInstance().isHtmlMode()) {
            // The mode buttons are bound only in single-region apps, so they are null elsewhere.
            if (pdfModeButton != null)
                pdfModeButton.setActivated(false);
            if (htmlModeButton != null)
                htmlModeButton.setActivated(true);
        } else {
            if (pdfModeButton != null)
                pdfModeButton.setActivated(true);
            if (htmlModeButton != null)
                htmlModeButton.setActivated(false);
        }

        if (BaseApp.getInstance().isMagazine()) {
            regionButton.setText(BaseApp.getInstance().getGroupTitle(issue.getGroup()));
        } else {
            regionButton.setText(Html.fromHtml(getString(R.string.homeRegionSelectPreffix) + BaseApp.getInstance().getGroupTitle(issue.getGroup())), TextView.BufferType.SPANNABLE);
        }

        // The container is hidden only when there are no model supplements, no items in the set,
        // and document sharing is disabled.
        if ((model.getSupplements().size() == 0) && (selectedDocSet.getAllItems().size() == 0) && !BaseApp.getInstance().isDocumentSharingEnabled()) {
            supplementsContainer.setVisibility(View.GONE);
        } else {
            supplementsContainer.setVisibility(View.VISIBLE);

            // With sharing enabled, onCreateView never creates supplementsAdapter, so the grid
            // must not be touched here.
            if (!BaseApp.getInstance().isDocumentSharingEnabled()) {
                if (selectedDocSet.getAllItems().size() > 0) {
                    supplementsGrid.setVisibility(View.VISIBLE);
                    supplementsAdapter.setItems(selectedDocSet.getAllItems());
                } else {
                    supplementsGrid.setVisibility(View.GONE);
                }
            }

            if (model.getSupplements().size() > 0) {
                magazineHeader.setVisibility(View.VISIBLE);
                magazinesGrid.setVisibility(View.VISIBLE);
                magazinesAdapter.setItems(model.getSupplements());
            } else {
                magazineHeader.setVisibility(View.GONE);
                magazinesGrid.setVisibility(View.GONE);
            }
        }

        // With sharing enabled, the web view takes the place of the supplements grid.
        if (BaseApp.getInstance().isDocumentSharingEnabled()) {
            loadWeeklyHtml(selectedDocSet.getItem());
        }
    }

    public void setModel(KioskModel m) {
        // A null model is replaced by a fresh KioskModel whose load is started. If that model is
        // not loaded yet, showIssue waits until evModelLoadingFinished calls setModel again.
        model = m;
        if (m == null) {
            model = new KioskModel();
            model.load();
        }
        if (!model.isLoaded()) return;

        showIssue();
    }

    @Override
    public void onClick(View v) {
        if (v == regionButton) {

            // In HTML mode, an activated region button, set after a recent region change whose
            // latest document is a bundle, shows a message instead of the region screen.
            if (BaseApp.getInstance().isHtmlMode()) {
                if (regionButton.isActivated()) {
                    getMainActivity().showResDialog(0, R.string.homeRegionDisabledButtonMessage, R.string.ok, null);
                    return;
                }

                getMainActivity().showRegionHtmlFragment();
                return;
            }

            ResizableDialogFragment popup = getMainActivity().getRegionPickerFragment();

            try {
                if (BaseApp.getInstance().isTablet()) {
                    // On a tablet in portrait, the picker is centred just below the button. With y
                    // 200, height 48 and no scroll, posY is 249.
                    if (isPortrait()) {
                        popup.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        popup.setPosY((int) (regionButton.getY() + regionButton.getHeight() + 1 - getView().getScrollY()));
                    } else {
                        int[] loc = new int[2];
                        v.getLocationOnScreen(loc);

                        popup.setPosY(loc[1]);
                        popup.setPosX(loc[0]);
                    }
                } else {
                    // On phones, the picker opens at the button's screen position, shifted 15 dp
                    // to the left.
                    int[] loc = new int[2];
                    v.getLocationOnScreen(loc);
                    int x = loc[0];
                    popup.setPosY(loc[1]);
                    popup.setPosX(x - DisplayUtil.dpToPx(getContext(), 15));
                }
            } catch (Throwable th) {
                //ignore
            }

            // isAdded prevents showing the same dialog twice; both popups use the tag "bigPopup".
            if (!popup.isAdded()) {
                popup.show(getMainActivity().getSupportFragmentManager(), "bigPopup");
            }

        } else if (v == dateButton) {
            // Nothing is selected while the model is still loading.
            if (getCurrentDocSet() == null) return;

            CalendarFragment popup = getMainActivity().getCalendarFragment();
            // The calendar opens on the release date of the issue currently shown.
            popup.setDate(getCurrentDocSet().getItem().getReleaseDateFull());

            try {
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                int x = loc[0];
                popup.setPosY(loc[1]);

                // On a tablet in portrait, the calendar is centred horizontally and only posY is
                // used.
                if (BaseApp.getInstance().isTablet() && isPortrait()) {
                    popup.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                } else {
                    popup.setPosX(x - DisplayUtil.dpToPx(getContext(), 15));
                }
            } catch (Throwable th) {
                //ignore
            }

            if (!popup.isAdded()) {
                popup.show(getMainActivity().getSupportFragmentManager(), "bigPopup");
            }
        } else if (v == coverImage) {
            // Nothing is selected while the model is still loading.
            if (getCurrentDocSet() == null) return;
            // Without access, the click opens the buy screen for the selected issue instead.
            if (App.getInstance().getDatabase().hasAccess(selectedDocSet.getItem())) {
                CacheEntry download = App.getInstance().getIssueDownloadTask(selectedDocSet.getItem());

                if (selectedDocSet.getItem().isBundle()) {
                    DocumentBundle bundle = BaseApp.getInstance().getDocumentBundles().findBundle(selectedDocSet.getItem());

                    // When no bundle exists yet, one is added but the click then ends; a later
                    // click finds the bundle and continues.
                    if (bundle == null) {
                        BaseApp.getInstance().getDocumentBundles().add(new DocumentBundle(selectedDocSet.getItem(), BaseApp.getInstance().getRelatedDocuments(selectedDocSet.getItem())));
                    }

                    if (bundle == null) return;

                    // A downloaded bundle opens directly with page -1, unless the bundle has
                    // updates or the issue has changes, in which case the update dialog is
                    // offered.
                    if (bundle.isDownloaded()) {
                        if (bundle.hasUpdates() || selectedDocSet.getItem().hasChanges()) {
                            showUpdateDialog(selectedDocSet.getItem(), download);
                        } else {
                            getMainActivity().openIssueByType(selectedDocSet.getItem(), -1, false);
                        }
                        return;
                    } else if (getMainActivity().isDownloadBlocked()) {
                        return;
                    }

                    if (selectedDocSet.getItem().isBundle()) {
                        // The event keys for the bundle and its regional documents are registered
                        // again before the download is handed off, so their progress reaches
                        // uiEvent.
                        registeredEvents.clear();

                        String key = selectedDocSet.getItem().getEventName();
                        registeredEvents.add(key);

                        for (Issue subDoc : bundle.getRegionalDocuments()) {
                            key = subDoc.getEventName();
                            registeredEvents.add(key);
                        }

                        for (String k : registeredEvents) {
                            EventPoster.register(k, this);
                        }
                    }
                } else {
                    // For a single issue, state 3 means it can be opened, either directly or
                    // through the update dialog when it has changes.
                    if (download.getState() == 3) {
                        if (selectedDocSet.getItem().hasChanges()) {
                            showUpdateDialog(selectedDocSet.getItem(), download);
                        } else {
                            getMainActivity().openIssueByType(selectedDocSet.getItem(), -1, false);
                        }
                        return;
                    } else if (getMainActivity().isDownloadBlocked()) {
                        return;
                    }
                }

                // Reached only for an issue that is not opened directly and while downloads are
                // not blocked.
                App.getInstance().openIssue(selectedDocSet.getItem());
            } else {
                getMainActivity().showBuyFragment(selectedDocSet.getItem());
            }

        } else if (v == downloadIcon) {
            // Assumes showIssue has already set selectedDocSet and currentDownload. A bundle is
            // stopped through the bundle list, and a single issue through its own handle.
            DocumentBundle bundle = BaseApp.getInstance().getDocumentBundles().findBundle(selectedDocSet.getItem());

            if (bundle != null) {
                BaseApp.getInstance().getDocumentBundles().stopDownload(bundle);
                return;
            }

            CacheEntry download = this.currentDownload;
            download.openHandle(true).stop();
        } else if (v == reloadButton) {
            // The reload button is swapped for a spinner, and the evAppInitDone handler swaps them
            // back.
            reloadButton.setVisibility(View.INVISIBLE);
            reloadProgress.setVisibility(View.VISIBLE);
            getMainActivity().enableAppFlag();
        } else if (v == pdfModeButton) {
            // The PDF and HTML mode buttons both go through applyRegionSelection, differing only
            // in the flag.
            BaseApp.getInstance().applyRegionSelection(false);
        } else if (v == htmlModeButton) {
            BaseApp.getInstance().applyRegionSelection(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_kiosk, container, false);

        // Indices are restored here, before onResume calls setModel and showIssue reads
        // mainDocIdx.
        if (savedInstanceState != null) {
            mainDocIdx = savedInstanceState.getInt("mainDocIdxBundleKey", 0);
            sundayDocIdx = savedInstanceState.getInt("sundayDocIdxBundleKey", 0);
        }

        sectionsContainer = root.findViewById(R.id.kioskSectionsContainer);
        // Single-region apps use the folded main-issue layout, which matches the folded cover
        // drawables in showIssue.
        mainIssueSection = inflater.inflate(BaseApp.getInstance().isSingleRegion() ? R.layout.fragment_kiosk_section_main_issue_folded : R.layout.fragment_kiosk_section_main_issue, null);
        supplementsSection = inflater.inflate(R.layout.fragment_kiosk_section_supplements, null);
        // The sections are attached before the lookups below, so ids inside the inflated section
        // layouts can be found from root.
        updateSections();

        coverImage = root.findViewById(R.id.mainDocCoverImg);
        coverImage.setOnClickListener(this);

        dateButton = root.findViewById(R.id.homeSelectDateBtn);
        dateButton.setOnClickListener(this);
        regionButton = root.findViewById(R.id.mainDocLocalsBtn);
        regionButton.setOnClickListener(this);
        downloadLayer = root.findViewById(R.id.mainDocDownloadLayer);
        downloadIcon = root.findViewById(R.id.homeDownloadProgressIcon);
        downloadIcon.setOnClickListener(this);
        downloadProgress = root.findViewById(R.id.homeDownloadProgressBar);
        downloadProgressFrame = root.findViewById(R.id.homeDownloadProgressBarFrame);
        coverFrame = root.findViewById(R.id.mainDocCoverFrame);
        coverShadow = root.findViewById(R.id.mainDocCoverShadow);
        issueTitle = root.findViewById(R.id.kioskIssueTitle);

        // The mode buttons are looked up only here, which is why showIssue checks them for null.
        if (BaseApp.getInstance().isSingleRegion()) {
            pdfModeButton = root.findViewById(R.id.appModePDF);
            pdfModeButton.setOnClickListener(this);
            htmlModeButton = root.findViewById(R.id.appModeHTML);
            htmlModeButton.setOnClickListener(this);
        }

        weeklyWebView = root.findViewById(R.id.homeSollazoWebView);
        weeklyWebView.setBackgroundColor(Color.TRANSPARENT);
        supplementsGrid = root.findViewById(R.id.beilagenGridLayout);

        // With sharing enabled, the web view replaces the supplements grid and no adapter is
        // created for the grid.
        if (BaseApp.getInstance().isDocumentSharingEnabled()) {
            weeklyWebView.setVisibility(View.VISIBLE);
            supplementsGrid.setVisibility(View.GONE);
        } else {
            weeklyWebView.setVisibility(View.GONE);
            supplementsGrid.setVisibility(View.VISIBLE);
            LinearLayoutManager supGridMan = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
            supplementsGrid.setLayoutManager(supGridMan);
            supplementsAdapter = new IssueAdapter();
            supplementsGrid.setAdapter(supplementsAdapter);
        }
        magazineHeader = root.findViewById(R.id.magazineHeader);
        magazinesGrid = root.findViewById(R.id.magazinesGridLayout);
        reloadButton = root.findViewById(R.id.kioskReloadButton);
        reloadButton.setOnClickListener(this);
        reloadProgress = root.findViewById(R.id.kioskReloadProgress);
        supplementsContainer = root.findViewById(R.id.kioskBeilagenContainer);
        // The magazines list always gets a horizontal layout and an adapter, unlike the
        // supplements grid.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        magazinesGrid.setLayoutManager(linearLayoutManager);
        magazinesAdapter = new IssueAdapter();
        magazinesGrid.setAdapter(magazinesAdapter);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Open calendar or region popups are dismissed so they do not outlive the kiosk view;
        // onPause does the same.
        if (getMainActivity().getCalendarFragment() != null && getMainActivity().getCalendarFragment().isVisible()) {
            getMainActivity().getCalendarFragment().dismiss();
        }

        if (getMainActivity().getRegionPickerFragment() != null && getMainActivity().getRegionPickerFragment().isVisible()) {
            getMainActivity().getRegionPickerFragment().dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getMainActivity().getCalendarFragment() != null && getMainActivity().getCalendarFragment().isVisible()) {
            getMainActivity().getCalendarFragment().dismiss();
        }

        if (getMainActivity().getRegionPickerFragment() != null && getMainActivity().getRegionPickerFragment().isVisible()) {
            getMainActivity().getRegionPickerFragment().dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, before the model is applied, so load and selection
        // events are received.
        EventPoster.register("evModelLoadingStarted", this);
        EventPoster.register("evModelLoadingFinished", this);
        EventPoster.register("ev_region_selected", this);
        EventPoster.register("eventCalendarDocSetSelected", this);
        EventPoster.register("ev_regionals_selected", this);
        EventPoster.register("evAppInitDone", this);

        // getLoaded may give null or an unloaded model; setModel handles both cases.
        KioskModel m = ContentLoader.getLoaded(KioskModel.class);
        setModel(m);

        try{
            // The chain throws if no group is selected or it has no latest document, in which case
            // the activation state is left unchanged.
            regionButton.setActivated(BaseApp.getInstance().isRecentRegionChange() && BaseApp.getInstance().getSelectedGroup().getLatestDocument().isBundle());
        }catch (Throwable th){
            //ignore
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mainDocIdxBundleKey", mainDocIdx);
        outState.putInt("sundayDocIdxBundleKey", sundayDocIdx);
    }

    @Override
    public boolean uiEvent(String key, Object value) {
        // When detached, no event is handled and false is returned; otherwise the result is true,
        // even for keys that match no branch.
        if (!isAdded()) return false;

        if (key.equals("evModelLoadingStarted") && value instanceof KioskModel) {
            // Nothing to update until the model has finished loading.
        } else if (key.equals("evModelLoadingFinished") && value instanceof KioskModel) {
            // Only a finished, loaded model replaces the current one and triggers showIssue.
            if (((KioskModel) value).isLoaded()) {
                setModel((KioskModel) value);
            }
        } else if (key.equals("evAppInitDone")) {
            // A fresh model is loaded after app initialisation; it is shown when its
            // finished-loading event arrives. The reload button comes back if it was hidden by a
            // reload click.
            model = new KioskModel();
            model.load();
            if (reloadButton.getVisibility() != View.VISIBLE) {
                reloadButton.setVisibility(View.VISIBLE);
                reloadProgress.setVisibility(View.INVISIBLE);
            }
        } else if (key.equals("ev_region_selected")) {
            // A new region needs a new model, and the region button's activation is updated the
            // same way as in onResume.
            model = new KioskModel();
            model.load();
            regionButton.setActivated(BaseApp.getInstance().isRecentRegionChange() && BaseApp.getInstance().getSelectedGroup().getLatestDocument().isBundle());
        } else if (key.equals("eventCalendarDocSetSelected")) {
            ArticleGroup docSet = (ArticleGroup) value;

            if (docSet != null) {
                // Finds the calendar's issue by id in model.getIssues() and uses that position as
                // an index into getArticleGroups(), so the two lists must share their order. If no
                // id matches, mainDocIdx stays as it was.
                for (int i = 0; i < model.getIssues().size(); i++) {
                    if (model.getIssues().get(i).getId() == docSet.getItem().getId()) {
                        mainDocIdx = i;
                        break;
                    }
                }
                showIssue();
            }
        } else if (registeredEvents.contains(key)) {
            // A registered download key carries a CacheEntry, which is cast without a check.
            updateDownloadProgress((CacheEntry) value);
        } else if (key.equals("ev_regionals_selected")) {
            showIssue();
        }

        return true;
    }

    /**
     * Adapter for supplements with stable ids taken from each supplement's id. A null list counts
     * as empty, and setItems replaces the list wholesale and redraws every row.
     */
    class IssueAdapter extends RecyclerView.Adapter<IssueViewHolder> {
        protected List<Supplement> items;

        IssueAdapter() {
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).getId();
        }

        @Override
        public int getItemViewType(int position) {
            // Both kinds of items use the supplement layout.
            return items.get(position).isBundle() ? R.layout.beilage_kiosk_item : R.layout.beilage_kiosk_item;
        }

        @Override
        public void onBindViewHolder(IssueViewHolder holder, int position) {
            // Guards against a position beyond a list that was replaced since the layout pass.
            if (position < items.size()) {
                holder.bind(items.get(position));
            }
        }

        @Override
        public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The view type is the layout resource id itself, so it is inflated directly.
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            IssueViewHolder holder = new IssueViewHolder(view, viewType);

            return holder;
        }

        public void setItems(List<Supplement> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    /**
     * One row per supplement, with its own cover, progress overlay and download events. bind
     * registers the holder for the issue's event key, and uiEvent refreshes the overlay from it.
     */
    class IssueViewHolder extends RecyclerView.ViewHolder implements ThumbLoadListener, EventReceiver, View.OnClickListener {
        protected Supplement supplement;
        protected Issue issue;
        protected View itemView;
        protected ImageView coverImage;
        protected ProgressBar downloadProgress;
        protected CachedThumb thumbRequest;
        protected View downloadLayer;
        protected View progressFrame;
        protected CacheEntry download;
        protected String issueKey;
        protected View downloadIcon;
        protected int position;

        /**
         * The second argument receives the view type from onCreateViewHolder and is stored in
         * position.
         */
        public IssueViewHolder(View v, final int pos) {
            super(v);
            itemView = v;
            itemView.setOnClickListener(this);
            coverImage = itemView.findViewById(R.id.dlItemCoverImg);
            downloadProgress = itemView.findViewById(R.id.homeBeilageDownloadProgressBar);
            downloadLayer = itemView.findViewById(R.id.homeBeilageDownloadLayer);
            progressFrame = itemView.findViewById(R.id.homeBeilageDownloadProgressBarFrame);
            downloadIcon = itemView.findViewById(R.id.homeBeilageDownloadProgressIcon);
            downloadIcon.setOnClickListener(this);
            position = pos;
        }

        /**
         * Reads the download field; both callers pass that same entry. It uses the same state
         * mapping as the fragment's overlay, but without a bundle lookup.
         */
        private void updateProgress(CacheEntry dl) {
            switch (download.getState()) {
                case 2:
                case 1:
                    downloadLayer.setVisibility(View.VISIBLE);
                    Download root = download.getHandle();
                    if (root == null) {
                        downloadProgress.setMax(1000);
                        downloadProgress.setProgress(0);
                    } else {
                        downloadProgress.setMax(root.getMax());
                        downloadProgress.setProgress(root.getProgress());
                    }
                    progressFrame.setVisibility(View.VISIBLE);
                    downloadProgress.invalidate();
                    downloadLayer.setVisibility(View.VISIBLE);
                    return;
                case 0:
                    downloadLayer.setVisibility(View.VISIBLE);
                    progressFrame.setVisibility(View.INVISIBLE);
                    return;
                case 3:
                    downloadLayer.setVisibility(View.INVISIBLE);
                    return;
            }
        }

        public void bindCover(boolean fastLoad) {
            // The cover keeps the fixed placeholder size and stays transparent until the bitmap
            // arrives, at which point it switches to wrap_content (-2) and fades in. A failed load
            // leaves it invisible at the placeholder size.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dlPdfCoverWidth), getResources().getDimensionPixelSize(R.dimen.dlPdfCoverHeight));
            coverImage.setLayoutParams(params);
            coverImage.setAlpha(0f);
            ThumbsManager.getInstance().loadImageMaxQuality(getMainActivity(), issue.getCoverUrl(fastLoad), Long.toString(issue.getPdfUpdate().getTime()), coverImage, new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    // Returning false in both callbacks lets Glide go on with its default handling
                    // of the target.
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2);
                    coverImage.setLayoutParams(params);
                    coverImage.animate().alpha(1f);
                    return false;
                }
            });
        }

        public void bind(Issue d) {
            // The download entry is fetched again on every bind, so a recycled holder never shows
            // another item's state.
            issue = d;

            if (d instanceof Supplement) {
                this.supplement = (Supplement) d;
            }

            issueKey = d.getEventName();
            EventPoster.register(issueKey, this);
            download = App.getInstance().getIssueDownloadTask(issue);
            updateProgress(download);
            bindCover(true);
        }

        @Override
        public boolean onLoaded(CachedThumb thumbRequest) {
            // Callbacks for any thumb other than the stored request are ignored and report false.
            if (thumbRequest != this.thumbRequest) return false;

            Bitmap bmp = thumbRequest.getBitmap();
            coverImage.setImageBitmap(bmp);

            if (bmp != null) {
                coverImage.animate().alpha(1f);
            }

            return true;
        }

        @Override
        public void onClick(View v) {
            if (v == downloadIcon) {
                // The download icon stops only entries in state 1 or 2.
                if (download.getState() == 2 || download.getState() == 1) {
                    Download root = download.openHandle(true);
                    root.stop();
                }
            } else {
                // In state 3 the item opens at page 0, or through the update dialog when the
                // supplement has changes. In state 0 it opens when the user has access, or leads
                // to a buy screen otherwise. Clicks on the item in other states do nothing.
                if (download.getState() == 3) {
                    if (supplement.hasChanges()) {
                        showUpdateDialog(supplement, download);
                    } else {
                        getMainActivity().openIssueByType(supplement, 0, false);
                    }
                } else if (download.getState() == 0) {
                    if (getMainActivity().isDownloadBlocked())return;
                    if (App.getInstance().getDatabase().hasAccess(issue)) {
                        App.getInstance().openIssue(issue);
                    } else {
                        if (BaseApp.getInstance().isMagazineDoc(issue)) {
                            getMainActivity().showMagazineBuyFragment(issue);
                        } else {
                            // A non-magazine supplement without access leads to the buy screen of
                            // the main issue currently selected.
                            getMainActivity().showBuyFragment(getCurrentDocSet().getItem());
                        }
                    }
                }
            }
        }

        @Override
        public boolean uiEvent(String key, Object evtObj) {
            // Only this item's own key updates the overlay; every other key reports false.
            if (key.equals(issueKey)) {
                download = (CacheEntry) evtObj;
                updateProgress(download);

                return true;
            }
            return false;
        }
    }
}
