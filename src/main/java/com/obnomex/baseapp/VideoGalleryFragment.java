/*
 * Lists gallery videos in a grid, and a tap opens PictureViewActivity with that video's URL. On
 * resume it subscribes to model loading events and takes the loaded GalleryFeed from
 * ContentLoader, or starts a new load if there is none. The adapter is filled from getVideos only
 * once a loaded feed reaches setModel. Thumbnails come from GalleryManager's feed directory and
 * are shown only if the file already exists on disk.
 */
package com.obnomex.baseapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.news.ContentLoader;
import com.obnomex.baseapp.gallery.GalleryFeed;
import com.obnomex.baseapp.gallery.GalleryManager;
import com.obnomex.baseapp.gallery.GalleryVideo;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.util.thumbs.ThumbsManager;

import de.rponline.smartphone.R;

import java.io.File;
import java.util.List;

public class VideoGalleryFragment extends BaseFragment implements EventReceiver {

    protected TextView titleView;

    protected RecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    protected VideoAdapter adapter;

    /**
     * This may be an unloaded instance, created in setModel while its load is still running.
     */
    protected GalleryFeed videoModel;

    private void bindViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.galleryTitle);
        titleView.setText(R.string.videoGalleryTitle);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        boolean isTablet = BaseApp.getInstance().isTablet();
        // Tablets get one column; otherwise the count comes from the integer resource.
        int numColumns = isTablet ? 1 : getResources().getInteger(R.integer.galleryGridColumnCount);
        layoutManager = new GridLayoutManager(getMainActivity(), numColumns,
                GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void updateAdapter() {
        adapter.setItems(videoModel.getVideos());
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_vgalery;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerVideoGalleries);
    }

    /**
     * A null model starts a fresh load. While the feed is not loaded, the adapter is left alone,
     * so the list shows nothing or the previous videos until evModelLoadingFinished delivers a
     * loaded feed.
     */
    public void setModel(GalleryFeed model) {
        videoModel = model;
        if (model == null) {
            videoModel = new GalleryFeed();
            videoModel.load();
        }

        if (!videoModel.isLoaded()) {
            return;
        }

        updateAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gallery, parent, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribing before setModel lets the finished event of any load it starts reach this
        // fragment. Registration is repeated on every resume.
        EventPoster.register("evModelLoadingStarted", this);
        EventPoster.register("evModelLoadingFinished", this);
        EventPoster.register("ev_galleries_reloaded", this);
        setModel(ContentLoader.getLoaded(GalleryFeed.class));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean uiEvent(String eventId, Object data) {
        // If the fragment is not attached, the event is declined and nothing changes.
        if (!isAdded()) {
            return false;
        }

        if (eventId.equals("evModelLoadingStarted")) {
            // nothing to update until loading has finished
        } else if (eventId.equals("evModelLoadingFinished") && data instanceof GalleryFeed) {
            GalleryFeed feed = (GalleryFeed) data;
            if (feed.isLoaded()) {
                setModel(feed);
            }
        } else if (eventId.equals("ev_galleries_reloaded")) {
            // The reload's result arrives later through evModelLoadingFinished, and the current
            // model stays until then.
            new GalleryFeed().load();
        }
        return true;
    }

    class VideoAdapter extends RecyclerView.Adapter<VideoViewHolder> {
        protected List<GalleryVideo> items;

        @Override
        public int getItemCount() {
            // There are zero rows until setItems receives a list.
            return (items == null) ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            return R.layout.gallery_item;
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            holder.bindItem(items.get(position));
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new VideoViewHolder(view, viewType);
        }

        public void setItems(List<GalleryVideo> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected View rootView;

        protected ImageView thumbnailImage;
        protected TextView titleView;
        protected ImageView buttonImage;
        protected ImageView playButton;

        protected GalleryVideo item;

        public VideoViewHolder(View view, int viewType) {
            super(view);
            rootView = view;
            rootView.setOnClickListener(this);

            thumbnailImage = (ImageView) view.findViewById(R.id.galleryImage);
            titleView = (TextView) view.findViewById(R.id.galleryTitle);
            buttonImage = (ImageView) view.findViewById(R.id.galleryButtonImage);
            // Video rows hide the gallery button and show the play button.
            buttonImage.setVisibility(View.GONE);

            playButton = (ImageView) view.findViewById(R.id.galleryButtonPlay);
            playButton.setVisibility(View.VISIBLE);
        }

        public void bindItem(GalleryVideo item) {
            this.item = item;

            File f = new File(GalleryManager.getInstance().getFeed().getDirectory() + "/" + this.item.getThumbnailFileName());
            // If the file is missing, loading is skipped and the image view is not reset here. A
            // recycled row may therefore still show the previous item's thumbnail.
            if (f.exists()) {
                ThumbsManager.getInstance().loadImageFragment(VideoGalleryFragment.this, f.getAbsolutePath(), this.item.getThumbnailFileName(), thumbnailImage);
            }

            titleView.setText(item.getTitle());
        }

        @Override
        public void onClick(View view) {
            final Intent pictureViewIntent = new Intent(getActivity(), PictureViewActivity.class);
            pictureViewIntent.putExtra("extraPictureUrl", this.item.getVideoUrl());
            pictureViewIntent.putExtra("extraBaseDirUrl", videoModel.getFolderPath());
            getActivity().startActivity(pictureViewIntent);
        }
    }

}
