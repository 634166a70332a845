/*
 * Shows a news list that refreshes itself and, on wide layouts, opens the selected item in a side
 * web view. onResume registers for loader events, shows any already-loaded NewsLoader, starts a
 * new load and begins a once-a-minute refresh that onPause stops. Loaded models reach showNews
 * through setNewsModel, either directly or from the evModelLoadingFinished event. The selected
 * item is tracked by its guid, which comes from saved state or arguments, is set on click,
 * highlights its row and picks the item opened automatically in the wide layout.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnomex.baseapp.news.ContentLoader;
import com.obnomex.baseapp.news.NewsItem;
import com.obnomex.baseapp.news.NewsFeed;
import com.obnomex.baseapp.news.NewsLoader;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.BaseWebViewClient;

import de.rponline.smartphone.R;

import java.util.List;

public class NewsFragment extends BaseFragment implements EventReceiver,  SwipeRefreshLayout.OnRefreshListener{

	protected ListView listView;
	protected NewsAdapter adapter;
	private SwipeRefreshLayout refreshLayout;

	protected WebView webView;
	protected View progressBar;
	protected NewsLoader newsModel;
	/**
	 * Set from saved state or the arguments in onCreateView and by each click; rows whose guid
	 * matches are drawn bold with the selection mark.
	 */
	private String selectedGuid;
	/**
	 * The single handler for the refresh chain, so removeCallbacksAndMessages(null) in
	 * scheduleRefresh and onPause cancels every pending run.
	 */
	private final Handler refreshHandler = new Handler();

	private void initViews(View view) {
        listView = (ListView) view.findViewById(R.id.newsListView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.newsRefresh);
        refreshLayout.setOnRefreshListener(this);

		// The web view and progress bar exist only in the wide layout; in the narrow layout these
		// fields stay null, and onClick uses webView only when useWebLayout is true.
		if (useWebLayout()) {
			progressBar = view.findViewById(R.id.newsProgressBar);
			webView = (WebView) view.findViewById(R.id.newsWebView);

			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.setWebViewClient(webClient);

			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
		}
	}

	private boolean useWebLayout() {
		// Portrait always gives the list-only layout, a landscape app always the wide one;
		// otherwise the integer resources decide, e.g. swdp 720 with min_news_tablet_swdp 600
		// gives the wide layout and swdp 480 does not.
		if (isPortrait()) {
			return false;
		} else if (BaseApp.getInstance().isLandscape()) {
			return true;
		} else {
			int minSwdp = getResources().getInteger(R.integer.min_news_tablet_swdp);
			int swdp = getResources().getInteger(R.integer.swdp);
			return swdp >= minSwdp;
		}
    }

    private void refreshNews() {
        // The spinner started here is stopped in uiEvent when "ev_news_reloaded" arrives.
        refreshLayout.setRefreshing(true);
        NewsFeed.getInstance().load();
    }

    /**
     * Runs once right away, then reposts itself every 60000 ms (one minute). Each call replaces any
     * earlier chain, and onPause removes it.
     */
    private void scheduleRefresh() {
        final Handler handler = refreshHandler;
        handler.removeCallbacksAndMessages(null);
        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // When the fragment is not added or not visible the load is skipped, but the run
                // still reposts itself, so the chain keeps ticking until the callbacks are
                // removed.
                if (NewsFragment.this.isAdded() && NewsFragment.this.isVisible()) {
                    refreshNews();
                }
                handler.postDelayed(this, 60000);
            }
        };
        refreshTask.run();
    }

    @Override
    public void onRefresh() {
        // Called by the swipe gesture; refreshNews sets the same refreshing state again before
        // loading.
        refreshLayout.setRefreshing(true);
        refreshNews();
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_newsticker;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerNews);
    }

    protected void showNews(List<NewsItem> news) {
        if (adapter == null) {
            adapter = new NewsAdapter(news);
            listView.setAdapter(adapter);
            // In the wide layout the selected item, or else the first, is opened automatically. This
            // builds a throwaway row and calls its holder's click, and onClick ignores its view argument.
            if (useWebLayout() && news.size() > 0) {
                int position = 0;
                // The loop has no break, so with duplicate guids the last match wins; with no
                // match, position 0 is opened. Example: if selectedGuid equals the guid at index
                // 3, item 3 is loaded into the side web view.
                for (int i = 0; i < news.size(); i++) {
                    if (selectedGuid != null && selectedGuid.equals(news.get(i).getGuid())) {
                        position = i;
                    }
                }
                // getView binds the row before returning, so the holder already has its item when
                // onClick runs.
                View view = listView.getAdapter().getView(position, null, null);
                ((NewsItemHolder) view.getTag()).onClick(null);
            }
        } else {
            // The existing adapter gets the new list and is attached to a recreated ListView.
            adapter.setItems(news);
            // Only reattaches when the ListView does not already use this adapter.
            if (listView.getAdapter() != adapter) {
                listView.setAdapter(adapter);
            }
        }
    }

    protected void setNewsModel(NewsLoader newsModel) {
		this.newsModel = newsModel;
         // A model that has not finished loading is stored but not shown; its items arrive later
         // through evModelLoadingFinished.
         if (newsModel != null && newsModel.isLoaded()) {
             showNews(this.newsModel.getItems());
         }
	}

	/**
	 * Returns false for every link, so all navigation stays inside this web view, with the
	 * progress bar shown on each start or link and hidden when a page finishes.
	 */
	WebViewClient webClient = new BaseWebViewClient() {

        @Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			progressBar.setVisibility(View.VISIBLE);
			return false;
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                useWebLayout() ? R.layout.fragment_news : R.layout.fragment_news_sm,
                container, false
        );

        initViews(view);

        // Saved state is read first, and a non-null guid from the arguments then overrides it.
        if (savedInstanceState != null) {
            selectedGuid = savedInstanceState.getString("guid_bundle_name");
        }

        if (getArguments() != null) {
            String guid = getArguments().getString("guid_bundle_name");
            if (guid != null) {
                selectedGuid = guid;
            }
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // uiEvent handles these three events and ignores them once the fragment is no longer
        // added.
        EventPoster.register("evModelLoadingStarted", this);
        EventPoster.register("evModelLoadingFinished", this);
        EventPoster.register("ev_news_reloaded", this);
	// Shows whatever NewsLoader has already loaded at once, then starts a fresh load whose result
	// comes back through evModelLoadingFinished.
	setNewsModel(ContentLoader.getLoaded(NewsLoader.class));
	NewsLoader model = new NewsLoader();
	model.load();
        scheduleRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh chain while paused; onResume starts a new one through scheduleRefresh.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("guid_bundle_name", selectedGuid);
    }

    @Override
	public boolean uiEvent(String evName, Object data) {
        // Returns false only when detached; every other event name, known or not, returns true.
        if (!isAdded()) {
            return false;
        }
        if (evName.equals("evModelLoadingStarted")) {
            if (data instanceof NewsLoader) {
            }
        } else if (evName.equals("evModelLoadingFinished")) {
            if (data instanceof NewsLoader) {
                NewsLoader m = (NewsLoader) data;
                // Only loaded models replace the list, so a failed or partial load leaves the
                // current items on screen.
                if (m.isLoaded()) {
                    setNewsModel(m);
                }
            }
		} else if (evName.equals("ev_news_reloaded")) {
            // A feed reload starts a new NewsLoader and ends the swipe spinner that refreshNews
            // turned on.
            NewsLoader model = new NewsLoader();
            model.load();
            if (refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
        }

		return true;
	}

	class NewsAdapter extends BaseAdapter {

        List<NewsItem> items;

        public NewsAdapter(List<NewsItem> items) {
            this.items = items;
        }

        public void setItems(List<NewsItem> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			NewsItemHolder holder;
			// A recycled row keeps its holder in the view tag, so the holder is built only when a
			// row is inflated.
			if (view == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.news_item, arg2, false);

				holder = new NewsItemHolder(view);
				view.setTag(holder);
			} else {
				holder = (NewsItemHolder) view.getTag();
			}

            // Featured items use the podcast container, and bindPodcast sets no category, date or
            // description text.
            if (items.get(position).isFeatured()) {
                holder.bindPodcast(items.get(position));
            } else {
                holder.bindNews(items.get(position));
            }

			// Reassigned on every bind because a recycled row's holder now points at a different
			// item.
			view.setOnClickListener(holder);
			return view;
		}

	}

    class NewsItemHolder implements View.OnClickListener {

        private NewsItem item;

        private TextView resortName;
        private TextView dateView;
        private TextView descriptionView;

        private View newsContainer;
        private View podcastContainer;

        private View selectedMark;

        NewsItemHolder(View view) {
            resortName = (TextView) view.findViewById(R.id.newsItemResortName);
            dateView = (TextView) view.findViewById(R.id.newsItemDate);
            descriptionView = (TextView) view.findViewById(R.id.newsItemDescription);
            selectedMark = view.findViewById(R.id.newsSelectedMark);
            newsContainer = view.findViewById(R.id.itemNewsContainer);
            podcastContainer = view.findViewById(R.id.itemPodcastContainer);
        }

        public void bindNews(NewsItem newsItem) {
            newsContainer.setVisibility(View.VISIBLE);
            podcastContainer.setVisibility(View.GONE);

            item = newsItem;
            // A null category hides the label but keeps its space; otherwise HTML markup and
            // entities are resolved and the text is uppercased, e.g. "Politik &amp; Wirtschaft"
            // becomes "POLITIK & WIRTSCHAFT".
            if (newsItem.getCategory() == null) {
                resortName.setVisibility(View.INVISIBLE);
            } else {
                resortName.setVisibility(View.VISIBLE);
                resortName.setText(Html.fromHtml(newsItem.getCategory()).toString().toUpperCase());
            }
            dateView.setText(newsItem.getDateLabel());
            descriptionView.setText(Html.fromHtml(newsItem.getDescription()).toString());

            // Both branches set typeface and mark, because a recycled row would otherwise keep the
            // previous item's highlight.
            if (selectedGuid != null && selectedGuid.equals(newsItem.getGuid())) {
                descriptionView.setTypeface(null, Typeface.BOLD);
                selectedMark.setVisibility(View.VISIBLE);
            } else {
                descriptionView.setTypeface(null, Typeface.NORMAL);
                selectedMark.setVisibility(View.INVISIBLE);
            }
        }

        public void bindPodcast(NewsItem newsItem) {
            newsContainer.setVisibility(View.GONE);
            podcastContainer.setVisibility(View.VISIBLE);

            item = newsItem;

            // The podcast row shows selection only through the mark, since its description text is
            // not used.
            if (selectedGuid != null && selectedGuid.equals(newsItem.getGuid())) {
                selectedMark.setVisibility(View.VISIBLE);
            } else {
                selectedMark.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // Set first so that the rebind triggered by notifyDataSetChanged moves the highlight
            // to this item.
            selectedGuid = item.getGuid();
            if (!useWebLayout()) {
                // Non-featured items with content are rendered from the cached "newsticker"
                // template through buildHtml; featured items or items with empty content open
                // their link instead.
                if (!item.isFeatured() && item.getContent() != null && !item.getContent().isEmpty()) {
                    getMainActivity().showWebFragment(
                        item.buildHtml(App.getInstance().getFileCache().getContent("newsticker"))
                    );
                } else {
                    getMainActivity().showWebFragment(
                        item.getLink()
                    );
                }
            } else {
                // The wide layout makes the same choice but loads into the side web view and
                // rebinds the rows instead of opening a new fragment.
                if (!item.isFeatured() && item.getContent()!= null && !item.getContent().isEmpty()) {
                    adapter.notifyDataSetChanged();
                    String html = item.buildHtml(App.getInstance().getFileCache().getContent("newsticker"));
                    webView.loadDataWithBaseURL(
                        null,
                        html,
                        "text/html; charset=UTF-8",
                        "UTF-8",
                        null
                    );
                } else {
                    webView.loadUrl(item.getLink());
					adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
