/*
 * Shows the audio screen. onCreateView inflates the binding, puts an item adapter on one list and
 * a horizontal podcast adapter on the other, and then subscribes to four LiveData streams of a
 * fragment-scoped AudioViewModel. Item lists go to the item adapter, the reload flag drives
 * setLoading, the current feed sets the date line, and the feed list fills the podcast adapter and
 * also shows or hides the podcast title, list and divider. Every subscription uses the view
 * lifecycle owner, so updates arrive only while the view is at least started and are dropped when
 * it is destroyed. All view access goes through binding, which onCreateView has to set first.
 */
package com.obnomex.baseapp.podcast.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentViewModelLazyKt;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.BaseFragment;
import com.obnomex.baseapp.databinding.FragmentAudioBinding;
import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.viewmodel.audio.AudioViewModel;

import de.rponline.smartphone.R;

import java.util.HashMap;
import java.util.List;

import kotlin.Lazy;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

public final class AudioFragment extends BaseFragment {

	/**
	 * Created on the first getValue. The store producer chain returns this fragment's own
	 * ViewModelStore, so the AudioViewModel is scoped to this fragment, and the null factory
	 * producer leaves the choice of factory to the library default.
	 */
	private final Lazy viewModel = FragmentViewModelLazyKt.createViewModelLazy(this, Reflection.getOrCreateKotlinClass(AudioViewModel.class),
			new AudioFragment$ViewModelStoreProvider(new AudioFragment$FragmentProvider(this)), null);
	/**
	 * Set in onCreateView; each read before that throws UninitializedPropertyAccessException.
	 */
	private FragmentAudioBinding binding;
	private HashMap viewCache;

	/**
	 * Static accessor that lets the anonymous observers in onCreateView reach the private view
	 * model.
	 */
	public static final AudioViewModel viewModelOf(AudioFragment fragment) {
		return fragment.getViewModel();
	}

	/**
	 * Runs the same check as the inline reads: it throws if onCreateView has not run yet and
	 * otherwise returns the current binding.
	 */
	public static final FragmentAudioBinding bindingOf(AudioFragment fragment) {
		FragmentAudioBinding currentBinding = fragment.binding;
		if (currentBinding == null) {
			Intrinsics.throwUninitializedPropertyAccessException("binding");
			throw null;
		}

		return currentBinding;
	}

	private final AudioViewModel getViewModel() {
		return (AudioViewModel) this.viewModel.getValue();
	}

	/**
	 * true shows the progress bar and makes the podcast title and podcast list INVISIBLE, so they
	 * keep their space; false removes the progress bar with GONE and shows the title and list
	 * again. The item list in recyclerView is left alone in both cases.
	 */
	public final void setLoading(boolean loading) {
		FragmentAudioBinding currentBinding;
		ProgressBar progressBar;
		TextView titleView;
		ViewGroup podcastList;
		if (loading) {
			currentBinding = this.binding;
			if (currentBinding == null) {
				Intrinsics.throwUninitializedPropertyAccessException("binding");
				throw null;
			}

			progressBar = currentBinding.audioProgressBar;
			Intrinsics.checkExpressionValueIsNotNull(progressBar, "binding.audioProgressBar");
			progressBar.setVisibility(View.VISIBLE);
			currentBinding = this.binding;
			if (currentBinding == null) {
				Intrinsics.throwUninitializedPropertyAccessException("binding");
				throw null;
			}

			titleView = currentBinding.audioPodcastTitle;
			Intrinsics.checkExpressionValueIsNotNull(titleView, "binding.audioPodcastTitle");
			titleView.setVisibility(View.INVISIBLE);
			currentBinding = this.binding;
			if (currentBinding == null) {
				Intrinsics.throwUninitializedPropertyAccessException("binding");
				throw null;
			}

			podcastList = currentBinding.podcastRecyclerView;
			Intrinsics.checkExpressionValueIsNotNull(podcastList, "binding.podcastRecyclerView");
			podcastList.setVisibility(View.INVISIBLE);
		} else {
			currentBinding = this.binding;
			if (currentBinding == null) {
				Intrinsics.throwUninitializedPropertyAccessException("binding");
				throw null;
			}

			progressBar = currentBinding.audioProgressBar;
			Intrinsics.checkExpressionValueIsNotNull(progressBar, "binding.audioProgressBar");
			progressBar.setVisibility(View.GONE);
			currentBinding = this.binding;
			if (currentBinding == null) {
				Intrinsics.throwUninitializedPropertyAccessException("binding");
				throw null;
			}

			titleView = currentBinding.audioPodcastTitle;
			Intrinsics.checkExpressionValueIsNotNull(titleView, "binding.audioPodcastTitle");
			titleView.setVisibility(View.VISIBLE);
			currentBinding = this.binding;
			if (currentBinding == null) {
				Intrinsics.throwUninitializedPropertyAccessException("binding");
				throw null;
			}

			podcastList = currentBinding.podcastRecyclerView;
			Intrinsics.checkExpressionValueIsNotNull(podcastList, "binding.podcastRecyclerView");
			podcastList.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Intrinsics.checkParameterIsNotNull(inflater, "inflater");
		// attachToRoot is false because the fragment machinery adds the returned root to the
		// container.
		FragmentAudioBinding inflated = FragmentAudioBinding.inflate(inflater, container, false);
		Intrinsics.checkExpressionValueIsNotNull(inflated, "FragmentAudioBinding.inf…flater, container, false)");
		this.binding = inflated;
		// One adapter instance is shared with the items observer below, which replaces its
		// contents with each whole list.
		AudioItemAdapter itemAdapter = new AudioItemAdapter();
		FragmentAudioBinding currentBinding = this.binding;
		if (currentBinding == null) {
			Intrinsics.throwUninitializedPropertyAccessException("binding");
			throw null;
		}

		RecyclerView recyclerView = currentBinding.recyclerView;
		Intrinsics.checkExpressionValueIsNotNull(recyclerView, "binding.recyclerView");
		recyclerView.setAdapter(itemAdapter);
		// Observers tied to the view lifecycle are removed with the old view, so a recreated view
		// does not collect duplicate subscriptions.
		this.getViewModel().getAudioItems().observe(this.getViewLifecycleOwner(), new AudioFragment$AudioItemsObserver(itemAdapter));
		this.getViewModel().getReloadInProgress().observe(this.getViewLifecycleOwner(), new Observer<Boolean>() {
			@Override
			public final void onChanged(Boolean reloadInProgress) {
				AudioFragment fragment = AudioFragment.this;
				// A null flag throws here, before it could be unboxed for setLoading.
				Intrinsics.checkExpressionValueIsNotNull(reloadInProgress, "reloadInProgress");
				fragment.setLoading(reloadInProgress);
			}
		});
		this.getViewModel().getCurrentFeed().observe(this.getViewLifecycleOwner(), new Observer<AudioFeed>() {
			@Override
			public final void onChanged(AudioFeed feed) {
				TextView dateView = AudioFragment.bindingOf(AudioFragment.this).audioDate;
				Intrinsics.checkExpressionValueIsNotNull(dateView, "binding.audioDate");
				AudioFragment fragment = AudioFragment.this;
				// The view model turns the feed into a string that fills the placeholder of the
				// audioDateFormat resource; the feed is passed on without a null check.
				dateView.setText(fragment.getString(R.string.audioDateFormat, AudioFragment.viewModelOf(fragment).formatDate(feed)));
			}
		});
		PodcastAdapter podcastAdapter = new PodcastAdapter();
		// Orientation 0 is LinearLayoutManager.HORIZONTAL, so the feeds scroll sideways; false
		// keeps the normal item order.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this.getContext(), 0, false);
		currentBinding = this.binding;
		if (currentBinding == null) {
			Intrinsics.throwUninitializedPropertyAccessException("binding");
			throw null;
		}

		RecyclerView podcastRecyclerView = currentBinding.podcastRecyclerView;
		Intrinsics.checkExpressionValueIsNotNull(podcastRecyclerView, "binding.podcastRecyclerView");
		podcastRecyclerView.setLayoutManager(layoutManager);
		currentBinding = this.binding;
		if (currentBinding == null) {
			Intrinsics.throwUninitializedPropertyAccessException("binding");
			throw null;
		}

		podcastRecyclerView = currentBinding.podcastRecyclerView;
		Intrinsics.checkExpressionValueIsNotNull(podcastRecyclerView, "binding.podcastRecyclerView");
		podcastRecyclerView.setAdapter(podcastAdapter);
		// Raw Observer whose onChanged casts each value to a list of AudioFeed. An empty list
		// hides the whole podcast section, any other list shows it, and the adapter receives the
		// list in both cases.
		this.getViewModel().getAudioFeeds().observe(this.getViewLifecycleOwner(), new Observer() {
			@Override
			public void onChanged(Object value) {
				showFeeds((List) value);
			}

			public final void showFeeds(List<AudioFeed> audioItems) {
				TextView titleView;
				int visibility;
				// With zero feeds the title, list and divider all become INVISIBLE and keep their
				// layout space; each branch assigns visibility once and reuses it for all three
				// views.
				if (audioItems.size() == 0) {
					titleView = AudioFragment.bindingOf(AudioFragment.this).audioPodcastTitle;
					Intrinsics.checkExpressionValueIsNotNull(titleView, "binding.audioPodcastTitle");
					titleView.setVisibility(visibility = View.INVISIBLE);
					ViewGroup podcastList = AudioFragment.bindingOf(AudioFragment.this).podcastRecyclerView;
					Intrinsics.checkExpressionValueIsNotNull(podcastList, "binding.podcastRecyclerView");
					podcastList.setVisibility(visibility);
					View divider = AudioFragment.bindingOf(AudioFragment.this).audioDivider;
					Intrinsics.checkExpressionValueIsNotNull(divider, "binding.audioDivider");
					divider.setVisibility(visibility);
				} else {
					titleView = AudioFragment.bindingOf(AudioFragment.this).audioPodcastTitle;
					Intrinsics.checkExpressionValueIsNotNull(titleView, "binding.audioPodcastTitle");
					titleView.setVisibility(visibility = View.VISIBLE);
					ViewGroup podcastList = AudioFragment.bindingOf(AudioFragment.this).podcastRecyclerView;
					Intrinsics.checkExpressionValueIsNotNull(podcastList, "binding.podcastRecyclerView");
					podcastList.setVisibility(visibility);
					View divider = AudioFragment.bindingOf(AudioFragment.this).audioDivider;
					Intrinsics.checkExpressionValueIsNotNull(divider, "binding.audioDivider");
					divider.setVisibility(visibility);
				}

				// The adapter also gets an empty list, so feeds from an earlier emission are
				// replaced rather than left showing.
				PodcastAdapter feedsAdapter = podcastAdapter;
				Intrinsics.checkExpressionValueIsNotNull(audioItems, "audioItems");
				feedsAdapter.setItems(audioItems);
			}
		});
		currentBinding = this.binding;
		if (currentBinding == null) {
			Intrinsics.throwUninitializedPropertyAccessException("binding");
			throw null;
		}

		// The root of the binding is the view this fragment displays.
		return currentBinding.getRoot();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.clearViewCache();
	}

	@Override
	public int getHeaderIconRes() {
		return R.drawable.icon_header_audio;
	}

	@Override
	public String getHeaderTitle() {
		String title = this.getString(R.string.headerAudio);
		Intrinsics.checkExpressionValueIsNotNull(title, "getString(R.string.headerAudio)");
		return title;
	}

	/**
	 * Skips a cache that was never created; an existing map is emptied, not replaced.
	 */
	public void clearViewCache() {
		if (this.viewCache != null) {
			this.viewCache.clear();
		}

	}
}
