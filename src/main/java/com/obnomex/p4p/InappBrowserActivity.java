/*
 * Shows a URL, or HTML text when no URL is given, in a WebView with a progress bar and title.
 * start packs the URL, optional title and zoom flag into the intent, and onCreate reads them back.
 * HistoryWebClient shows progress, takes the title from the page when none was passed, reports
 * load errors in a dialog and records navigated URLs. UrlOverrideClient, attached to other
 * WebViews through attachUrlClient, opens their http links in this activity. onStart and onStop
 * report to GlobalAppMonitor so the activity counts as an active component.
 */
package com.obnomex.p4p;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.util.ActivityChecker;

import java.util.HashMap;
import java.util.Stack;

import pay.res.AnalyticsEvents;
import pay.res.AnimIds;
import pay.res.BuildConfig;
import pay.res.ViewIds;

@SuppressLint("SetJavaScriptEnabled")
public class InappBrowserActivity extends Activity{

	private String initialUrl = null;
	private String initialTitle = null;
	
	private HistoryWebClient webClient = new HistoryWebClient();
	private WebView webView;
	private ProgressBar progressBar;
	private TextView titleView;

	/**
	 * The class that start launches and checkDeclared looks up.
	 */
	private static Class<?> activityClass = InappBrowserActivity.class;

	public static UrlOverrideClient attachUrlClient(WebView webView, String title,  boolean zoomAllowed){
		UrlOverrideClient webClient = new UrlOverrideClient(title, zoomAllowed);
		webView.setWebViewClient(webClient);

		return webClient;
	}

	public static void checkDeclared(Context context){

		// Fails early with IllegalStateException when the manifest lacks the activity, so start
		// does not fail later.
		if(!ActivityChecker.isDeclared(context, InappBrowserActivity.activityClass))
			throw new IllegalStateException("\n\nInappBrowserActivity NOT declared in Manifest, copy from P4PLib Manifest..\n\n");
	}

	public static void start(Context context, String url, String title, boolean zoomAllowed){

		// A caller that is not an activity has no task to start into, so the intent needs
		// FLAG_ACTIVITY_NEW_TASK.
		Intent i = new Intent(context.getApplicationContext(), InappBrowserActivity.activityClass);
		i.putExtra("EXTRA_URL", url);
		if(title != null)
			i.putExtra("EXTRA_TITLE", title);
		i.putExtra("EXTRA_ZOOM_ALLOWED", zoomAllowed);
		if(!(context instanceof Activity))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

		// The slide-in animation applies only when an activity starts the browser.
		if(context instanceof Activity)
			((Activity) context).overridePendingTransition(AnimIds.slideIn, 0);
	}
	
	/**
	 * Takes a View so layouts can use it as a click handler; onBackPressed calls it with null.
	 */
	public void closeActivity(View v){
		webView.stopLoading();
		finish();
		overridePendingTransition(0, AnimIds.slideOut);
	}
	
	/**
	 * Runs on the UI thread after each new history entry and tells onBackStateChanged whether any
	 * history exists.
	 */
	class BackStateUpdater implements Runnable {
		@Override
		public void run() {
			onBackStateChanged(webClient != null && webClient.hasHistory());
		}
	}
	
	/**
	 * called when a page is added to the history.
	 */
	protected void onBackStateChanged(boolean hasHistory){
		
	}
	
    @Override
    public void onBackPressed() {
    		// Back always closes the activity; it does not go back through the WebView history.
    		closeActivity(null);
    }
		
	class HistoryWebClient extends BaseWebViewClient{
		
		/**
		 * URLs seen by shouldOverrideUrlLoading, newest on top; nothing here pops it, so
		 * hasHistory stays true after the first navigation.
		 */
		private Stack<String> history = new Stack<>();
		private HashMap<String, String> titles = new HashMap<>();
		
		public synchronized boolean hasHistory(){
			return !history.isEmpty();
		}		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			progressBar.setVisibility(View.INVISIBLE);
			// A passed title stays fixed; otherwise each finished page replaces the title with its
			// own.
			if(initialTitle == null){
				titleView.setText(view.getTitle());
				titles.put(url, view.getTitle());
			}
				
		}


		
		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			AlertDialog.Builder builder = new AlertDialog.Builder(InappBrowserActivity.this);
			// A null description falls back to a generic error string, so the message is never
			// formatted from null.
			if(description == null)
				description = getString(AnalyticsEvents.unknownErrorString);
			builder.setMessage(getString(AnalyticsEvents.errorMessageFormat,description))
			.setCancelable(false)
			.setNeutralButton(getString(AnalyticsEvents.okButtonString), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {}
			});
			builder.create().show();
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			synchronized (history) {
				// Only a repeat of the top entry is skipped, e.g. A then A gives one entry, but A,
				// B, A gives three.
				if(!history.empty() && history.peek().equals(url))//reloading the same url does not add to history
					return super.shouldOverrideUrlLoading(view, url);
				history.push(url);
			}
				
			runOnUiThread(new BackStateUpdater());
			return super.shouldOverrideUrlLoading(view, url);
		}
		
	}


	/**
	 * The url field actually holds the title given to attachUrlClient, and it becomes the title of
	 * the browser opened for each link.
	 */
	public static class UrlOverrideClient extends BaseWebViewClient{

		protected String url;
		protected boolean zoomAllowed;
		protected UrlInterceptor interceptor;

		public UrlOverrideClient(String url, boolean zoomAllowed){
			this.url = url;
			this.zoomAllowed = zoomAllowed;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The interceptor goes first, then the base client; http and https links then open in
			// this activity, and any other URL returns false and loads in place.
			if(interceptor != null && interceptor.intercept(view, url))
				return true;

			if(super.shouldOverrideUrlLoading(view, url))
				return true;

			if(url.startsWith("http")){
				// Prefers the app's current activity so start can animate and avoid a new task;
				// otherwise it falls back to the WebView's context.
				Context c = App.getInstance().getActivity();
				if(c == null)
					c = view.getContext();
				InappBrowserActivity.start(c, url, this.url, zoomAllowed);
				return true;
			}
			return false;
		}

	}

	public interface UrlInterceptor{
		boolean intercept(WebView view, String url);

	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		setContentView(BuildConfig.layoutInappBrowser);
				
		webView = (WebView) findViewById(ViewIds.webViewId);
		webView.setWebViewClient(webClient);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		int sdkVersion = Build.VERSION.SDK_INT;
		// Zoom is allowed when the extra is missing; from API 11 the on-screen buttons are hidden
		// while gesture zoom keeps working.
		webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("EXTRA_ZOOM_ALLOWED", true));

		if(sdkVersion >= 11){
			webView.getSettings().setDisplayZoomControls(false);
		}
		
		progressBar = (ProgressBar) findViewById(ViewIds.progressBarId);
		titleView = (TextView) findViewById(ViewIds.titleViewId);
		if(getIntent().hasExtra("EXTRA_TITLE"))
			initialTitle = getIntent().getStringExtra("EXTRA_TITLE");
		// With no title extra this sets null, leaving the title empty until onPageFinished fills
		// it.
		titleView.setText(initialTitle);
		initialUrl = getIntent().getStringExtra("EXTRA_URL");
		if(initialUrl != null){
			webView.loadUrl(initialUrl);
		}
		else{
			// Without a URL the HTML comes from EXTRA_DATA, an extra that start does not set.
			String data = getIntent().getStringExtra("EXTRA_DATA");
			webView.loadData(data, "text/html; charset=UTF-8", null);
		}
		
	}
    
    @Override
	protected void onResume() {
		super.onResume();
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop so that GlobalAppMonitor counts this activity only while it is
        // started.
        GlobalAppMonitor.notifyComponentStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalAppMonitor.notifyComponentStop(this);
    }
    
}
