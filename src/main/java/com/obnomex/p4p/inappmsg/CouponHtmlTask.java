/*
 * Applies a coupon code from an in-app message's extras and turns the message's HTML template into
 * a local index.html. doInBackground fetches PDF orders for the code and hands them to
 * applyCoupons. It then downloads the template from the message text and fills placeholders from
 * database records whose key is the coupon prefix plus the code. The page is written to the
 * message folder, the type is set to HTML and the message is stored; a true result makes
 * onPostExecute ask the activity to show new in-app messages.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.CompatAsyncTask;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4p.catalog.IssueCatalog;
import com.obnomex.p4p.catalog.ProductGroup;
import com.obnomex.p4p.catalog.PurchaseStore;
import com.obnomex.p4p.catalog.PurchaseStore.Licence;
import com.obnomex.p4p.catalog.PurchaseStore.Purchase2;
import com.obnomex.p4p.catalog.PurchaseStore.Record;
import com.obnomex.util.HttpClient;
import p4p.res.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Vector;

public class CouponHtmlTask extends CompatAsyncTask<InappMessage, Object, Boolean> {

	@Override
	protected Boolean doInBackground(InappMessage... params) {
		InappMessage m = null;
		FileOutputStream fos = null;
		try {
			m = params[0];

			String code = null;
			// Any error reading the extra leaves code null, so the message is then stored
			// unchanged.
			try {
				code = m.getExtra("couponCode", null);
			} catch (Throwable t) {

			}
			// Without a coupon code the message is stored as it came and false is returned, so no
			// refresh follows.
			if (code==null) {
				return deliverMessage(m, true);
			}
			
			PrintAboApi.ApiResult result = PrintAboApi.getPdfOrders(code);
			// A failed API call passes false, so the message is not stored at all.
			if (!result.success) {
				return deliverMessage(m, false);
			}
			else if (result.value==null || ((Vector) result.value).isEmpty()) {
				return deliverMessage(m, true);
			}

			// Coupons are applied before the template download, so they stay applied even if the
			// page cannot be built.
			App.getInstance().applyCoupons((Vector) result.value);

			SimpleDateFormat sdf = new SimpleDateFormat(App.getInstance().getString(R.string.inapp_dateformat));

			String filePdfLinear = App.getInstance().getString(R.string.inapp_file_text_pdf_linear);
			String filePdfPlaces = App.getInstance().getString(R.string.inapp_file_text_pdf_place);
			String fileSingleIssueLinear = App.getInstance().getString(R.string.inapp_file_text_pdf_issue);
			String fileSingleIssues = App.getInstance().getString(R.string.inapp_file_text_pdf_issues);


			// The message text is used as the URL of the template; a bad response stores the
			// message unchanged.
			HttpClient.HttpResponse<String> file = HttpClient.getText(m.getText());

			if (!file.isOk()) {
				return deliverMessage(m, true);
			}

			String singleIssue = null;
			StringBuilder singleIssues = new StringBuilder();
			String pdfLinear = null;
			String abo = null;
			String start = null;
			String end = null;
			StringBuilder pdfPlaces = new StringBuilder();

			IssueCatalog cat = App.getInstance().getAppState().getPrefs();

			Iterator<Record> it = App.getInstance().getDatabase().getAllRecords().iterator();
			while (it.hasNext()) {
				Record r = it.next();

				// Only records keyed by the coupon prefix followed by this exact code contribute
				// to the page.
				if (r.getKey().equals(AppConfig.instance.couponPrefix + code)) {
					if (r instanceof Licence) {
						Licence l = (Licence) r;

						ProductGroup group = cat.findIssueById(l.getAccountId());

						// Only the first matching licence sets the days, start, end and linear
						// text, while every licence appends one entry to pdfPlaces. With two
						// matching licences, pdfLinear describes the first and pdfPlaces holds two
						// formatted entries.
						if (pdfLinear==null) {
							abo = Integer.toString(PurchaseStore.daysBetween(l.getDate(), l.getEndDate()));
							start = l.getDate()==null ? "" : sdf.format(l.getDate());
							end = l.getEndDate()==null ? "" : sdf.format(l.getEndDate());
							pdfLinear = String.format(filePdfLinear, group.getGroupName(), abo, start, end);
						}

						pdfPlaces.append(String.format(filePdfPlaces, group.getGroupName()));
					}
					else if (r instanceof Purchase2) {
						Purchase2 p = (Purchase2) r;

						Issue issue = cat.findIssue(p.getOrderId());

						// As with licences, the first matching purchase fills singleIssue and
						// every purchase appends to singleIssues.
						if (singleIssue==null) {
							singleIssue = String.format(fileSingleIssueLinear, issue.getTitle(), sdf.format(issue.getReleaseDateFull()));
						}

						singleIssues.append(String.format(fileSingleIssues, issue.getTitle(), sdf.format(issue.getReleaseDateFull())));
					}
				}
			}

			// Each of the seven placeholders is replaced, with an empty string when no matching
			// record supplied a value.
			String output = file.getBody();
			if (abo!=null) {
				output = output.replace("{{COUPON_DAYS}}", abo);
			}
			else {
				output = output.replace("{{COUPON_DAYS}}", "");
			}

			if (start==null) {
				output = output.replace("{{COUPON_ABO_START_DATE}}", "");
			}
			else {
				output = output.replace("{{COUPON_ABO_START_DATE}}", start);
			}

			if (end==null) {
				output = output.replace("{{COUPON_ABO_END_DATE}}", "");
			}
			else {
				output = output.replace("{{COUPON_ABO_END_DATE}}", end);
			}

			if (pdfLinear==null) {
				output = output.replace("{{COUPON_PDF_PLACE}}", "");
			}
			else {
				output = output.replace("{{COUPON_PDF_PLACE}}", pdfLinear);
			}

			if (singleIssue==null) {
				output = output.replace("{{COUPON_SINGLE_ISSUE}}", "");
			}
			else {
				output = output.replace("{{COUPON_SINGLE_ISSUE}}", singleIssue);
			}

			output = output.replace("{{COUPON_SINGLE_ISSUES}}", singleIssues.toString()).replace("{{COUPON_PDF_PLACES}}", pdfPlaces.toString());

			File outputDir = m.getFolder();

			if (!outputDir.isDirectory()) {
				outputDir.mkdirs();
			}

			File save = new File(outputDir, "index.html");

			if (!save.exists()) {
				save.createNewFile();
			}

			fos = new FileOutputStream(save);

			PrintWriter writer = new PrintWriter(new OutputStreamWriter(fos, "utf-8"));
			writer.print(output);
			writer.flush();
			writer.close();

			// Marking the message as HTML makes getUrl serve it from the index.html just written.
			m.setType("HTML");
			deliverMessage(m, true);

			// This is the only path returning true, and so the only one that triggers the refresh
			// in onPostExecute.
			return true;
		}
		catch (Throwable t) {

		}
		finally {
			try {
				fos.close();
			} catch (Throwable t) {

			}
		}
		// Any exception stores the message as it came and yields false.
		return deliverMessage(m, true);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			try {
				App.getInstance().getActivity().layoutShowNewInappMessages(null);
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * Stores the message only when it is non-null and success is true. It returns false in every
	 * case, so each early return in doInBackground yields false.
	 */
	protected boolean deliverMessage(InappMessage m, boolean success) {
		if (m!=null && success) {
			InappMessageManager.getInstance().storeMessage(null, m);
		}
		return false;
	}

}
