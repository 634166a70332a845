/*
 * A dialog fragment that lets the user choose between a PDF and an HTML edition, either during
 * first onboarding or from a reader. The mode flags are read from the arguments in onCreateView
 * before initViews runs. The current choice lives in the selected state of the switch and the two
 * containers, and is written to BaseApp only on the plain choice screen. The Next button then
 * closes onboarding, hands a result code to a PdfActivity host, requests PDF mode or dismisses.
 * Each resume reloads both covers, from argument URLs or from the latest events of the current and
 * linked groups.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.AppModeInfo;
import com.obnomex.p4p.model.ZipEvent;
import com.obnomex.util.thumbs.ThumbnailLoader;

import de.rponline.smartphone.R;

public class OnboardingAppModeFragment extends BaseDialogFragment implements View.OnClickListener {

	protected View switchView, pdfContainer, htmlContainer, nextButton;
	protected ImageView pdfCoverImage, htmlCoverImage;
	protected String pdfCoverUrl, htmlCoverUrl;
	protected String pdfCoverTag, htmlCoverTag;
	/**
	 * Both flags must be set before initViews, because updateModeSelection consults them through
	 * isReaderOrHtmlMode.
	 */
	protected boolean htmlMode = false, readerMode;

	private void initViews(View root) {
		nextButton = root.findViewById(R.id.appModeNextButton);
		nextButton.setOnClickListener(this);
		switchView = root.findViewById(R.id.appModeSwitch);
		switchView.setOnClickListener(this);
		htmlContainer = root.findViewById(R.id.appModeHtmlContainer);
		htmlContainer.setOnClickListener(this);
		pdfContainer = root.findViewById(R.id.appModePdfContainer);
		pdfContainer.setOnClickListener(this);
		pdfCoverImage = (ImageView) root.findViewById(R.id.appModePdfCoverImg);
		htmlCoverImage = (ImageView) root.findViewById(R.id.appModeHtmlCoverImg);

		// The initial selection mirrors BaseApp's stored mode: PDF is selected when HTML mode is
		// off.
		updateModeSelection(!BaseApp.get().isHtmlMode());
	}

	/**
	 * A selected switch means PDF, and the two containers are always set to opposite states.
	 */
	private void updateModeSelection(boolean isPdf) {
		switchView.setSelected(isPdf);
		if (isPdf) {
			pdfContainer.setSelected(true);
			htmlContainer.setSelected(false);
		} else {
			pdfContainer.setSelected(false);
			htmlContainer.setSelected(true);
		}
		// Only the plain choice screen persists the choice; in reader or HTML mode the stored mode
		// stays unchanged and Next compares against it.
		if (!isReaderOrHtmlMode()) BaseApp.get().setHtmlMode(!isPdf);
	}

	@Override
	public void onClick(View v) {

		/// NEXT button click
		if (v == nextButton) {

			if (!isReaderOrHtmlMode()) { /// BaseApp mode choice screen
				// Both branches close the onboarding, but only an unfinished onboarding goes on to
				// hello messages or the next step.
				if (BaseApp.get().isOnboardingFinished()) {
					getMainActivity().closeAppModeOnboarding();
				} else {
					getMainActivity().closeAppModeOnboarding();
					AppModeInfo appModeInfo = App.get().getState().getAppConfig().getAppModeInfo();

					// Hello messages need app-mode info with a non-null message list; otherwise
					// onboarding simply continues.
					if (appModeInfo != null && appModeInfo.getHelloMessages() != null) {
						getMainActivity().layoutShowAllHelloMessages(getView());
					} else {
						getMainActivity().continueOnboarding(true);
					}
				}
			} else { /// PDF reader mode/HTML reader mode
				// Picking the mode already stored just dismisses. Picking the other mode while a
				// PdfActivity hosts the dialog sets a result code on it and closes the reader.
				if (readerMode) {
					if (BaseApp.get().isHtmlMode()) {
						if (htmlContainer.isSelected()) {  // html selected
							dismiss();
						} else { // pdf selected
							if (getActivity() instanceof PdfActivity) {  // pdf selected while the PdfActivity is behind us: report it as result
								PdfActivity activity = (PdfActivity) getActivity();
								activity.setResult(9474);
								activity.closeReader();
							} else {
								dismiss();
							}
						}
					} else {
						if (htmlContainer.isSelected() && getActivity() instanceof PdfActivity) {
							PdfActivity activity = (PdfActivity) getActivity();
							activity.setResult(9473);
							activity.closeReader();
						} else {
							dismiss();
						}
					}
				} else {
					// Choosing PDF sets the request flag in BaseApp and finishes the host. The
					// return skips the dismiss below.
					if (pdfContainer.isSelected()) {
						BaseApp.get().setPdfModeRequested(true);
						getActivity().finish();
						return;
					}
					dismiss();
				}
			}

		} else if (v == switchView || v == htmlContainer || v == pdfContainer) { /// Mode Selection switch
			// The switch always toggles, but a container click acts only when it changes the
			// selection, so tapping the selected side does nothing.
			if (v == switchView) updateModeSelection(!switchView.isSelected());     // switch
			else if (v == htmlContainer && switchView.isSelected()) {  // html clicked
				updateModeSelection(false);
			} else if (v == pdfContainer && !switchView.isSelected()) { // pdf clicked
				updateModeSelection(true);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frameless transparent style applies only when isDownloadAllowed returns true;
		// otherwise the default dialog style stays.
		if (isDownloadAllowed()) setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_onboarding_appmode, container, false);
		// getArguments must not be null here, and missing keys default to false.
		readerMode = getArguments().getBoolean("reader_mode_bundle_key", false);
		htmlMode = getArguments().getBoolean("html_mode_bundle_key", false);
		initViews(v);
		return v;
	}

	private void loadCoverImages() {
		// Missing arguments become empty strings. Each tag is used as the Glide signature, so a
		// changed tag produces a new cache entry for the same URL.
		pdfCoverUrl = getArguments().getString("extra_pdf_cover_url", "");
		pdfCoverTag = getArguments().getString("extra_pdf_cover_tag", "");
		htmlCoverUrl = getArguments().getString("extra_html_cover_url", "");
		htmlCoverTag = getArguments().getString("extra_html_cover_tag", "");

		Glide.with(this).load(pdfCoverUrl).signature(new ObjectKey(pdfCoverTag)).diskCacheStrategy(DiskCacheStrategy.a_4).into(pdfCoverImage);
		Glide.with(this).load(htmlCoverUrl).signature(new ObjectKey(htmlCoverTag)).diskCacheStrategy(DiskCacheStrategy.a_4).into(htmlCoverImage);
	}

	private void loadThumbnails() {
		ZipEvent newHtmlEv;
		ZipEvent newPdfEv;

		// The current group's latest event fills its own image, and the latest event of its linked
		// group fills the other.
		if (BaseApp.get().isHtmlMode()) {
			newHtmlEv = BaseApp.get().getCurrentGroup().getLatestEvent();
			// The other edition is found through the linked group of the current latest event.
			// Without that event there is no linked edition, and the later null checks skip the
			// cover loads.
			newPdfEv = newHtmlEv != null ? BaseApp.get().getGroup(newHtmlEv.getLinkedGroupId()).getLatestEvent() : null;
		} else {
			newPdfEv = BaseApp.get().getCurrentGroup().getLatestEvent();
			newHtmlEv = newPdfEv != null ? BaseApp.get().getGroup(newPdfEv.getLinkedGroupId()).getLatestEvent() : null;
		}

		// Each image is loaded independently, so a missing event leaves only that ImageView
		// untouched.
		if (newPdfEv != null) {
			ThumbnailLoader.get().load(this, newPdfEv.getCoverUrl(false), newPdfEv.getCoverTag(), pdfCoverImage);
		}
		if (newHtmlEv != null) {
			ThumbnailLoader.get().load(this, newHtmlEv.getCoverUrl(false), newHtmlEv.getCoverTag(), htmlCoverImage);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Argument URLs serve the reader, HTML and finished-onboarding cases, while group
		// thumbnails serve the first onboarding; this runs on every resume.
		if (isReaderOrHtmlMode() || BaseApp.get().isOnboardingFinished())
			loadCoverImages();
		else
			loadThumbnails();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved, since the flags are read again from the arguments in
		// onCreateView.
		super.onSaveInstanceState(outState);
	}

	/**
	 * True whenever either argument flag was set; this drives both the mode persistence and the
	 * Next behaviour.
	 */
	public boolean isReaderOrHtmlMode() {
		return readerMode || htmlMode;
	}
}
