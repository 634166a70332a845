/*
 * Shows download progress in a dialog: the owner creates it with newInstance, registers a
 * ProgressListener, and pushes max, progress and percentage text into it, while the listener hears
 * of start, pause and taps on the cancel text. The setters act only once onCreateView has found
 * the views, so earlier calls are dropped without effect. A touch outside does not cancel the
 * dialog, and its title bar is removed.
 */
package de.sollazo.weekliwebwidgets.download;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import lib.widgets.res.WidgetIdRes;
import lib.widgets.res.WidgetLayoutRes;
import lib.widgets.res.WidgetStringRes;

public class WISProgressDialogFragment extends DialogFragment {

    private ProgressBar progressBar;
    private TextView progressText;
    private ProgressListener listener;

    public static WISProgressDialogFragment newInstance() {
        WISProgressDialogFragment frag = new WISProgressDialogFragment();
        return frag;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    public void setProgress(int progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * The percent is passed as the format argument of the download_percentage string resource.
     */
    public void setPercentText(int percent) {
        if (progressText != null) {
            progressText.setText(getString(WidgetStringRes.download_percentage, percent));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(WidgetLayoutRes.fragment_progress_dialog, container, false);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        progressBar = (ProgressBar) view.findViewById(WidgetIdRes.pbImgDownload);
        progressText = (TextView) view.findViewById(WidgetIdRes.tvDownloadProgress);
        TextView dismiss = (TextView) view.findViewById(WidgetIdRes.tvDownloadCancel);
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel text does not dismiss the dialog itself; closing it is left to the
                // listener, and with no listener the tap does nothing.
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        return view;
    }

    @Override
    public void onPause() {
        // The listener hears of the pause before the fragment's own pause handling runs.
        if (listener != null) {
            listener.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
        // progressText is null when onCreateView has not built the layout, and in that case the
        // listener is not told of the start.
        if (progressText == null) {
            return;
        }
        if (listener != null) {
            listener.onStart();
        }
    }

    public interface ProgressListener {
        void onStart();

        void onCancel();

        void onPause();
    }
}
