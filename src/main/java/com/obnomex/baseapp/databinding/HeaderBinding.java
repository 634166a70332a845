/*
 * Binds the shared header's image and name views inside an existing view tree. It has no inflate
 * method: the fragment bindings call bind on their header child. A missing child throws with its
 * resource name.
 */
package com.obnomex.baseapp.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import de.rponline.smartphone.R;

public final class HeaderBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView headerImage;

  @NonNull
  public final TextView headerName;

  private HeaderBinding(@NonNull RelativeLayout rootView, @NonNull ImageView headerImage,
      @NonNull TextView headerName) {
    this.rootView = rootView;
    this.headerImage = headerImage;
    this.headerName = headerName;
  }

  @NonNull
  public static HeaderBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its resource name.
    int id;
    // headerImage is checked before headerName, so when both are missing the message names
    // headerImage.
    missingId: {
      id = R.id.headerImage;
      ImageView headerImage = rootView.findViewById(id);
      if (headerImage == null) {
        break missingId;
      }

      id = R.id.headerName;
      TextView headerName = rootView.findViewById(id);
      if (headerName == null) {
        break missingId;
      }

      // The header root passed in must be a RelativeLayout; otherwise this cast throws
      // ClassCastException.
      return new HeaderBinding((RelativeLayout) rootView, headerImage, headerName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
