/*
 * Shows in-app messages in a dialog in one of two modes chosen in onCreateView. When the arguments
 * carry a non-empty list of InappMessage objects, initPagedViews shows them one at a time, HTML in
 * the first web view and plain text in a scrolling text view, with previous and next toolbar
 * buttons when there is more than one; each shown message is handed to InappMessageManager.
 * Otherwise initSingleMessageViews loads up to three HTML strings into three web views, and radio
 * buttons switch between them. onCreate reads the layout id, messages, strings and full-screen
 * flag from the arguments, and onStart stretches the dialog window when asked.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.BaseWebViewClient;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.BaseDialogFragment;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import app.res.common.ColorResources;
import app.res.common.DrawableResources;
import app.res.common.IdRes;
import app.res.common.LayoutRes;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends BaseDialogFragment {

	/**
	 * Static, so it applies to every instance; it is read when the web views are set up, choosing
	 * between ExternalLinkWebViewClient and InappBrowserActivity.attachUrlClient.
	 */
	public static boolean useCustomWebClient = false;

	/**
	 * Set from the arguments in onCreate and may be null; a non-empty list selects the paged mode.
	 */
	protected ArrayList<InappMessage> pendingMessages = null;
	protected InappMessage currentMessage = null;
	/**
	 * Position in pendingMessages of the message now shown; moves only after hasMessageAt confirms
	 * the target index.
	 */
	protected int currentIndex;

	protected boolean fullScreen = false;

	protected int layoutResId;

	/**
	 * HTML bodies for the single-message mode; a null string hides and disables its radio button.
	 */
	protected String helloMessage;
	protected String updateMessage;
	protected String eolMessage;

	protected View topLayout;
	protected View closeButton;

	protected RadioButton helloButton;
	protected RadioButton updateButton;
	protected RadioButton eolButton;

	protected WebView helloWebView;
	protected WebView updateWebView;
	protected WebView eolWebView;

	protected TextView messageText;

	protected View toolbarLayout;
	protected TextView toolbarCountText;
	protected ImageButton toolbarLeftButton;
	protected ImageButton toolbarRightButton;

	/**
	 * Gives the superclass the first chance at a URL; anything it leaves is opened by an external
	 * ACTION_VIEW activity and true is returned so the web view does not load it. A null URL, or
	 * any error starting the activity, returns false and the web view loads the URL itself.
	 */
	public class ExternalLinkWebViewClient extends BaseWebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (super.shouldOverrideUrlLoading(view, url))
				return true;

			try {
				if (url != null) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					InAppMessageDialogFragment.this.startActivity(i);

					return true;
				}
			} catch (Throwable t) {
			}

			return false;
		}
	}

	protected View initSingleMessageViews(View view) {

		topLayout = view.findViewById(IdRes.HelloMessageDialog_TopLayout);
		toolbarLayout = view.findViewById(IdRes.InAppMsgToolbarLayout);
		// Single mode shows the top layout and hides the paging toolbar while keeping its space.
		topLayout.setVisibility(View.VISIBLE);
		toolbarLayout.setVisibility(View.INVISIBLE);

		messageText = (TextView) view.findViewById(IdRes.inAppMsgTxt);
		messageText.setVisibility(View.GONE);

		//setup listeners
		closeButton = view.findViewById(IdRes.HelloMessageDialog_CloseButton);
		closeButton.setOnClickListener(closeListener);

		helloButton = (RadioButton) view.findViewById(IdRes.HelloMessageDialog_HelloButton);
		// Listeners are attached before the buttons are checked below, so setChecked fires them
		// and they switch the web view visibility as well.
		helloButton.setOnCheckedChangeListener(helloCheckedListener);

		updateButton = (RadioButton) view.findViewById(IdRes.HelloMessageDialog_UpdateButton);
		updateButton.setOnCheckedChangeListener(updateCheckedListener);

		eolButton = (RadioButton) view.findViewById(IdRes.HelloMessageDialog_EOLButton);
		eolButton.setOnCheckedChangeListener(eolCheckedListener);

		//configure views
		helloWebView = (WebView) view.findViewById(IdRes.HelloMessageDialog_HelloWebView);
		helloWebView.setVisibility(View.INVISIBLE);
		helloWebView.setTag(InAppMessageDialogFragment.this);
		if (useCustomWebClient)
			helloWebView.setWebViewClient(new ExternalLinkWebViewClient());
		else
			InappBrowserActivity.attachUrlClient(helloWebView, null, true);

		updateWebView = (WebView) view.findViewById(IdRes.HelloMessageDialog_UpdateWebView);
		updateWebView.setVisibility(View.INVISIBLE);
		updateWebView.setTag(InAppMessageDialogFragment.this);
		if (useCustomWebClient)
			updateWebView.setWebViewClient(new ExternalLinkWebViewClient());
		else
			InappBrowserActivity.attachUrlClient(updateWebView, null, true);

		eolWebView = (WebView) view.findViewById(IdRes.HelloMessageDialog_EOLWebView);
		eolWebView.setVisibility(View.INVISIBLE);
		eolWebView.setTag(InAppMessageDialogFragment.this);
		if (useCustomWebClient)
			eolWebView.setWebViewClient(new ExternalLinkWebViewClient());
		else
			InappBrowserActivity.attachUrlClient(eolWebView, null, true);

		// setLayerType exists from API level 11, so older devices skip software layering.
		if (Build.VERSION.SDK_INT >= 11) {
			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}


		//initialize radio buttons based on which strings are available
		if (helloMessage == null) {
			helloButton.setEnabled(false);
		} else {
			helloButton.setChecked(true);
			helloWebView.setVisibility(View.VISIBLE);
		}

		if (updateMessage == null) {
			updateButton.setEnabled(false);
		} else {
			if (helloMessage == null) {
				updateButton.setChecked(true);
				updateWebView.setVisibility(View.VISIBLE);
			}
		}

		if (eolMessage == null) {
			eolButton.setEnabled(false);
		} else {
			if (helloMessage == null && updateMessage == null) {
				eolButton.setChecked(true);
				eolWebView.setVisibility(View.VISIBLE);
			}
		}

		// Collects the buttons of the present messages in order hello, update, eol, so index 0 is
		// always the first shown one; at most three are added.
		ArrayList<RadioButton> activeButtons = new ArrayList<RadioButton>(5);

		//load up the strings into the views
		if (helloMessage == null) {
			helloButton.setVisibility(View.GONE);
		} else {
			try {
				// The UTF-8 bytes are base64-encoded and loadData is told so, which hands the HTML
				// to the web view without URL escaping.
				String encoded = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				helloWebView.loadData(encoded, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			activeButtons.add(helloButton);
		}

		if (updateMessage == null) {
			updateButton.setVisibility(View.GONE);
		} else {
			try {
				String encoded = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				updateWebView.loadData(encoded, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			activeButtons.add(updateButton);
		}

		if (eolMessage == null) {
			eolButton.setVisibility(View.GONE);
		} else {
			try {
				String encoded = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
				eolWebView.loadData(encoded, "text/html; charset=utf-8", "base64");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			activeButtons.add(eolButton);
		}

		int numActive = activeButtons.size();

		// The in_app_message_dialog2 layout drops the toolbar and uses transparent web views; a
		// lone button is hidden there too since there is nothing to switch to.
		if (layoutResId == LayoutRes.in_app_message_dialog2) {

			toolbarLayout.setVisibility(View.GONE);

			if (numActive == 1) {
				((RadioButton)activeButtons.get(0)).setVisibility(View.INVISIBLE);
			}

			helloWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.transparent));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.transparent));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.transparent));

		} else {

			helloWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.white));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.white));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.white));

			// button backgrounds depend on how many messages are shown
			switch (numActive) {
				case 1:
					((RadioButton)activeButtons.get(0)).setVisibility(View.INVISIBLE);
					break;
				case 2:
					((RadioButton)activeButtons.get(0)).setBackgroundResource(DrawableResources.hellomessage_button_background_left);
					((RadioButton)activeButtons.get(1)).setBackgroundResource(DrawableResources.hellomessage_button_background_right);
					break;
				case 3:
					((RadioButton)activeButtons.get(0)).setBackgroundResource(DrawableResources.hellomessage_button_background_left);
					((RadioButton)activeButtons.get(1)).setBackgroundResource(DrawableResources.hellomessage_button_background_center);
					((RadioButton)activeButtons.get(2)).setBackgroundResource(DrawableResources.hellomessage_button_background_right);
					break;
			}
		}

		return view;
	}



	/**
	 * Passes the current message to InappMessageManager.storeMessage with a null first argument;
	 * showCurrentMessage calls this after each message is displayed.
	 */
	protected void trackMessageShown(InappMessage message) {

		InappMessageManager.getInstance().storeMessage(null, currentMessage);

	}



	/**
	 * Paged mode: only helloWebView and messageText show content; the other two web views stay
	 * GONE and the top layout is hidden.
	 */
	protected View initPagedViews(View view) {

		topLayout = view.findViewById(IdRes.HelloMessageDialog_TopLayout);
		toolbarLayout = view.findViewById(IdRes.InAppMsgToolbarLayout);

		closeButton = view.findViewById(IdRes.HelloMessageDialog_CloseButton);
		closeButton.setOnClickListener(closeListener);

		//configure views
		helloWebView = (WebView) view.findViewById(IdRes.HelloMessageDialog_HelloWebView);
		helloWebView.setVisibility(View.INVISIBLE);
		helloWebView.setTag(InAppMessageDialogFragment.this);
		if (useCustomWebClient)
			helloWebView.setWebViewClient(new ExternalLinkWebViewClient());
		else
			InappBrowserActivity.attachUrlClient(helloWebView, null, true);

		updateWebView = (WebView) view.findViewById(IdRes.HelloMessageDialog_UpdateWebView);
		updateWebView.setVisibility(View.GONE);
		updateWebView.setTag(InAppMessageDialogFragment.this);
		if (useCustomWebClient)
			updateWebView.setWebViewClient(new ExternalLinkWebViewClient());
		else
			InappBrowserActivity.attachUrlClient(updateWebView, null, true);

		eolWebView = (WebView) view.findViewById(IdRes.HelloMessageDialog_EOLWebView);
		eolWebView.setVisibility(View.GONE);
		eolWebView.setTag(InAppMessageDialogFragment.this);
		if (useCustomWebClient)
			eolWebView.setWebViewClient(new ExternalLinkWebViewClient());
		else
			InappBrowserActivity.attachUrlClient(eolWebView, null, true);

		messageText = (TextView) view.findViewById(IdRes.inAppMsgTxt);
		messageText.setVisibility(View.INVISIBLE);
		messageText.setMovementMethod(new ScrollingMovementMethod());

		if (Build.VERSION.SDK_INT >= 11) {
			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		topLayout.setVisibility(View.GONE);

		// The toolbar buttons and count text are only looked up when there are at least two
		// messages, so showCurrentMessage writes the count only under the same size check.
		if (pendingMessages != null && pendingMessages.size() > 1) {
			toolbarLayout.setVisibility(View.VISIBLE);
			toolbarLeftButton = (ImageButton) view.findViewById(IdRes.InAppMsgToolbarBtnLeft);
			toolbarLeftButton.setOnClickListener(navigationListener);

			toolbarRightButton = (ImageButton) view.findViewById(IdRes.InAppMsgToolbarBtnRight);
			toolbarRightButton.setOnClickListener(navigationListener);

			toolbarCountText = (TextView) view.findViewById(IdRes.InAppMsgToolbarCountTxt);
		} else {
			toolbarLayout.setVisibility(View.INVISIBLE);
		}


		// Always starts at the first message; with a null or empty list nothing is shown.
		currentIndex = 0;
		if (pendingMessages != null && pendingMessages.size() > 0) {
			currentMessage = pendingMessages.get(currentIndex);
			showCurrentMessage();
		}
		if (layoutResId == LayoutRes.in_app_message_dialog2) {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.transparent));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.transparent));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.transparent));

		} else {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.white));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.white));
			eolWebView.setBackgroundColor(getActivity().getResources().getColor(ColorResources.white));
		}

		return view;
	}

	/**
	 * True only for an index inside the list, so navigation stops at either end without wrapping.
	 */
	protected boolean hasMessageAt(int index) {
		if (pendingMessages == null)
			return false;

		if (index < 0 || index >= pendingMessages.size())
			return false;

		return true;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// getArguments must be non-null here; missing keys give 0, null or false.
		layoutResId = getArguments().getInt("dialogLayoutResId");

		pendingMessages = getArguments().getParcelableArrayList("pendingMessages");

		updateMessage = getArguments().getString("updateMessageString");
		helloMessage = getArguments().getString("helloMessageString");
		eolMessage = getArguments().getString("eolMessageString");

		fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View ret = inflater.inflate(layoutResId, container, false);

		// A non-empty message list wins over the three strings; the strings are used only when the
		// list is null or empty.
		if (pendingMessages != null && pendingMessages.size() > 0) {
			return initPagedViews(ret);
		} else
			return initSingleMessageViews(ret);
	}



	@Override
	public void onStart() {
		super.onStart();

		// Without a dialog there is no window to resize, so nothing is done.
		if (getDialog() == null)
			return;

		if (fullScreen) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			getDialog().getWindow().setLayout(width, height);
		}
	}

	/**
	 * The close button goes through this protected method, so a subclass can change what closing
	 * does.
	 */
	protected void dismissDialog() {

		dismiss();

	}


	protected View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			dismissDialog();
		}
	};

	/**
	 * Checking a button shows its own web view and makes the other two INVISIBLE; unchecking does
	 * nothing.
	 */
	protected CompoundButton.OnCheckedChangeListener helloCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
			if (check) {
				helloWebView.setVisibility(View.VISIBLE);
				updateWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	protected CompoundButton.OnCheckedChangeListener updateCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
			if (check) {
				updateWebView.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};

	protected CompoundButton.OnCheckedChangeListener eolCheckedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean check) {
			if (check) {
				updateWebView.setVisibility(View.INVISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				eolWebView.setVisibility(View.VISIBLE);
			}
		}
	};


	/**
	 * Does nothing while no message is current. The count text is updated only when the toolbar
	 * exists; for index 0 of three messages it reads 1 / 3.
	 */
	protected void showCurrentMessage() {

		if (currentMessage == null)
			return;

		if (pendingMessages.size() > 1) {
			toolbarCountText.setText((currentIndex + 1) + " / " + pendingMessages.size());
		}

		// HTML messages load into helloWebView from their URL, or from their text used as the URL
		// when there is no URL; other types show their text in messageText.
		boolean isHtml = currentMessage.getType().equals("HTML");
		try {
			if (isHtml) {
				messageText.setVisibility(View.INVISIBLE);
				helloWebView.setVisibility(View.VISIBLE);

				String url = currentMessage.getUrl();
				if (url == null) {
					url = currentMessage.getText();
				}

				helloWebView.loadUrl(url);
			} else {

				messageText.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);

				messageText.setText(currentMessage.getText());
			}
			// Tracking follows display, so a message whose display threw is not passed on.
			trackMessageShown(currentMessage);
		} catch (Exception e) {
			// errors while showing or tracking the message are ignored
		}
	}

	/**
	 * Left moves back one message and right forward one; at either end the click is ignored and
	 * the current message stays.
	 */
	protected final View.OnClickListener navigationListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (view == toolbarLeftButton) {
				if (hasMessageAt(currentIndex-1)) {
					currentIndex--;
					currentMessage = pendingMessages.get(currentIndex);
					showCurrentMessage();
				}
			} else if (view == toolbarRightButton) {
				if (hasMessageAt(currentIndex+1)) {
					currentIndex++;
					currentMessage = pendingMessages.get(currentIndex);
					showCurrentMessage();
				}
			}

		}
	};





}
