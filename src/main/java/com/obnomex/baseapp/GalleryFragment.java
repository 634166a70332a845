/*
 * Shows the items of a GalleryModel as a grid of thumbnails with titles, and opens
 * PictureViewActivity when one is tapped. onResume registers this fragment on EventBus for three
 * event names and passes the registered GalleryModel to setModel. setModel, and uiEvent once
 * loading finishes, hand a loaded model's item list to the adapter. The adapter binds each item to
 * a holder, which loads a thumbnail of the item's first image. A tap builds one string of
 * openimage URLs for all of the item's images and sends it to the viewer together with the model's
 * base dir URL.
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

import com.obnomex.baseapp.data.ModelRegistry;
import com.obnomex.baseapp.data.gallery.GalleryItem;
import com.obnomex.baseapp.data.gallery.GalleryModel;
import com.obnomex.baseapp.data.gallery.GalleryStorage;
import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.util.thumbs.ThumbnailLoader;

import de.rponline.smartphone.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class GalleryFragment extends BaseFragment implements EventListener
{
    protected GalleryModel galleryModel;
    protected GalleryAdapter adapter;
    protected GridLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected TextView titleView;

    /*Lifecycle*/

    public void setModel(GalleryModel m)
    {
        this.galleryModel = m;
        // A null argument is replaced by a new GalleryModel on which load() is called. Items are
        // applied only when isLoaded() is true; otherwise the list stays as it is until uiEvent
        // receives evModelLoadingFinished with a loaded model.
        if (this.galleryModel == null)
        {
            this.galleryModel = new GalleryModel();
            this.galleryModel.load();
        }

        if(!this.galleryModel.isLoaded()) return;
        // applyModelItems uses the adapter, which initViews creates in onCreateView, so setModel
        // must not be called before the view exists.
        applyModelItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view)
    {
        titleView = (TextView) view.findViewById(R.id.galleryTitle);
        titleView.setText(R.string.imageGalleryTitle);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        // The grid has one column when useSingleColumnLayout() is true, otherwise the
        // galleryGridColumnCount integer resource; it scrolls vertically and is not reversed.
        layoutManager = new GridLayoutManager(getMainActivity(), BaseApp.get().useSingleColumnLayout() ? 1 : getResources().getInteger(R.integer.galleryGridColumnCount), GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter();
        ((RecyclerView) recyclerView).setAdapter(adapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration comes before setModel, so a load that finishes later still reaches uiEvent.
        EventBus.register("evModelLoadingStarted", this);
        EventBus.register("evModelLoadingFinished", this);
        EventBus.register("ev_galleries_reloaded", this);
        setModel(ModelRegistry.get(GalleryModel.class));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    /*Misc*/

    @Override
    public int getHeaderIconRes() { return R.drawable.icon_header_galery;}

    @Override
    public String getHeaderTitle()
    {
        return getString(R.string.headerPhotoGalleries);
    }

    /*Data*/

    @Override
    public boolean uiEvent(String ev, Object data)
    {
        // Returns false while the fragment is not added, so no views are touched; any other event
        // returns true, whether handled or not.
        if (!(isAdded()))
            return false;
        else if (ev.equals("evModelLoadingStarted") && data instanceof GalleryModel)
        {
        }
        else if (ev.equals("evModelLoadingFinished") && data instanceof GalleryModel)
        {
            GalleryModel gm = (GalleryModel) data;

            // Only a model that reports itself loaded replaces the current one.
            if (gm.isLoaded())
                setModel(gm);
        }
        else if (ev.equals("ev_galleries_reloaded"))
        {
            GalleryModel gm = new GalleryModel();
            gm.load();
        }

        return true;
    }

    /*Helper*/

    protected void applyModelItems()
    {
        // setItems stores this list reference itself and calls notifyDataSetChanged, so every
        // visible row is rebound.
        List<GalleryItem> items = galleryModel.getItems();
        adapter.setItems(items);
    }

    /*Classes*/

    class GalleryItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        protected View itemView;
        protected TextView titleView;
        protected ImageView imageView, buttonImageView, playButtonView;
        protected GalleryItem item;

        public GalleryItemHolder(final View itemView, final int viewType)
        {
            super(itemView);
            this.itemView = itemView;
            itemView.setOnClickListener(this);
            imageView = (ImageView) itemView.findViewById(R.id.galleryImage);
            titleView = (TextView) itemView.findViewById(R.id.galleryTitle);
            buttonImageView = (ImageView) itemView.findViewById(R.id.galleryButtonImage);
            // Every holder shows the button image and hides the play button, whatever viewType is.
            buttonImageView.setVisibility(View.VISIBLE);
            playButtonView = (ImageView) itemView.findViewById(R.id.galleryButtonPlay);
            playButtonView.setVisibility(View.GONE);
        }

        public void bind(GalleryItem item)
        {

            this.item = item;
            // The thumbnail comes from the first image only, so each item needs at least one
            // image; get(0) on an empty list throws IndexOutOfBoundsException.
            GalleryItem.GalleryImage image = item.getImages().get(0);

            // The path is the storage directory path plus "/" plus the file name; for example,
            // directory path d and file a.jpg give d/a.jpg.
            File imageFile = new File(GalleryStorage.getInstance().getDirectory().getPath() + "/" + image.getFileName());
            ThumbnailLoader.getInstance().loadThumbnail(GalleryFragment.this, imageFile.getAbsolutePath(), image.getFileName(), imageView);

            titleView.setText(item.getTitle());
        }

        @Override
        public void onClick(View v)
        {
            Intent intent = new Intent(getActivity(), PictureViewActivity.class);

            String pictureUrls = "";
            for (GalleryItem.GalleryImage image : item.getImages())
                try
                {
                    pictureUrls += "openimage://" + image.getFileName() + "?description=" + URLEncoder.encode(image.getDescription(), "utf-8");
                }
                catch (UnsupportedEncodingException ex)
                {
                }

            intent.putExtra("extraPictureUrl", pictureUrls);
            // The base dir URL comes from the fragment's current model, not from the tapped item.
            intent.putExtra("extraBaseDirUrl", galleryModel.getBaseDirUrl());

            getActivity().startActivity(intent);
        }
    }

    class GalleryAdapter extends RecyclerView.Adapter<GalleryItemHolder>
    {
        protected List<GalleryItem> items;

        @Override
        public int getItemCount()
        {
            // items stays null until setItems is first called, so the list shows no rows.
            if (items == null)
                return 0;
            else
                return items.size();
        }

        @Override
        public void onBindViewHolder(GalleryItemHolder holder, int level)
        {
            // level is the adapter position and indexes the stored list directly.
            holder.bind(items.get(level));
        }

        @Override
        public GalleryItemHolder onCreateViewHolder(ViewGroup parent, int layoutRes)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // layoutRes is the view type returned by getItemViewType, which is always
            // R.layout.gallery_item, so it can be inflated as a layout id.
            View view = inflater.inflate(layoutRes, parent, false);
            return new GalleryItemHolder(view, layoutRes);
        }

        @Override
        public int getItemViewType(int layoutPosition)
        {
            return R.layout.gallery_item;
        }

        public void setItems(List<GalleryItem> items)
        {
            this.items = items;
            notifyDataSetChanged();
        }
    }
}
