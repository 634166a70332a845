/*
 * Runs an article search and shows the hits in a one-column RecyclerView whose first row is a
 * header holding the search field. Pressing the keyboard's search action calls search, which
 * clears the list, shows progress and hands the phrase and the selected product group id to
 * ArticleSearch. onResult then filters the hits through BaseApp and either shows them or a
 * no-results dialog. The article list is a static field, so it outlives a single fragment
 * instance; the adapter is re-fed from it on resume and on article, purchase or access events.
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
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.xmlfeatures.Article;
import com.obnomex.baseapp.xmlfeatures.ArticleSearch;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.util.TextUtil;

import de.rponline.smartphone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleSearchFragment extends BaseFragment implements EventReceiver, ArticleSearch.SearchCallback {
    protected RecyclerView resultsGrid;
    protected View progressView;
    protected EditText searchEdit;

    protected ArticleAdapter adapter;
    protected GridLayoutManager layoutManager;
    protected String phrase;

    protected boolean progressShown = false;

    /**
     * Shared by all instances; search clears it in place, while onResult replaces it with the
     * filtered list.
     */
    protected static List<Article> articles = new ArrayList<>();
    protected String sectionName;
    /**
     * Position 0 is the header row. With the span count of 1 set in onCreateView every row takes
     * one span, so this lookup only changes anything if the span count is raised.
     */
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // the search header spans the whole row
            if (position == 0) {
                return layoutManager.getSpanCount();
            }
            return 1;
        }
    };

    /**
     * Day and month with leading zeros and a two-digit year, separated by dots.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");

    /**
     * Pushes the static list into the adapter and reattaches it; does nothing until onCreateView
     * has created both the adapter and the grid.
     */
    private void refreshAdapter() {
        if (adapter != null && resultsGrid != null) {
            adapter.setArticles(articles);
            resultsGrid.setAdapter(adapter);
        }
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_search;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerSearch);
    }

    public String formatDate(Date d) {
        return dateFormat.format(d);
    }

    /**
     * An article with no issue counts as stored; otherwise the database decides whether its issue
     * is stored. The result drives both the buy marks and which viewer a click opens.
     */
    protected boolean isNotStored(Article article) {
        if (article.getIssue() == null) {
            return false;
        } else {
            return !App.getInstance().getDatabase().isStored(article.getIssue());
        }
    }

    /**
     * The flag is kept even while the view is missing or the fragment is detached, so onResume can
     * reapply it.
     */
    public void setProgressVisible(boolean visible) {
        this.progressShown = visible;
        if (progressView != null && isAdded()) {
            progressView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Phrases under 2 characters return false and start nothing, so the caller keeps the keyboard
     * open: "a" returns false, while "ab" starts a search. The group id is passed as a decimal
     * string, or null when no group is selected.
     */
    public boolean search(String phrase) {
        if (phrase != null && phrase.length() >= 2) {
            this.phrase = phrase;
            articles.clear();
            refreshAdapter();
            setProgressVisible(true);
            ProductGroup pg = BaseApp.getInstance().getSelectedGroup();

            ArticleSearch.getInstance().search(phrase, this, pg != null ? Integer.toString(pg.getGroupId()) : null, null);


            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.sectionName = "AUSGABE";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        progressView = v.findViewById(R.id.searchProgress);
        resultsGrid = (RecyclerView)v.findViewById(R.id.searchGrid);
        resultsGrid.setHasFixedSize(true);
        // Vertical orientation (1), one span, not reversed.
        layoutManager = new GridLayoutManager(getMainActivity(), 1, 1, false);

        layoutManager.setSpanSizeLookup(spanSizeLookup);
        resultsGrid.setLayoutManager(layoutManager);
        adapter = new ArticleAdapter(R.layout.search_item);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!isAdded()) {
            return;
        }
        setProgressVisible(progressShown);
        // Passes this fragment to EventPoster for the three event ids that uiEvent handles.
        EventPoster.post("EvArticlesUpdated", this);
        EventPoster.post("evPayLibPurchaseSuccess", this);
        EventPoster.post("evDocAccessUpdated", this);

        refreshAdapter();
        if (searchEdit != null) {
            // Restores the last phrase into the header field if the header row has already been
            // bound.
            searchEdit.setText(phrase);
        }
    }

    @Override
    public boolean uiEvent(String evTypeId, Object data) {
        if (!isAdded()) {
            return false;
        }
        if (evTypeId.equals("EvArticlesUpdated")
                || evTypeId.equals("evPayLibPurchaseSuccess")
                || evTypeId.equals("evDocAccessUpdated")) {
            refreshAdapter();
        }
        // Reports the event as handled only while the fragment is resumed and visible, even when
        // it did refresh the list.
        return this.isResumed() && this.isVisible();
    }

    /**
     * Callback from ArticleSearch. Progress is hidden before the isAdded check so the flag stays
     * correct even if the fragment was detached meanwhile. An empty filtered result leaves the
     * list search already cleared and shows the no-results dialog.
     */
    @Override
    public void onResult(String phrase, List<Article> found) {
        setProgressVisible(false);
        if (!isAdded()) {
            return;
        }
        hideKeyboard(searchEdit);

        if (found == null) {
            articles = new ArrayList<>();
        }
        List<Article> filteredArticles = BaseApp.getInstance().filterArticles(found);
        if (filteredArticles.isEmpty()) {
            getMainActivity().showWaitDialog(0, R.string.searchNoResults, 3000);
        } else {
            this.articles = filteredArticles;
            refreshAdapter();
        }

    }

    /**
     * Item positions are shifted by one: position 0 is the search header and position n shows
     * article n-1.
     */
    class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

        protected int layoutResId;
        protected List<Article> articles;

        ArticleAdapter(int layoutResId) {
            this.layoutResId = layoutResId;
            setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // A null list still yields the header row, so the count is never below 1; three
            // articles give 4 items.
            if (articles == null) {
                return 1;
            }
            return articles.size()+1;
        }

        /**
         * The header uses a fixed resource id; article rows parse the article id as a long, and
         * any exception there, such as a non-numeric id, leaves -1.
         */
        @Override
        public long getItemId(int position) {
            if (position == 0) {
                return R.id.id_item_offset_search_header;
            }
            position--;
            long id = -1;
            try {
                id = Long.valueOf(articles.get(position).getArticleId());
            } catch (Exception ex) {

            }
            return id;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return R.layout.search_header;
            }
            return layoutResId;
        }

        @Override
        public void onBindViewHolder(ArticleViewHolder holder, int position) {
            // Position 0 becomes -1 and is skipped, so the header row is never bound to an
            // article.
            position--;
            if (position >= 0 && position < articles.size()) {
                holder.bind(articles.get(position));
            }
        }

        @Override
        public ArticleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ArticleViewHolder(v, viewType);
        }


        public void setArticles(List<Article> articles) {
            this.articles = articles;
            notifyDataSetChanged();
        }
    }

    /**
     * One holder class serves both row kinds: for the header it wires the fragment's searchEdit,
     * and for article rows it looks up the item views that bind fills.
     */
    class ArticleViewHolder extends RecyclerView.ViewHolder implements EventReceiver, View.OnClickListener {
        protected View buyMark, buyMark2;
        protected TextView dateText, titleText, subheadlineText, bodyText;
        protected View deleteMark;
        protected View rootView;
        protected View progressView;
        protected Article article;

        public ArticleViewHolder(View v, int viewType) {
            super(v);
            this.rootView = v;

            if (viewType == R.layout.search_header) {
                // Writes the fragment-level searchEdit field, which onResume and onResult also
                // use.
                searchEdit = (EditText)v.findViewById(R.id.searchFragmentPhraseEdit);
                if(searchEdit != null) {
                    searchEdit.setText(phrase);
                }
                searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        // Only the search action triggers a search, and the keyboard is hidden
                        // only when search accepted the phrase; returning true consumes every
                        // editor action.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            if (search(searchEdit.getText().toString())) {
                                hideKeyboard(searchEdit);
                            }
                        }
                        return true;
                    }
                });
            } else {
                v.setOnClickListener(this);
                dateText = (TextView) v.findViewById(R.id.merkItemPdfDateText);
                titleText = (TextView) v.findViewById(R.id.merkItemArticleTitleText);
                subheadlineText = (TextView) v.findViewById(R.id.merkItemArticleSubheadlineText);
                bodyText = (TextView) v.findViewById(R.id.merkItemArticleText);
                deleteMark = v.findViewById(R.id.merkItemDeleteMark);
                progressView = v.findViewById(R.id.merkItemProgress);
                buyMark = v.findViewById(R.id.searchItemBuyMark);
                buyMark2 = v.findViewById(R.id.searchItemBuyMark2);
            }

        }

        public void openArticle() {
            getMainActivity().showPdfFragment(this.article.getIssue());
        }

        public void bind(Article article) {
            // Header rows have none of the article views, so binding stops here.
            if (getItemViewType() == R.layout.search_header) {
                return;
            }

            if (article == null) return;

            this.article =  article;
            if (dateText != null) {
                // Requires the article to have a date; the group title is added only when there is an issue.
                if (this.article.getIssue() != null) {
                    dateText.setText(formatDate(this.article.getDate())+", "+BaseApp.getInstance().getGroupTitle(this.article.getIssue().getGroup()));
                } else {
                    dateText.setText(formatDate(this.article.getDate()));
                }
            }
            String title = this.article.getTitle();
            if (title == null || title.length() == 0) {
                titleText.setVisibility(View.GONE);
            } else {
                // Titles and teasers may contain HTML, rendered through Html.fromHtml after
                // trimming; null or empty text hides the view.
                titleText.setText(Html.fromHtml(title.trim()), TextView.BufferType.SPANNABLE);
                titleText.setVisibility(View.VISIBLE);
            }
            String teaser = this.article.getSubtitle();
            if (teaser == null || teaser.length() == 0) {
                bodyText.setVisibility(View.GONE);
            } else {
                bodyText.setText(Html.fromHtml(teaser.trim()), TextView.BufferType.SPANNABLE);
                bodyText.setVisibility(View.VISIBLE);
            }

            // The subheadline comes from the category; when that is empty it falls back to a tag
            // that TextUtil extracts from the content's body field, and the view is hidden if both
            // are empty.
            String subheadline = this.article.getCategory();
            if (subheadline == null || subheadline.length() <= 0) {
                subheadline = null;
                if (this.article.getContent() != null) {
                    subheadline = TextUtil.extractTag(article.getContent().optString("body", ""), "Dachzeile");
                }
                if (subheadline == null || subheadline.isEmpty()) {
                    subheadlineText.setVisibility(View.GONE);
                } else {
                    subheadlineText.setText(subheadline);
                    subheadlineText.setVisibility(View.VISIBLE);
                }
            } else {
                subheadlineText.setText(subheadline);
                subheadlineText.setVisibility(View.VISIBLE);
            }

            // A spinner shows on rows whose article has no content yet; such rows also ignore
            // clicks.
            progressView.setVisibility(this.article != null && this.article.hasContent() ? View.GONE : View.VISIBLE);

            deleteMark.setVisibility(View.INVISIBLE);

            if (isNotStored(article)) {
                buyMark.setVisibility(View.VISIBLE);
                buyMark2.setVisibility(View.VISIBLE);
            } else {
                buyMark.setVisibility(View.GONE);
                buyMark2.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            if (getItemViewType() == R.layout.search_header) {
                return;
            }
            // Clicks on articles without content do nothing. Unstored issues open the issue viewer
            // through the main activity; stored ones open PdfArticleActivity for the single
            // article.
            if (this.article != null && this.article.hasContent()) {
                if (isNotStored(article)) {
                    openArticle();
                } else {
                    PdfArticleActivity.openArticle(getMainActivity(), article);
                }
            }
        }
        @Override
        public boolean uiEvent(String s, Object o) {
            if (!isAdded()) {
                return false;
            }
            refreshAdapter();
            return true;
        }
    }
}
