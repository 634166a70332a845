/*
 * Supplies pages to a ViewPager as web views that subclasses create and bind. It recycles removed
 * views through a queue and can present the pages as an endless loop. showPageIn attaches the
 * adapter, registers it as the page-change listener and jumps to the start page. In loop mode
 * getCount reports 100 laps of the pages and the start is shifted into lap 50, so each raw
 * position maps back to a real page with a modulo. instantiateItem takes a queued view or creates
 * one, binds it and tracks it in activeHolders; destroyItem blanks and resets the view and queues
 * it again. detachPager can keep the shown view as pendingHolder, so the next instantiateItem at
 * the same raw position returns it without rebinding.
 */
package com.obnomex.html;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * an adapter for {@link ViewPager} implementations, using {@link WebView}s
 * <br/><br/>
 * Enables looping over the pages
 */
public abstract class WebViewPagerAdapter extends PagerAdapter implements HtmlPageAdapter {

	/**
	 * The view and raw pager position from the last setPrimaryItem call; getLatestView needs it to
	 * be set.
	 */
	protected WebPageHolder latestHolder;

	/**
	 * Copied from latestHolder by detachPager. instantiateItem returns this view unchanged for the
	 * same raw position, and destroyItem keeps it out of the recycle queue.
	 */
	protected WebPageHolder pendingHolder;

	protected ViewPager pager;

	private static final String logTag = "d";
	/**
	 * stores recycled views for later reuse
	 */
	protected Queue<View> recycledViews = new LinkedList<>();

	/**
	 * stores all web views which are added and not yet destroyed
	 */
	protected Set<WebPageHolder> activeHolders = new HashSet<>();

	/**
	 * Fixed at construction; when true, getCount multiplies the page count and positions are
	 * reduced modulo getPageCount.
	 */
	private boolean loopEnabled = false;

	private HtmlReaderController settings;

	protected boolean keepLatest = true;

	/**
	 * The real page index given to showPageIn, or -1 before that; setPrimaryItem sets startReached
	 * once the raw primary position equals it.
	 */
	protected int startPosition = -1;

	protected boolean startReached = false;

	public WebViewPagerAdapter(HtmlReaderController settings, boolean loop) {
		this.loopEnabled = loop;
		this.settings = settings;
	}

	/**
	 * Checks the view itself, then its direct children, then recurses into each child group in
	 * order, so a direct WebView child wins over a deeper one; returns null when none is found.
	 */
	public static WebView findWebView(View v){
		if(v instanceof WebView)
			return (WebView)v;
		if(v instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) v;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View vIt = vg.getChildAt(i);
				if (vIt instanceof WebView)
					return (WebView) vIt;
			}
			for (int i = 0; i < vg.getChildCount(); i++) {
				View vIt = vg.getChildAt(i);
				if (vIt instanceof ViewGroup) {
					WebView ret = findWebView(vIt);
					if (ret != null)
						return ret;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds a new page view, either a WebView or a group holding one, since destroyItem and
	 * release locate it through findWebView.
	 */
	@SuppressLint("SetJavaScriptEnabled") protected abstract View createWebView(ViewGroup pager);

	/**
	 * Loads a page into a new or recycled view; in loop mode the position is already reduced
	 * modulo getPageCount.
	 */
	protected abstract void bindWebView(View view, int position);

	/**
	 * whether the given position is shown as a placeholder instead of a web view
	 */
	public boolean isPlaceholder(View view, int position){
		// The base never marks a page as a placeholder; instantiateItem calls it with a null view.
		return false;
	}
	
	/**
	 * creates a plain view used for placeholder pages
	 */
	public Object createPlaceholderView(ViewGroup pager, int position){
		View v = new View(pager.getContext());
		return v;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position) {

		// Placeholder views use the real page index and skip both the recycle queue and
		// activeHolders.
		if(isPlaceholder(null, position % getPageCount())/*placeholders*/){
			return createPlaceholderView(container, position % getPageCount());
		}
		/** re-use pending view **/
		if(pendingHolder != null && pendingHolder.position == position){
			View pending = pendingHolder.getView();
			container.addView(pending, 0);
			pendingHolder = null;
			return pending;
		}

		if(loopEnabled){
			int resultPos = position;
			View v = null;
			// With two or more pages the view is bound to the real page, e.g. with 3 pages raw
			// position 151 binds page 1.
			if(getCount() >= 2){
				if(recycledViews.size() > 0){
					v = recycledViews.poll();
					// destroyItem reset the params and translations of a recycled view, so a new
					// layout pass is requested.
					v.requestLayout();
				}
				if(v == null) {
					v = createWebView(container);
				}
				container.addView(v, 0);
				bindWebView(v, resultPos%getPageCount());
				this.activeHolders.add(new WebPageHolder(v, resultPos % getPageCount()));
				return v;
			}

			// With fewer than two pages getCount equals the page count, so the position is already
			// real; this path always creates a new view.
			v = createWebView(container);
			container.addView(v, 0);
			bindWebView(v, position);
			this.activeHolders.add(new WebPageHolder(v, position));
			return v;
		}

		View v = null;

		if(recycledViews.size() > 0){
			v = recycledViews.poll();
		}

		if(v == null)
		{
			v = createWebView(container);
		}

		container.addView(v, 0);

		this.bindWebView(v, position);
		v.postInvalidate();
		this.activeHolders.add(new WebPageHolder(v, position));

		return v;
	}
	
	/**
	 * Full-size, centered, non-decor params that destroyItem puts on each view before queuing it,
	 * undoing changes made while it was shown.
	 */
	protected ViewPager.LayoutParams createLayoutParams() {
		ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
		lp.isDecor = false;
		lp.gravity = Gravity.CENTER;
		return lp;
	}
	@Override
	public int getCurrentPage() {
		// Maps the raw pager index to a real page, e.g. raw 152 with 3 pages gives 2; the pager
		// must have been set by showPageIn.
		return this.pager.getCurrentItem() % getPageCount();
	}

	@Override
	public boolean isPageReady(int position) {
		return false;
	}

	@Override
	public boolean hasPageContent(int position) {
		return false;
	}

	@Override
	public boolean isPageLocked(int position) {
		return false;
	}

	@Override
	public void setPageVisible(int position, boolean visible) {}

	@Override
	public void onPageScrollStateChanged(int state) {}
    /**
     * Hook that destroyItem calls only for placeholder pages, with the real page index;
     * destroyItem does not remove or recycle those views itself.
     */
    public void onItemDestroyed(ViewGroup pager, int position, Object item){}
	@Override
	public void destroyItem(ViewGroup container, int position, Object item) {
		View view = (View) item;
		if(isPlaceholder(view, position%getPageCount())){
			onItemDestroyed(container, position % getPageCount(), item);
		}
		else{
			container.removeView(view);
			// The kept view is detached but stays in activeHolders and out of the queue, so
			// instantiateItem can return it as it is.
			if(pendingHolder != null && pendingHolder.getView() == item){//keep view, re-use on next instantiateItem
				return;
			}

			// Removal matches on view identity alone, because WebPageHolder compares and hashes
			// only its view; the position does not matter.
			this.activeHolders.remove(new WebPageHolder(view, position));

			WebView wv = findWebView(view);
			if(wv != null)
			{
				// Stops and blanks the page so a recycled view does not keep loading or showing
				// old content before it is rebound.
				wv.stopLoading();
				wv.loadUrl("about:blank");
			}

			// Resets the drawing cache, layout params, translations and alpha so the next
			// instantiateItem gets a neutral view; translationZ exists only from API 21.
			view.destroyDrawingCache();
			view.setLayoutParams(createLayoutParams());
			view.setTranslationX(0f);
			view.setTranslationY(0f);
			if(Build.VERSION.SDK_INT >= 21){
				view.setTranslationZ(0f);
			}
			view.setAlpha(1f);
			recycledViews.offer(view);
		}
	}

	@Override
	public final int getCount() {
		if(loopEnabled){
			// Only more than one page is multiplied, e.g. 4 pages give 400 raw positions; 0 or 1
			// pages stay as they are.
			return getPageCount() > 1 ? getPageCount()*100 : getPageCount();
		}
		return getPageCount();
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}

	/**
	 * Offset from the previous onPageScrolled call, used to work out the scroll direction; a
	 * previous offset of 0 gives no direction.
	 */
	private float lastOffset = 0f;
	private boolean edgeArmed = true;
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (loopEnabled) {
			boolean scrollRight = lastOffset != 0f && lastOffset < positionOffset;
			boolean scrollLeft = lastOffset != 0f && lastOffset > positionOffset;

			// Leaving the start of lap 50 backwards reports onLoopBack once; edgeArmed blocks
			// repeats until the scroll moves clearly past the edge.
			if (position == getPageCount()*50 - 1 && positionOffset < 0.8f && positionOffset > 0.5f && scrollLeft) {
				// The band is the last page of lap 49, e.g. position 149 with 3 pages, while the
				// offset is between 0.5 and 0.8 and falling.
				if(edgeArmed)
					onLoopBack(false);
				edgeArmed = false;
			} else if (position == getPageCount()*50 + getPageCount() - 1 && positionOffset > 0.2f && positionOffset < 0.5f && scrollRight) {
				// The band is the last page of lap 50, e.g. position 152 with 3 pages, while the
				// offset is between 0.2 and 0.5 and rising.
				if(edgeArmed)
					onLoopForward(false);
				edgeArmed = false;
			}
			lastOffset = positionOffset;
			// The trigger is armed again once the offset passes 0.8 going right or drops below 0.2
			// going left, clearly outside both bands.
			if((positionOffset > 0.8f && scrollRight) || (positionOffset < 0.2f && scrollLeft)){
				edgeArmed = true;
			}
		}
	}
	public View getLatestView(){
		return latestHolder.view;
	}
	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);

        // Stores the raw position, not the real page, so a pendingHolder taken from it matches
        // instantiateItem's raw position.
        latestHolder = new WebPageHolder((View) object, position);
        latestHolder.getView().postInvalidateDelayed(80);
        container.postInvalidateDelayed(100);
		if(position == this.startPosition)
			this.startReached = true;
	}

	@Override
	public void detachPager(ViewPager pager) {
		// With keepLatest on, the current view is kept for reattachment instead of being recycled;
		// the pager argument is not used.
		if (keepLatest)
			pendingHolder = latestHolder;
	}

	@Override
	public final void showPageIn(ViewPager pager, int startPosition) {
		// The start fields are set before setAdapter, so any setPrimaryItem calls that the new
		// adapter triggers compare against the new start.
		this.pager = pager;
		this.startPosition = startPosition;
		this.startReached = false;
		//detach a previous adapter listening to page changes
		if(pager.getAdapter() instanceof ViewPager.OnPageChangeListener){
			ViewPager current = this.pager;
			current.removeOnPageChangeListener((ViewPager.OnPageChangeListener) current.getAdapter());
		}
		this.pager.setAdapter(this);
		this.pager.addOnPageChangeListener(this);
		if(getCount() > 1){
			// Loop mode shifts the start into lap 50, e.g. page 2 of 5 becomes raw 252, leaving 50
			// laps each way.
			this.pager.setCurrentItem(loopEnabled ? startPosition + getPageCount()*50 : startPosition);
		}
	}

	/**
	 * Pairs a page view with a position; equality and hash use only the view identity, so two
	 * holders for one view are one entry in activeHolders.
	 */
	public class WebPageHolder {
		View view;
		int position;

		protected WebPageHolder(View view, int position) {
			super();
			this.view = view;
			this.position = position;
		}
		public View getView(){
			return view;
		}
		@Override
		public boolean equals(Object o) {
			// A holder with a null view equals no holder; a bare View is also compared by
			// identity.
			if((o instanceof WebPageHolder) && this.view != null)
				return this.view == ((WebPageHolder)o).view;
			if(o instanceof View)
				return this.view == o;
			return false;
		}
		@Override
		public int hashCode() {
			return view.hashCode();
		}
	}

	@Override
	public void onPageSelected(int position){
		if(loopEnabled){
			// Raw 0 jumps silently to the first page of lap 50, and the last raw position to the
			// last page of lap 49, e.g. with 3 pages 0 goes to 150 and 299 to 149.
			if(position == 0){
				pager.setCurrentItem(getPageCount()*50, false);
			}
			else if(position == getCount()-1){
				pager.setCurrentItem(getPageCount()*50-1, false);
			}
			else if(position == getPageCount()*50 - 1){
				// Selecting the last page of lap 49 or the first page of lap 51 reports the
				// crossing with virtual true, e.g. 149 or 153 with 3 pages.
				onLoopBack(true);
			}
			else if(position == getPageCount()*50 + getPageCount()){
				onLoopForward(true);
			}
		}
		else{
			return;
		}
	}

	/**
	 * onPageScrolled calls these with virtual false while dragging over the lap edge; the base
	 * only logs.
	 */
	public void onLoopBack(boolean virtual){
		Log.i(logTag, "onLoopBack( "+virtual+" )");
	}
	public void onLoopForward(boolean virtual){
		Log.i(logTag, "onLoopForward( "+virtual+" )");
	}

	/**
	 * Destroys only the WebViews still in the recycle queue; attached and kept views are left
	 * alone, and any error is printed and swallowed.
	 */
	public void release(){
		try{
			for(View v : this.recycledViews){
				WebView wv = WebViewPagerAdapter.findWebView(v);
				if(wv != null) {
					wv.stopLoading();
					wv.onPause();
					wv.destroy();
				}
			}
		}
		catch (Throwable t){
			t.printStackTrace();
		}
	}

	public void rebindAll(){
		// Rebinds each tracked view to its stored page index; recycled views are skipped because
		// destroyItem removed them from the set.
		for(WebPageHolder holder : this.activeHolders){
			this.bindWebView(holder.view, holder.position);
		}
	}

	public HtmlReaderController getConfig(){
		return this.settings;
	}
}
