/*
 * Screen that lists podcast feeds and shows a progress bar while a reload runs. The view model is
 * obtained lazily through ViewModelLazy from this fragment's own ViewModelStore. The adapter is
 * created lazily once and kept for the fragment's life. onCreateView inflates the binding and
 * connects the list to the adapter. onViewCreated then observes the view model's sorted feeds,
 * which it forwards to the adapter's setItems, and the reload flag, which toggles the progress
 * bar. Both observers are tied to the view lifecycle.
 */
package com.obnomex.baseapp.podcast.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.BaseFragment;
import com.obnomex.baseapp.databinding.FragmentAudioBinding;
import com.obnomex.baseapp.podcast.model.AudioFeed;
import com.obnomex.baseapp.podcast.viewmodel.PodcastViewModel;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PodcastFragment extends BaseFragment {

    /**
     * Set in onCreateView and read through requireBinding, which throws if it is used while no
     * view exists.
     */
    private FragmentAudioBinding binding;
    /**
     * Created on the first getAdapter call; the same adapter is reattached when the view is
     * recreated, and it keeps its items.
     */
    private final Lazy adapter$delegate;
    private final Lazy viewModel$delegate;
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    public PodcastFragment() {
        PodcastFragment.FragmentProvider viewModelProducer = new PodcastFragment.FragmentProvider(this);

        // The view model is scoped to this fragment's store through FragmentProvider and
        // ViewModelStoreProvider, and is built with the default factory on first access.
        this.viewModel$delegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(PodcastViewModel.class), new PodcastFragment.ViewModelStoreProvider(viewModelProducer), () -> getDefaultViewModelProviderFactory());
        this.adapter$delegate = LazyKt.lazy(PodcastFragment.AdapterFactory.INSTANCE);
    }

    /**
     * Gives ReloadProgressListener access to the binding.
     */
    public static final FragmentAudioBinding access$getBinding(PodcastFragment fragment) {
        return fragment.requireBinding();
    }

    private final FragmentAudioBinding requireBinding() {
        FragmentAudioBinding binding = this.binding;
        Intrinsics.checkNotNull(binding);
        return binding;
    }

    private final PodcastAdapter getAdapter() {
        Lazy delegate = this.adapter$delegate;
        return (PodcastAdapter) delegate.getValue();
    }

    private final PodcastViewModel getViewModel() {
        Lazy delegate = this.viewModel$delegate;
        return (PodcastViewModel) delegate.getValue();
    }

    /**
     * Bridges an observer callback to the given Function1; onReloadProgressChanged does the same
     * for the reload flag.
     */
    private static final void onFeedsChanged(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(value);
    }

    private static final void onReloadProgressChanged(Function1 function, Object value) {
        Intrinsics.checkNotNullParameter(function, "$tmp0");
        function.invoke(value);
    }

    @Override
    public int getIconResId() {
        return de.rponline.smartphone.R.drawable.icon_header_audio;
    }

    @Override
    public String getHeaderTitle() {
        String title = this.getString(de.rponline.smartphone.R.string.podcastTitle);
        Intrinsics.checkNotNullExpressionValue(title, "getString(R.string.podcastTitle)");
        return title;
    }

    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToParent is false because the fragment adds the returned root to the container
        // itself.
        this.binding = FragmentAudioBinding.inflate(inflater, container, false);
        RecyclerView list = this.requireBinding().podcastsList;
        // Vertical linear list backed by the lazily created adapter.
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(this.getAdapter());
        CoordinatorLayout root = this.requireBinding().getRoot();
        Intrinsics.checkNotNullExpressionValue(root, "binding.root");
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.clearViewCache();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // Observing with the view lifecycle owner ends delivery at onDestroyView, so no update
        // reaches a binding from a destroyed view.
        LiveData feeds = this.getViewModel().getPodcastFeeds();
        LifecycleOwner owner = this.getViewLifecycleOwner();
        // Each feed list update goes to PodcastAdapter.setItems, which replaces the whole list.
        Function1 setItems = new SetItemsFunction(this.getAdapter());
        feeds.observe(owner, value -> onFeedsChanged(setItems, value));

        LiveData reloadInProgress = this.getViewModel().getReloadInProgress();
        LifecycleOwner reloadOwner = this.getViewLifecycleOwner();
        Function1 progressListener = new ReloadProgressListener();
        // Each change of the reload flag toggles the progress bar.
        reloadInProgress.observe(reloadOwner, value -> onReloadProgressChanged(progressListener, value));
    }

    /**
     * Supplies this fragment as the ViewModelStoreOwner.
     */
    public static final class FragmentProvider extends Lambda<Fragment> implements Function0<Fragment> {

        final Fragment fragment;

        public FragmentProvider(Fragment fragment) {
            super(0);
            this.fragment = fragment;
        }

        @Override
        public final Fragment invoke() {
            return this.fragment;
        }

    }

    /**
     * Asks the producer for the owner only when invoked; that owner must be a ViewModelStoreOwner
     * or the cast fails.
     */
    public static final class ViewModelStoreProvider extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {

        final Function0 ownerProducer;

        public ViewModelStoreProvider(Function0 ownerProducer) {
            super(0);
            this.ownerProducer = ownerProducer;
        }

        @Override
        public final ViewModelStore invoke() {
            ViewModelStore viewModelStore = ((ViewModelStoreOwner) this.ownerProducer.invoke()).getViewModelStore();
            Intrinsics.checkExpressionValueIsNotNull(viewModelStore, "ownerProducer().viewModelStore");
            return viewModelStore;
        }

    }

    /**
     * Holds no state, so one shared instance serves every fragment; the Lazy calls it once per
     * fragment, giving each fragment its own adapter.
     */
    static final class AdapterFactory extends Lambda<PodcastAdapter> implements Function0<PodcastAdapter> {

        public static final PodcastFragment.AdapterFactory INSTANCE = new PodcastFragment.AdapterFactory();

        AdapterFactory() {
            super(0);
        }

        @Override
        public final PodcastAdapter invoke() {
            return new PodcastAdapter();
        }

    }

    // Reference to PodcastAdapter.setItems bound to an adapter instance
    static final class SetItemsFunction extends FunctionReferenceImpl implements Function1 {

        /**
         * Binds the adapter as the receiver; the name and signature describe the referenced
         * setItems method.
         */
        SetItemsFunction(Object receiver) {
            super(1, receiver, PodcastAdapter.class, "setItems", "setItems(Ljava/util/List;)V", 0);
        }

        @Override
        public Object invoke(Object value) {
            // Returns Unit because Function1 must return an object.
            this.invoke((List) value);
            return Unit.INSTANCE;
        }

        public final void invoke(List<AudioFeed> p0) {
            // A null list fails here, before it reaches setItems.
            Intrinsics.checkNotNullParameter(p0, "p0");
            ((PodcastAdapter) receiver).setItems(p0);
        }

    }

    /**
     * Inner class so that it can reach the enclosing fragment's binding.
     */
    private final class ReloadProgressListener extends Lambda implements Function1 {

        ReloadProgressListener() {
            super(1);
        }

        /**
         * Reads the binding on each change; true makes the bar VISIBLE (0) and false makes it GONE
         * (8), so it takes no space when hidden. A null value fails the not-null check.
         */
        public final void invoke(Boolean reloadInProgress) {
            View progressBar = PodcastFragment.access$getBinding(PodcastFragment.this).audioProgressBar;
            Intrinsics.checkNotNullExpressionValue(progressBar, "binding.audioProgressBar");
            Intrinsics.checkNotNullExpressionValue(reloadInProgress, "reloadInProgress");
            progressBar.setVisibility(reloadInProgress.booleanValue() ? 0 : 8);
        }

        @Override
        public Object invoke(Object value) {
            this.invoke((Boolean) value);
            return Unit.INSTANCE;
        }

    }
}
