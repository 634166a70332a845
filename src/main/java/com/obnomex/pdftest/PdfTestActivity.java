/*
 * Test activity base class with an indeterminate loading dialog, the reader's options menu, and a
 * message dialog. Tapping OK on that dialog either opens a link or shows a report. Touches outside
 * the loading dialog are ignored; cancelling it any other way finishes the activity with no
 * animation. showProgress and dismissProgress implement LoadingIndicator and do nothing before the
 * dialog exists. openPdfWithOptions builds on the inherited preparePdfIssue and adds the two zoom
 * flags before starting the reader.
 */
package com.obnomex.pdftest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.catalog.ForceUpdateCheck;
import com.obnomex.p4p.catalog.Issue;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReader;
import com.obnomex.util.gui.LoadingIndicator;

import java.util.ArrayList;

public class PdfTestActivity extends P4PActivity implements LoadingIndicator {
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is created here, so the null checks below make progress calls made before
        // onCreate do nothing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getText(R.string.loading_));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeActivity();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.pdf_reader, menu);
        return true;
    }

    @Override
    public void showProgress() {
        if (progressDialog == null) return;
        progressDialog.show();
    }

    @Override
    public void dismissProgress() {
        if (progressDialog == null) return;
        // Dismisses only a dialog that is showing, so repeated calls are harmless.
        if (progressDialog.isShowing()) progressDialog.dismiss();
    }


    protected void closeActivity() {
        finish();
        // Passing 0 for both animations makes the activity close with no transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void showMessageDialog(final String title, final String value, final String url) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (title != null) builder.setTitle(title);
        builder.setMessage(value);
        builder.setPositiveButton(R.string.ok_cancel_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // A non-empty url opens in a new task through ACTION_VIEW and this activity
                // closes. A null or empty url hides the progress dialog and shows the
                // ForceUpdateCheck report instead.
                if (url != null && url.length() > 0) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    closeActivity();

                } else {
                    if (url == null || url.length() == 0) {
                        dismissProgress();
                        showTestResults();
                    }
                }
            }
        });
        // The back key can't dismiss this dialog, so it closes only through OK, which always runs
        // the link or report step.
        builder.setCancelable(false);
        builder.create().show();
    }

    private void showTestResults() {
        // The report is built from the current app state data, one entry per line joined with
        // newlines. This dialog has no buttons of its own.
        ArrayList<String> lines = ForceUpdateCheck.buildTestReport(App.getInstance().getAppState().getData());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ForceUpdateCheck test results");
        builder.setMessage(TextUtils.join("\n", lines));
        builder.create().show();
    }

    /**
     * Public, with a single View parameter, which is the signature a layout's onClick attribute
     * needs.
     */
    public void finishFromLayout(View view) {
        closeActivity();
    }

    /**
     * Returns whatever builder.start() reports.
     */
    protected boolean openPdfWithOptions(Issue issue, int pos, boolean trialMgt, boolean portraitZoom50, boolean landscapeZoom50) {
        PdfReader.IntentBuilder builder = preparePdfIssue(issue, pos, trialMgt);
        builder.setPortrait50Zoom(portraitZoom50);
        builder.setLandscape50Zoom(landscapeZoom50);
        return builder.start();
    }


}
