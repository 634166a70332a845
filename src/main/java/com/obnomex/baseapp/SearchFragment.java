/*
 * Runs an article search and shows the hits in a one-column RecyclerView whose first row is the
 * search header with the phrase field. A search action in that field calls search(), which clears
 * the shared list, shows the progress view and asks SearchService for results. onSearchResults
 * filters the results through BaseApp and hands them to ArticleAdapter. The fragment re-binds the
 * adapter when it resumes and whenever article, purchase or access events arrive on the EventBus.
 * Rows whose issue the user cannot access show buy marks, and tapping one starts a purchase
 * instead of opening the article.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.SearchService;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.BookmarkItem;
import com.obnomex.util.TextFormatter;

import de.rponline.smartphone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SearchFragment extends BaseFragment implements EventListener, SearchService.SearchListener {
    /**
     * Static, so the last results outlive a re-created fragment and are shared by every instance;
     * search() empties it in place, while onSearchResults swaps in a new list.
     */
    protected static List<Article> articles = new ArrayList<>();

    protected String phrase;

    protected View progressView;
    protected RecyclerView grid;
    protected GridLayoutManager layoutManager;
    /**
     * Kept apart from the view so onResume can re-apply it to a progress view created after a
     * search started.
     */
    protected boolean loading = false;
    // The search header spans the whole row
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override public int getSpanSize(int position) {
            // With the span count of 1 set in onCreateView, every row gets one span, and the
            // header still takes the full row if the count changes.
            return position == 0? layoutManager.getSpanCount() : 1;
        }
    };

    protected ArticleAdapter adapter;
    protected EditText phraseEdit;

    /**
     * Both the adapter and the grid exist only after onCreateView, so calls made before that do
     * nothing. Setting the adapter again forces the grid to rebuild its rows.
     */
    private void updateAdapter() {
        if ((adapter != null) && (grid != null)) {
            adapter.setArticles(articles);
            grid.setAdapter(adapter);
        }
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
    public String formatDate(Date date) {
        return dateFormat.format(date);
    }

    @Override
    public void onSearchResults(String phrase, List<Article> results) {
        // Cleared before the isAdded check so the flag is correct even when results arrive after
        // the fragment was detached.
        setLoading(false);

        if (!isAdded()) {
            return;
        }

        hideKeyboard(phraseEdit);

        if (results == null) articles = new ArrayList<>();

        // Only the filtered list is shown, so results that the filter removes entirely produce the
        // "no results" notice rather than an empty grid.
        List<Article> filtered = BaseApp.get().filterArticles(results);

        if (filtered.isEmpty()) {
            // The list keeps its old contents here, which search() has already cleared, so the
            // grid shows just the header.
            getMainActivity().showNotice(0, R.string.searchNoResults, 3 * 1000);
        } else {
            articles = filtered;
            updateAdapter();
        }
    }


    protected boolean isPurchasable(Article a) {
        // Articles without an issue are never offered for purchase; otherwise the access control
        // decides from the issue.
        if (a.getIssue() == null) return false;

        return !App.get().getAccessControl().hasAccess(a.getIssue());
    }

    public boolean search(String phrase) {

        boolean result = false;

        if (phrase != null) {
            // Phrases shorter than two characters are ignored and return false: "a" starts
            // nothing, "ab" starts a search.
            if (phrase.length() >= 2) {

                this.phrase = phrase;

                // Cleared in place because the adapter holds this same list object, so the grid
                // empties before the new results arrive.
                articles.clear();
                updateAdapter();

                setLoading(true);

                BookmarkItem item = BaseApp.get().getSelectedItem();

                // The selected bookmark item's service id limits the search; with no selection,
                // null is passed.
                String serviceID = item != null ? Integer.toString(item.getServiceId()) : null;
                SearchService.getInstance().search(phrase, this, serviceID, null);
                result = true;
            }
        }

        return result;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;

        // The view may not exist yet; onResume applies the stored flag once it does.
        if (progressView != null && isAdded()) {
            progressView.setVisibility(loading? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        progressView = rootView.findViewById(R.id.searchProgress);

        // The grid's layout, span lookup and adapter are prepared here, but the adapter is
        // attached only through updateAdapter.
        grid = (RecyclerView) rootView.findViewById(R.id.searchGrid);
        grid.setHasFixedSize(true);

        layoutManager = new GridLayoutManager(getMainActivity(), 1, OrientationHelper.VERTICAL, false);
        layoutManager.setSpanSizeLookup(spanSizeLookup);

        grid.setLayoutManager(layoutManager);


        adapter = new ArticleAdapter(R.layout.search_item);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isAdded()) {
            return;
        }

        // Re-applies the flag saved while the view was gone, so the spinner matches a search that
        // is still running.
        setLoading(loading);

        EventBus.subscribe("EvArticlesUpdated", this);
        EventBus.subscribe("evPayLibPurchaseSuccess", this);
        EventBus.subscribe("evDocAccessUpdated", this);

        updateAdapter();

        if (phraseEdit != null) {
            // Restores the last phrase after the header has been recreated.
            phraseEdit.setText(phrase);
        }
    }

    @Override
    public int getHeaderIconRes() {
        return R.drawable.icon_header_search;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerSearch);
    }

    @Override
    public boolean uiEvent(String s, Object param) {
        if (!isAdded()) return false;

        // All three subscribed events only need the rows rebuilt, because buy marks and loaded
        // state are read again in bind.
        if (s.equals("EvArticlesUpdated") || s.equals("evPayLibPurchaseSuccess") || s.equals("evDocAccessUpdated")) {

            updateAdapter();
        }

        // True only while the fragment is resumed and visible.
        return isResumed() && isVisible();
    }


    /**
     * Row view types are the layout resource ids themselves, so onCreateViewHolder can inflate the
     * view type directly.
     */
    class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {
        protected List<Article> articles;

        protected int itemLayout;

        ArticleAdapter(int itemLayout) {
            this.itemLayout = itemLayout;

            setHasStableIds(true);
        }

        // One extra item for the search header at position 0
        @Override
        public int getItemCount() {
            // Position 0 is the header, so article i sits at position i + 1; with no list set
            // there is still one row.
            return this.articles == null? 1 : this.articles.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            // The header gets a fixed id that does not depend on the list contents, as stable ids
            // require.
            if (position == 0) return 2131493120L;

            long id = -1;
            try {
                // The article id is parsed as a long; if parsing or the lookup throws, the row
                // falls back to -1.
                id = Long.valueOf(this.articles.get(position - 1).getId());
            } catch (Exception e) {}

            return id;
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            int index = position - 1;
            // Skips the header at position 0 and any position outside the current list.
            if (index >= 0 && index < articles.size()) {
                holder.bind(this.articles.get(index));
            }
        }

        public void setArticles(List<Article> articles) {
            this.articles = articles;

            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0? R.layout.search_header : itemLayout;
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ArticleViewHolder(v, viewType);
        }
    }


    class ArticleViewHolder extends RecyclerView.ViewHolder implements EventListener, View.OnClickListener {
        protected View rootView;
        protected TextView dateText;

        protected TextView titleText;
        protected TextView subheadlineText;
        protected TextView bodyText;

        protected View buyMark;
        protected View buyMark2;
        protected View deleteMark;
        protected View progress;

        protected Article article;



        public ArticleViewHolder(View itemView, int itemType) {
            super(itemView);

            rootView = itemView;

            // The header holder stores its EditText in the fragment's field, so search results and
            // onResume can reach it.
            if (itemType == R.layout.search_header) {
                phraseEdit = (EditText) itemView.findViewById(R.id.searchFragmentPhraseEdit);
                if (phraseEdit != null) phraseEdit.setText(phrase);

                phraseEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // The keyboard is hidden only when search() accepted the phrase; the
                            // action is consumed either way by returning true.
                            if (search(phraseEdit.getText().toString())) {
                                hideKeyboard(phraseEdit);
                            }
                        }
                        return true;
                    }
                });
            } else {
                itemView.setOnClickListener(this);

                dateText = (TextView) itemView.findViewById(R.id.merkItemPdfDateText);

                titleText = (TextView) itemView.findViewById(R.id.merkItemArticleTitleText);
                subheadlineText = (TextView) itemView.findViewById(R.id.merkItemArticleSubheadlineText);
                bodyText = (TextView) itemView.findViewById(R.id.merkItemArticleText);

                deleteMark = itemView.findViewById(R.id.merkItemDeleteMark);
                progress = itemView.findViewById(R.id.merkItemProgress);


                buyMark = itemView.findViewById(R.id.searchItemBuyMark);
                buyMark2 = itemView.findViewById(R.id.searchItemBuyMark2);
            }
        }

        public void purchaseArticle() {
            getMainActivity().purchaseIssue(article.getIssue());
        }

        public void bind(final Article a) {
            if (getItemViewType() == R.layout.search_header) {
                return;
            }

            if (a == null) return;

            article = a;

            if (dateText != null) {
                // The group title is looked up from issue.getGroupId() and is left out when the
                // article has no issue.
                dateText.setText(formatDate(article.getDate()) + (article.getIssue() != null ? ", " + BaseApp.get().getGroupTitle(article.getIssue().getGroupId()) : ""));
            }


            // Title and body may contain HTML, which is trimmed and rendered as spans; empty or
            // null text hides its view.
            String s = article.getTitle();
            if (s == null || (s.length() == 0)) {
                titleText.setVisibility(View.GONE);
            } else {
                titleText.setText(Html.fromHtml(s.trim()), TextView.BufferType.SPANNABLE);
                titleText.setVisibility(View.VISIBLE);
            }

            s = article.getText();
            if (s == null || (s.length() == 0)) {
                bodyText.setVisibility(View.GONE);
            } else {
                bodyText.setText(Html.fromHtml(s.trim()), TextView.BufferType.SPANNABLE);
                bodyText.setVisibility(View.VISIBLE);
            }

            s = article.getSubheadline();
            // An empty subheadline falls back to a field extracted from the JSON "body"; if that
            // is empty too, the view is hidden.
            if (s == null || s.length() <= 0) {
                // Fall back to the "Dachzeile" field of the article body
                s = null;
                if (article.getJson() != null) {
                    s = TextFormatter.extractField(a.getJson().optString("body", ""), "Dachzeile");
                }
                if (s == null || s.isEmpty()) {
                    subheadlineText.setVisibility(View.GONE);
                } else {
                    subheadlineText.setText(s);
                    subheadlineText.setVisibility(View.VISIBLE);
                }
            } else {
                subheadlineText.setText(s);
                subheadlineText.setVisibility(View.VISIBLE);
            }

            // The spinner stays until the article reports it is loaded, and onClick ignores taps
            // until then.
            progress.setVisibility(article != null && article.isLoaded() ? View.GONE : View.VISIBLE);
            deleteMark.setVisibility(View.INVISIBLE);

            if (isPurchasable(a)) {
                buyMark.setVisibility(View.VISIBLE);
                buyMark2.setVisibility(View.VISIBLE);
            } else {
                buyMark.setVisibility(View.GONE);
                buyMark2.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {

            if (getItemViewType() == R.layout.search_header) return;
            // Rows can only be opened or bought once the article is loaded.
            if (!(article != null && article.isLoaded())) return;

            if (isPurchasable(article)) {
                purchaseArticle();
            } else {
                PdfArticleActivity.open(getMainActivity(), article);
            }
        }

        @Override
        public boolean uiEvent(String s, Object param) {
            if (!isAdded()) return false;

            updateAdapter();

            return true;
        }
    }
}
