/*
 * Gives typed access to the views of one podcast list item, built from R.layout.podcast_item by
 * inflate or from an existing view by bind. Every child except podcastButton is required, and bind
 * throws with the resource name of the first one missing. podcastButton is looked up without a
 * check, so its field may be null and callers must test it before use.
 */
package com.obnomex.baseapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import de.rponline.smartphone.R;

public final class PodcastItemBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as a plain View, so any view class carrying the divider id passes the lookup.
   */
  @NonNull
  public final View divider;

  /**
   * The only field that can be null. It is set when the layout contains the podcast_button id;
   * otherwise it stays null and no exception is raised.
   */
  @Nullable
  public final ConstraintLayout podcastButton;

  @NonNull
  public final TextView podcastDate;

  @NonNull
  public final TextView podcastDuration;

  @NonNull
  public final ImageView podcastIcon;

  @NonNull
  public final ImageView podcastImageCover;

  @NonNull
  public final TextView podcastTitle;

  private PodcastItemBinding(@NonNull ConstraintLayout rootView, @NonNull View divider,
      @Nullable ConstraintLayout podcastButton, @NonNull TextView podcastDate,
      @NonNull TextView podcastDuration, @NonNull ImageView podcastIcon,
      @NonNull ImageView podcastImageCover, @NonNull TextView podcastTitle) {
    this.rootView = rootView;
    this.divider = divider;
    this.podcastButton = podcastButton;
    this.podcastDate = podcastDate;
    this.podcastDuration = podcastDuration;
    this.podcastIcon = podcastIcon;
    this.podcastImageCover = podcastImageCover;
    this.podcastTitle = podcastTitle;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PodcastItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; with attachToParent true, the root is added to parent
    // afterwards, which therefore must be non-null.
    View root = inflater.inflate(R.layout.podcast_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PodcastItemBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its resource name.
    int id;
    // Required views are checked in the order divider, date, duration, icon, cover, title. The
    // earliest missing one is the one reported.
    missingId: {
      id = R.id.divider;
      View divider = rootView.findViewById(id);
      if (divider == null) {
        break missingId;
      }

      // Optional view: may be absent in some layout variants.
      ConstraintLayout podcastButton = rootView.findViewById(R.id.podcast_button);

      // id is set only for required lookups, so the optional podcastButton lookup never changes
      // which id an error reports.
      id = R.id.podcast_date;
      TextView podcastDate = rootView.findViewById(id);
      if (podcastDate == null) {
        break missingId;
      }

      id = R.id.podcast_duration;
      TextView podcastDuration = rootView.findViewById(id);
      if (podcastDuration == null) {
        break missingId;
      }

      id = R.id.podcast_icon;
      ImageView podcastIcon = rootView.findViewById(id);
      if (podcastIcon == null) {
        break missingId;
      }

      id = R.id.podcast_image_cover;
      ImageView podcastImageCover = rootView.findViewById(id);
      if (podcastImageCover == null) {
        break missingId;
      }

      id = R.id.podcast_title;
      TextView podcastTitle = rootView.findViewById(id);
      if (podcastTitle == null) {
        break missingId;
      }

      // The item's root must be a ConstraintLayout for this cast to succeed.
      return new PodcastItemBinding((ConstraintLayout) rootView, divider, podcastButton,
          podcastDate, podcastDuration, podcastIcon, podcastImageCover, podcastTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
