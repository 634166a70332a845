/*
 * Extends the subscription check with a once-per-day skip, a five-hour validity period and login
 * error dialogs. needsCheck returns false when a preferences file holds a true flag under today's
 * server date; otherwise it defers to the parent. showSsoError picks a title, button label and
 * click action from errorCode and shows them through showDialog, always with getAboType as the
 * message. Codes it doesn't recognise get a plain OK dialog instead. logout clears the stored
 * state and notifies the app so screens can update.
 */
package com.obnomex.baseapp.news;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.widget.Button;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.catalog.SubscriptionCheck;

import de.rponline.smartphone.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public abstract class SsoErrorDialog extends SubscriptionCheck {

	/**
	 * Starts empty, and an empty code takes the generic OK-dialog path in showSsoError. It must
	 * not be null, since the code is compared with equals on it.
	 */
	protected String errorCode = "";

	public abstract String getPrefKey();

	public SsoErrorDialog(int appId, boolean debugLogging) {
		super(appId, debugLogging);
	}

	/**
	 * Drops the login and tells the screens (menu, login), which then show the logged-out state.
	 */
	public void logout() {
		// clear runs first, so listeners notified next already see the cleared state.
		clear();
		App.getInstance().notifyDocAccessUpdated();
	}

	private SharedPreferences getCheckPrefs() {
		// The flags live in their own private preferences file, keyed by date strings.
		return App.getInstance().getSharedPreferences("ABO_CHECK_DAYS", android.content.Context.MODE_PRIVATE);
	}

	private String getTodayString() {
		// Uses server time, not device time, formatted as two-digit day, two-digit month and
		// four-digit year joined by hyphens. The flag therefore rolls over at the server's day
		// boundary.
		return new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY).format(App.getInstance().getServerTime());
	}

	// Whether today's date is flagged in the check preferences.
	private boolean wasCheckedToday() {
		// Only a true value stored under today's exact key counts; a missing key reads as false,
		// and keys from other days are never consulted.
		return getCheckPrefs().getBoolean(getTodayString(), false);
	}

	@Override
	public boolean needsCheck() {
		// A day already flagged skips the parent's check entirely.
		if(wasCheckedToday() == true) {
			return false;
		} else {
			return super.needsCheck();
		}
	}

	@Override
	public long getValidityPeriod() {
		// Five hours, which is 18,000,000 milliseconds.
		return TimeUnit.HOURS.toMillis(5);
	}

	private void showDialog(final MainActivity activity, String message2, String okBtn, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder title = new AlertDialog.Builder(activity);
		// A null or empty title is left unset, so the dialog shows no title bar text.
		if(message2 != null && message2.isEmpty()==false) {
			title.setTitle(message2);
		}
		title.setMessage(getAboType());
		title.setPositiveButton(okBtn, listener);
		// The cancel button only dismisses; nothing else happens.
		title.setNegativeButton("ABBRECHEN", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(android.content.DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		final AlertDialog alert = title.create();
		// The buttons exist only once the dialog is shown, so the negative button's typeface is
		// changed in this listener and not before show.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
		    @Override
		    public void onShow(DialogInterface dialog) {
		        Button btnNegative = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
		        btnNegative.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		    }
		});
		alert.show();
	}

	public void showSsoError(final MainActivity activity) {
		// With a null activity nothing is shown.
		if(activity!=null) {
			String message = "";
			String btn = "";
			DialogInterface.OnClickListener listener = null;
			// Codes "1" and "2" share the same dialog and the same link.
			if(errorCode.equals("1") || errorCode.equals("2")) {
				message = "Falsche Zugangsdaten";
				btn = activity.getString(R.string.ssoErrorInfoMessageRemindPasswordUrlBtn);
				listener  = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The URL is read when the button is clicked, not when the dialog is
						// built, so it reflects the parameters at that moment.
						String url = App.getInstance().getAppState().getData().getParameter("ssoErrorCode1Url");
						activity.showWebFragment(url);
					}
				};
			} else if(errorCode.equals("7")) {
				btn = activity.getString(R.string.ssoErrorInfoMessageOpenUrlBtn);
				message = "Bestätigung erforderlich";
				listener  = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String url = App.getInstance().getAppState().getData().getParameter("ssoErrorCode7Url");
						activity.showWebFragment(url);
					}
				};
			} else if(errorCode.equals("101")) {
				btn = activity.getString(R.string.ssoErrorInfoMessageSendMailBtn);
				message = "Zu viele Geräte";
				listener  = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String mail = App.getInstance().getAppState().getData().getParameter("ssoErrorMail");
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
						emailIntent.setType("message/rfc822");
						emailIntent.setData(Uri.parse("mailto:" + mail));
						// Without an app to handle the mail intent, the exception is swallowed and
						// the click has no visible effect.
						try {
							activity.startActivity(emailIntent);
						} catch(android.content.ActivityNotFoundException ex) {

						}
					}

				};
			} else if(errorCode.equals("error_no_abo")){
				btn = activity.getString(R.string.ssoErrorInfoMessageContactBtn);
				message = "Kein aktives Abo";
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The parameter name is used exactly as written; the address is read
							// at click time.
							String mail = App.getInstance().getAppState().getData().getParameter("redaktionFeedbac");
							activity.sendFeedbackEmail(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate, mail);
						} catch (ActivityNotFoundException ex) {

						}
					}
				};
			} else {
				// Covers every other code, including the empty default. It shows getAboType with a
				// single OK button and no action, then returns so showDialog is not also called.
				activity.buildAndShowDialog(null, getAboType(), activity.getResources().getString(R.string.OK), null);
				return;
			}

			// The chosen title, button label and listener meet here; the message body always comes
			// from getAboType.
			showDialog(activity, message, btn, listener);
		}
	}
}
