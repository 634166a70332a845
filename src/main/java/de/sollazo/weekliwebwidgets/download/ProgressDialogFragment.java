/*
 * Progress dialog used by DownloadManager: a bar, a percentage message and a cancel button
 * inflated from the viewer layout, with lifecycle events forwarded to one Listener. Setters do
 * nothing until onCreateView has found the views, and onStart is forwarded only once the view
 * exists, which is when the manager launches downloads. The cancel button and every fragment pause
 * are reported through the listener.
 */
package de.sollazo.weekliwebwidgets.download;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.viewer.Ids;
import app.viewer.ResourceIds;
import app.viewer.StringIds;

public class ProgressDialogFragment extends DialogFragment {
    public interface Listener {
        void onCancelled();
        void onPause();
        void onStart();
    }

    public final String tag = "pbDialog";
    private ProgressBar progressBar;
    private Listener listener;
    private TextView messageView;

    private void cancel(View view) {
        if (this.listener != null) {
            this.listener.onCancelled();
        }
    }

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    public ProgressBar getProgressBar() {
        return this.progressBar;
    }

    public void setMax(int i) {
        if (this.progressBar == null) {
            return;
        }
        this.progressBar.setMax(i);
    }

    /**
     * Forwarded before super.onPause, including the pause that a dismiss causes; the manager tells
     * these apart with its cancelled flag.
     */
    public void onPause() {
        if (this.listener != null) {
            this.listener.onPause();
        }
        super.onPause();
    }

    public void setListener(Listener listener2) {
        this.listener = listener2;
    }

    public void onStart() {
        super.onStart();
        if (this.messageView != null) {
            if (this.listener != null) {
                this.listener.onStart();
            }
        }
    }

    public void setProgress(int i) {
        if (this.progressBar == null) {
            return;
        }
        this.progressBar.setProgress(i);
    }

    /**
     * Formats the value with the percentFormat string resource; ignored before the view exists.
     */
    public void setPercentText(int i) {
        if (this.messageView != null) {
            this.messageView.setText(getString(StringIds.percentFormat, i));
        }
    }

    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(ResourceIds.viewerLayout, viewGroup, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            // Feature 1 is Window.FEATURE_NO_TITLE; touches outside the dialog do not close it.
            dialog.requestWindowFeature(1);
        }
        this.progressBar = (ProgressBar) view.findViewById(Ids.progressBar);
        this.messageView = (TextView) view.findViewById(Ids.messageText);
        ((TextView) view.findViewById(Ids.cancelButton)).setOnClickListener(_view -> ProgressDialogFragment.this.cancel(_view));
        return view;
    }
}
