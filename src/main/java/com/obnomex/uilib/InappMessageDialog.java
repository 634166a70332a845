/*
 * Shows either a paged list of pending in-app messages or up to three static HTML messages (hello,
 * update, end-of-life), chosen in onCreateView from the arguments read in onCreate. The static
 * path loads each message into its own WebView and lets radio buttons switch which one is visible.
 * The pending path reuses helloWebView for HTML messages and plainTextView for the rest, with prev
 * and next moving currentIndex through pendingMessages. showCurrentMessage renders whatever
 * currentMessage holds and then passes it to InappMessageManager. Link handling in every WebView
 * depends on the static useInternalBrowser flag at bind time.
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

import com.obnomex.p4p.BaseDialogFragment;
import com.obnomex.p4p.BaseWebViewClient;
import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import pay.res.ButtonIds;
import pay.ui.res.DrawableIds;
import pay.ui.res.Layouts;
import pay.res.ViewIds;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Dialog fragment showing pending in-app messages (see {@link InappMessageManager})
 * or the static hello, update and end-of-life messages.
 */
public class InappMessageDialog extends BaseDialogFragment {
	
	protected static final String TAG = InappMessageDialog.class.getSimpleName();

	/**
	 * Layout inflated in onCreateView from the dialogLayoutResId argument; compared with
	 * Layouts.LAYOUT_TABLET to pick tablet styling.
	 */
	protected int layoutResId;
	/**
	 * Null or empty selects the static-message path in onCreateView; with more than one entry the
	 * navigation bar is shown.
	 */
	protected ArrayList<InappMessage> pendingMessages = null;
	/**
	 * For each of the three static strings, null disables and hides its radio, and a value is
	 * loaded as UTF-8 HTML into the matching WebView.
	 */
	protected String updateMessage;
	protected String helloMessage;
    protected String eolMessage;
	protected boolean fullScreen = false;
    /**
     * Message shown on the pending path, kept in step with currentIndex and read by
     * showCurrentMessage and reportMessage.
     */
    protected InappMessage currentMessage = null;

	// Views
	protected View webContainer;
    protected View navigationBar;

	protected TextView plainTextView;
	protected View dismissButton;

	protected RadioButton helloRadio;
	protected RadioButton updateRadio;
    protected RadioButton eolRadio;

	protected WebView helloWebView;
	protected WebView updateWebView;
    protected WebView eolWebView;

    protected ImageButton prevButton;
    protected ImageButton nextButton;
    protected TextView pageIndicator;

	/**
	 * Static, so a change affects every dialog bound afterwards: true installs
	 * InterceptingWebViewClient, false hands each WebView to InappBrowserActivity.attachUrlClient.
	 */
	public static boolean useInternalBrowser = false;

    /**
     * Position of currentMessage in pendingMessages; reset to 0 on each bindPendingMessages.
     */
    protected int currentIndex;

	/**
	 * A null list makes every index invalid, so navigation does nothing; with 3 messages only 0 to
	 * 2 pass.
	 */
	protected boolean isValidIndex(int index) {
        if (pendingMessages == null) return false;
        if (index < 0 || index >= pendingMessages.size()) return false;
        return true;
    }

	protected void dismissDialog() {
		dismiss();
	}

	/**
	 * Hands currentMessage to InappMessageManager.storeMessage with a null first argument; the
	 * caller in this class passes currentMessage, so parameter and field are the same object
	 * there.
	 */
	protected void reportMessage(InappMessage message) {
		InappMessageManager.getInstance().storeMessage(null, currentMessage);
	}

	protected View.OnClickListener dismissListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismissDialog();
		}
	};

	/**
	 * Each radio listener acts only on becoming checked, showing its own WebView and hiding the
	 * other two, so the callback of the radio being unchecked needs no handling.
	 */
	protected CompoundButton.OnCheckedChangeListener helloCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				helloWebView.setVisibility(View.VISIBLE);
				updateWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
			}
		}
	};
	protected CompoundButton.OnCheckedChangeListener updateCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
                updateWebView.setVisibility(View.VISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.INVISIBLE);
            }
		}
	};
    protected CompoundButton.OnCheckedChangeListener eolCheckListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                updateWebView.setVisibility(View.INVISIBLE);
                helloWebView.setVisibility(View.INVISIBLE);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }
    };

	/**
	 * Binds the static layout: the first present message in the order hello, update, end-of-life
	 * is checked and shown, so with only update and eol set the update page shows and eol stays
	 * selectable. Radios whose message is null are disabled and hidden.
	 */
	protected View bindStaticMessages(View view) {
		webContainer = view.findViewById(ViewIds.webContainer);
        navigationBar = view.findViewById(ViewIds.navigationBar);

        // Static messages never page, so the navigation bar is hidden but keeps its space.
        webContainer.setVisibility(View.VISIBLE);
        navigationBar.setVisibility(View.INVISIBLE);

		plainTextView = (TextView)view.findViewById(ViewIds.plainTextView);
		plainTextView.setVisibility(View.GONE);
		
		dismissButton = view.findViewById(ViewIds.dismissButton);
		dismissButton.setOnClickListener(dismissListener);
		
		helloRadio = (RadioButton)view.findViewById(ViewIds.helloRadio);
		helloRadio.setOnCheckedChangeListener(helloCheckListener);
		
		updateRadio = (RadioButton)view.findViewById(ViewIds.updateRadio);
		updateRadio.setOnCheckedChangeListener(updateCheckListener);

        eolRadio = (RadioButton)view.findViewById(ViewIds.eolRadio);
        eolRadio.setOnCheckedChangeListener(eolCheckListener);
		
		helloWebView = (WebView)view.findViewById(ViewIds.helloWebView);
		helloWebView.setVisibility(View.INVISIBLE);
		// Stores this dialog as the view's tag, reachable through getTag by code that holds only
		// the WebView.
		helloWebView.setTag(InappMessageDialog.this);
		if (useInternalBrowser) {
			helloWebView.setWebViewClient(new InterceptingWebViewClient());
		} else {
			InappBrowserActivity.attachUrlClient(helloWebView, null, true);	
		}
			
		updateWebView = (WebView)view.findViewById(ViewIds.updateWebView);
		updateWebView.setVisibility(View.INVISIBLE);
		updateWebView.setTag(InappMessageDialog.this);
		if (useInternalBrowser) {
			updateWebView.setWebViewClient(new InterceptingWebViewClient());
		} else {
			InappBrowserActivity.attachUrlClient(updateWebView, null, true);	
		}

        eolWebView = (WebView)view.findViewById(ViewIds.eolWebView);
        if (useInternalBrowser) {
            eolWebView.setWebViewClient(new InterceptingWebViewClient());
        } else {
            InappBrowserActivity.attachUrlClient(eolWebView, null, true);
        }
		eolWebView.setVisibility(View.INVISIBLE);
		eolWebView.setTag(InappMessageDialog.this);

		// setLayerType exists only from API 11, hence the version check before switching all three
		// WebViews to software layers.
		if (Build.VERSION.SDK_INT >= 11) {
			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		
		// The WebViews must be assigned before this point, because setChecked fires the check
		// listeners bound above, which change their visibility.
		if (helloMessage == null) {
			helloRadio.setEnabled(false);
		} else {
			helloRadio.setChecked(true);
			helloWebView.setVisibility(View.VISIBLE);
		}
		if (updateMessage == null) {
			updateRadio.setEnabled(false);
		} else {
			if (helloMessage == null) {
				updateRadio.setChecked(true);
				updateWebView.setVisibility(View.VISIBLE);
			}
		}
        if (eolMessage == null) {
            eolRadio.setEnabled(false);
        } else {
            if (helloMessage == null && updateMessage == null) {
                eolRadio.setChecked(true);
                eolWebView.setVisibility(View.VISIBLE);
            }
        }
		
		// Collects, in hello, update, eol order, the radios that have a message, so the styling
		// below can tell first, middle and last apart.
		ArrayList<RadioButton> shownRadios = new ArrayList<RadioButton>(5);
		if (helloMessage == null) {
			helloRadio.setVisibility(View.GONE);
		} else {
			try {
				String encoding = "base64";
				String mime = "text/html; charset=utf-8";
				// Base64 with an explicit UTF-8 charset lets loadData take HTML containing
				// characters such as # or % and non-ASCII text unchanged; Java always supports
				// UTF-8, so the catch is not expected to run.
				String sampleBase64 = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
				helloWebView.loadData(sampleBase64, mime, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			shownRadios.add(helloRadio);
		}
		if (updateMessage == null) {
			updateRadio.setVisibility(View.GONE);
		} else {
			try {
				String encoding = "base64";
				String mime = "text/html; charset=utf-8";
				String sampleBase64 = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
				updateWebView.loadData(sampleBase64, mime, encoding);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			shownRadios.add(updateRadio);
		}
        if (eolMessage == null) {
            eolRadio.setVisibility(View.GONE);
        } else {
            try {
                String encoding = "base64";
                String mime = "text/html; charset=utf-8";
                String sampleBase64 = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
                eolWebView.loadData(sampleBase64, mime, encoding);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            shownRadios.add(eolRadio);
        }
		
		// NOTE: The tablet layout hides the navigation bar and uses its own background color
		if (layoutResId == Layouts.LAYOUT_TABLET) {
            navigationBar.setVisibility(View.GONE);
			// A lone radio has nothing to switch, so it is made invisible while the row keeps its
			// height.
			if (shownRadios.size() == 1) {
				shownRadios.get(0).setVisibility(View.INVISIBLE);
			}
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.cancelButtonResId));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.cancelButtonResId));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.cancelButtonResId));
		} else {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.closeButtonResId));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.closeButtonResId));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.closeButtonResId));
			// Styles the radios as a segmented row: two get first and last backgrounds, three get
			// first, middle and last; case 1 hides its radio and then falls through into the break
			// of case 0.
			switch (shownRadios.size()) {
			case 1:
				shownRadios.get(0).setVisibility(View.INVISIBLE);
			case 0:
				break;
			case 2:
				shownRadios.get(0).setBackgroundResource(DrawableIds.firstButtonBg);
				shownRadios.get(1).setBackgroundResource(DrawableIds.lastButtonBg);
				break;
			case 3:
				shownRadios.get(0).setBackgroundResource(DrawableIds.firstButtonBg);
				shownRadios.get(1).setBackgroundResource(DrawableIds.middleButtonBg);
				shownRadios.get(2).setBackgroundResource(DrawableIds.lastButtonBg);
				break;
			default:
				break;
			}
		}
		return view;
	}

    /**
     * Moves one step without wrapping: at the first or last message the matching button does
     * nothing, because isValidIndex rejects the new index.
     */
    protected final View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == prevButton) {
				if (!isValidIndex(currentIndex - 1)) return;

                currentIndex = currentIndex - 1;
				currentMessage = pendingMessages.get(currentIndex);

				showCurrentMessage();
            }
            else if (v == nextButton) {
				if (!isValidIndex(currentIndex + 1)) return;

				currentIndex = currentIndex + 1;
				currentMessage = pendingMessages.get(currentIndex);

				showCurrentMessage();
            }
        }
    };

	/**
	 * Binds the pending-message layout: helloWebView shows HTML messages, plainTextView the rest,
	 * and the update and end-of-life WebViews stay gone. File URLs may be loaded, but their
	 * scripts may not read other file URLs or any other origin.
	 */
	protected View bindPendingMessages(View view) {
		webContainer = view.findViewById(ViewIds.webContainer);
        navigationBar = view.findViewById(ViewIds.navigationBar);

        dismissButton = view.findViewById(ViewIds.dismissButton);
		dismissButton.setOnClickListener(dismissListener);

		helloWebView = (WebView)view.findViewById(ViewIds.helloWebView);
		helloWebView.getSettings().setAllowFileAccess(true);
		helloWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		helloWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		helloWebView.setVisibility(View.INVISIBLE);
		helloWebView.setTag(InappMessageDialog.this);
		if (useInternalBrowser) {
			helloWebView.setWebViewClient(new InterceptingWebViewClient());
		} else {
			InappBrowserActivity.attachUrlClient(helloWebView, null, true);	
		}

		updateWebView = (WebView)view.findViewById(ViewIds.updateWebView);
		updateWebView.getSettings().setAllowFileAccess(true);
		updateWebView.getSettings().setAllowFileAccessFromFileURLs(false);
		updateWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		if (useInternalBrowser) {
			updateWebView.setWebViewClient(new InterceptingWebViewClient());
		} else {
			InappBrowserActivity.attachUrlClient(updateWebView, null, true);	
		}
		updateWebView.setVisibility(View.GONE);
		updateWebView.setTag(InappMessageDialog.this);

        eolWebView = (WebView)view.findViewById(ViewIds.eolWebView);
        eolWebView.getSettings().setAllowFileAccess(true);
        eolWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        eolWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        if (useInternalBrowser) {
            eolWebView.setWebViewClient(new InterceptingWebViewClient());
        } else {
            InappBrowserActivity.attachUrlClient(eolWebView, null, true);
        }
        eolWebView.setVisibility(View.GONE);
        eolWebView.setTag(InappMessageDialog.this);

		plainTextView = (TextView)view.findViewById(ViewIds.plainTextView);
        plainTextView.setVisibility(View.INVISIBLE);
        plainTextView.setMovementMethod(new ScrollingMovementMethod());
		
		if (Build.VERSION.SDK_INT >= 11) {
			helloWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			updateWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            eolWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

        webContainer.setVisibility(View.GONE);
        // prevButton, nextButton and pageIndicator are looked up only with more than one message,
        // the same condition under which showCurrentMessage touches pageIndicator.
        if (pendingMessages != null && pendingMessages.size() > 1) {
            navigationBar.setVisibility(View.VISIBLE);
            prevButton = (ImageButton) view.findViewById(ViewIds.prevButton);
            prevButton.setOnClickListener(navigationListener);
            nextButton = (ImageButton) view.findViewById(ViewIds.nextButton);
            nextButton.setOnClickListener(navigationListener);
			pageIndicator = (TextView) view.findViewById(ViewIds.pageIndicator);
        } else {
            navigationBar.setVisibility(View.INVISIBLE);
        }

        // NOTE: Show the first message initially
        currentIndex = 0;
        // onCreateView calls this method only with at least one message, so the first message is
        // normally shown at once.
        if (pendingMessages != null && pendingMessages.size() > 0) {
            currentMessage = pendingMessages.get(currentIndex);
            showCurrentMessage();
        }

		if (layoutResId == Layouts.LAYOUT_TABLET) {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.cancelButtonResId));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.cancelButtonResId));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.cancelButtonResId));
		} else {
			helloWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.closeButtonResId));
			updateWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.closeButtonResId));
            eolWebView.setBackgroundColor(getActivity().getResources().getColor(ButtonIds.closeButtonResId));
		}

        return view;
	}

	/**
	 * Renders currentMessage, updates the indicator and then reports it; index 1 of 3 messages
	 * shows 2 / 3. If showing throws, the method returns before reporting.
	 */
	protected void showCurrentMessage() {
		if (currentMessage == null) return;

		if (pendingMessages.size() > 1) {
			pageIndicator.setText(((currentIndex + 1) + " / " + pendingMessages.size()));
		}

		// HTML messages load by URL, falling back to getText when the URL is null; any other type
		// is shown as plain text with the WebView hidden.
		if (currentMessage.getType().equals("HTML")) {

			plainTextView.setVisibility(View.INVISIBLE);
			helloWebView.setVisibility(View.VISIBLE);

			try {
				// Fall back to the message text when there is no url
				String sampleHtml = currentMessage.getUrl();
				if (sampleHtml == null) {
					sampleHtml = currentMessage.getText();
				}
				helloWebView.loadUrl(sampleHtml);
			} catch (Exception e) {
				return;
			}
		} else {
			try {
				plainTextView.setVisibility(View.VISIBLE);
				helloWebView.setVisibility(View.INVISIBLE);
				plainTextView.setText(currentMessage.getText());
			} catch (Exception e) {
				return;
			}
		}

		// Reporting failures are swallowed so they cannot undo a message already shown.
		try {
			reportMessage(currentMessage);
		} catch (Exception e) {
			// ignored
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All state comes from the fragment arguments, which must not be null.
		layoutResId = getArguments().getInt("dialogLayoutResId");

		pendingMessages = getArguments().getParcelableArrayList("pendingMessages");
		updateMessage = getArguments().getString("updateMessageString");
		helloMessage = getArguments().getString("helloMessageString");
        eolMessage = getArguments().getString("eolMessageString");

		fullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(layoutResId, container, false);
		// Any pending message wins over the static strings.
		if (pendingMessages != null && pendingMessages.size() > 0) {
			return bindPendingMessages(view);			
		} else {
			return bindStaticMessages(view);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// getDialog is null when the fragment is shown without a dialog, leaving no window to
		// resize.
		if (getDialog() == null) return;

		// By onStart the dialog's window exists, so MATCH_PARENT in both directions makes it fill
		// the screen.
		if (fullScreen) {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
    }

    /**
     * Lets the base client decide first, then opens any other non-null URL through a browsable
     * ACTION_VIEW intent and returns true so the WebView does not load it. If starting the
     * activity throws, for example when no app handles the URL, it returns false and the WebView
     * loads the URL itself.
     */
    public class InterceptingWebViewClient extends BaseWebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (super.shouldOverrideUrlLoading(view, url)) return true;
			
			if (url != null) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					startActivity(intent);
					return true;
				} catch (Throwable ex) {
					return false;
				}
			}
			return false;
		}
    }
}
