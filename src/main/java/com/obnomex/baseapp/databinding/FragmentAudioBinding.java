/*
 * Gives typed access to the views of the audio fragment layout, so callers don't look them up by
 * hand. inflate builds the view tree from R.layout.fragment_audio and passes its root to bind.
 * bind finds each required child by id, wraps the header child in a nested HeaderBinding, and
 * builds the instance. If any required view is absent, it throws instead of returning a partial
 * binding. getRoot returns the CoordinatorLayout that every field lives under.
 */
package com.obnomex.baseapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import de.rponline.smartphone.R;

public final class FragmentAudioBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final TextView audioDate;

  /**
   * A nested binding, not a raw View: its header image and name are reached through this object's
   * own fields.
   */
  @NonNull
  public final HeaderBinding audioHeaderView;

  @NonNull
  public final ProgressBar audioProgressBar;

  @NonNull
  public final RecyclerView podcastsList;

  private FragmentAudioBinding(@NonNull CoordinatorLayout rootView, @NonNull TextView audioDate,
      @NonNull HeaderBinding audioHeaderView, @NonNull ProgressBar audioProgressBar,
      @NonNull RecyclerView podcastsList) {
    this.rootView = rootView;
    this.audioDate = audioDate;
    this.audioHeaderView = audioHeaderView;
    this.audioProgressBar = audioProgressBar;
    this.podcastsList = podcastsList;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAudioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, since it is passed false; parent only supplies layout
    // parameters. Attachment happens through addView below, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_audio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAudioBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its resource name.
    int id;
    missingId: {
      id = R.id.audio_date;
      TextView audioDate = rootView.findViewById(id);
      if (audioDate == null) {
        break missingId;
      }

      id = R.id.audio_header_view;
      View audioHeaderView = rootView.findViewById(id);
      if (audioHeaderView == null) {
        break missingId;
      }
      // If the header view lacks its own children, HeaderBinding.bind throws, and that exception
      // leaves this method unchanged.
      HeaderBinding binding_audioHeaderView = HeaderBinding.bind(audioHeaderView);

      id = R.id.audio_progress_bar;
      ProgressBar audioProgressBar = rootView.findViewById(id);
      if (audioProgressBar == null) {
        break missingId;
      }

      id = R.id.podcasts_list;
      RecyclerView podcastsList = rootView.findViewById(id);
      if (podcastsList == null) {
        break missingId;
      }

      // The cast requires the root view to be a CoordinatorLayout; any other root class throws
      // ClassCastException here.
      return new FragmentAudioBinding((CoordinatorLayout) rootView, audioDate,
          binding_audioHeaderView, audioProgressBar, podcastsList);
    }
    // id was set just before each lookup, so it still holds the id of the lookup that came back
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
