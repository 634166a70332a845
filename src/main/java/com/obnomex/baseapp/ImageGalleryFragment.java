/*
 * Lists photo galleries in a grid and opens a picture viewer for the gallery the user taps. On
 * resume it subscribes to model loading events and takes the already loaded GalleryFeed from
 * ContentLoader. If there is none, it starts a fresh load and waits for evModelLoadingFinished to
 * bring a loaded feed to setModel. Each row shows the gallery's first image as its thumbnail. A
 * tap joins all of the gallery's images into one string, which goes to PictureViewActivity
 * together with the feed's folder path.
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
import com.obnomex.baseapp.gallery.Gallery;
import com.obnomex.baseapp.gallery.GalleryFeed;
import com.obnomex.baseapp.gallery.GalleryManager;
import com.obnomex.events.EventPoster;
import com.obnomex.events.EventReceiver;
import com.obnomex.util.thumbs.ThumbsManager;

import de.rponline.smartphone.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class ImageGalleryFragment extends BaseFragment implements EventReceiver {

    protected TextView titleView;

    protected RecyclerView recyclerView;
    protected GridLayoutManager layoutManager;
    protected ImageAdapter adapter;

    /**
     * This may be an unloaded feed, created by setModel while its load is still running.
     */
    protected GalleryFeed imageModel;

    private void bindViews(View rootView) {
        titleView = (TextView) rootView.findViewById(R.id.galleryTitle);
        titleView.setText(R.string.imageGalleryTitle);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        boolean isTablet = BaseApp.getInstance().isTablet();
        // Tablets get a single column, and phones take the column count from an integer resource.
        int numColumns = isTablet ? 1 : getResources().getInteger(R.integer.galleryGridColumnCount);
        layoutManager = new GridLayoutManager(getMainActivity(), numColumns,
                GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ImageAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void updateAdapter() {
        adapter.setItems(imageModel.getGalleries());
    }

    @Override
    public int getIconResId() {
        return R.drawable.icon_header_galery;
    }

    @Override
    public String getHeaderTitle() {
        return getString(R.string.headerPhotoGalleries);
    }

    /**
     * A null model is replaced by a new feed whose load starts here. The adapter is refreshed only
     * once the feed reports it is loaded; until a loaded feed arrives through
     * evModelLoadingFinished, the list keeps its previous items.
     */
    public void setModel(GalleryFeed model) {
        imageModel = model;
        if (model == null) {
            imageModel = new GalleryFeed();
            imageModel.load();
        }

        if (!imageModel.isLoaded()) {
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

        // Subscribing before setModel means the finished event of any load that setModel starts
        // can reach this fragment. Registration is repeated on every resume.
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
        // If the fragment is not attached, the event is declined with false and nothing changes.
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
            // Starts a reload and leaves the current model alone; the result comes back later
            // through evModelLoadingFinished.
            new GalleryFeed().load();
        }
        return true;
    }

    class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
        protected List<Gallery> items;

        @Override
        public int getItemCount() {
            return (items == null) ? 0 : items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same layout, and its id doubles as the view type that
            // onCreateViewHolder inflates directly.
            return R.layout.gallery_item;
        }

        @Override
        public void onBindViewHolder(ImageViewHolder holder, int position) {
            holder.bindItem(items.get(position));
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            return new ImageViewHolder(view, viewType);
        }

        public void setItems(List<Gallery> items) {
            this.items = items;
            notifyDataSetChanged();
        }
    }

    class ImageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected View rootView;

        protected ImageView thumbnailImage;
        protected TextView titleView;
        protected ImageView buttonImage;
        protected ImageView playButton;

        protected Gallery item;

        public ImageViewHolder(View view, int viewType) {
            super(view);
            rootView = view;
            rootView.setOnClickListener(this);

            thumbnailImage = (ImageView) view.findViewById(R.id.galleryImage);
            titleView = (TextView) view.findViewById(R.id.galleryTitle);
            buttonImage = (ImageView) view.findViewById(R.id.galleryButtonImage);
            // Image rows show the gallery button and hide the play button, and the video gallery
            // uses this layout the other way round.
            buttonImage.setVisibility(View.VISIBLE);

            playButton = (ImageView) view.findViewById(R.id.galleryButtonPlay);
            playButton.setVisibility(View.GONE);

        }

        public void bindItem(Gallery item) {
            this.item = item;

            // Each gallery needs at least one image, because get(0) throws on an empty list.
            Gallery.GalleryImage img = this.item.getImages().get(0);
            // The thumbnail path comes from GalleryManager's feed directory plus the image's file
            // name, not from imageModel.
            File f = new File(GalleryManager.getInstance().getFeed().getDirectory() + "/" + img.getFilename());
            ThumbsManager.getInstance().loadImageFragment(ImageGalleryFragment.this, f.getAbsolutePath(), img.getFilename(), thumbnailImage);

            titleView.setText(item.getTitle());
        }

        @Override
        public void onClick(View view) {
            final Intent pictureViewIntent = new Intent(getActivity(), PictureViewActivity.class);
            String url = "";
            for (Gallery.GalleryImage image : this.item.getImages()) {
                try {
                    url = url + "openimage://" + image.getFilename() + "?description=" + URLEncoder.encode(image.getDescription(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    // utf-8 is always supported
                }
            }
            pictureViewIntent.putExtra("extraPictureUrl", url);
            pictureViewIntent.putExtra("extraBaseDirUrl", imageModel.getFolderPath());
            getActivity().startActivity(pictureViewIntent);
        }
    }
}
