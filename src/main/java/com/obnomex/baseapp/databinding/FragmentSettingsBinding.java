/*
 * Gives typed access to every view of the settings fragment layout: switches, buttons, four
 * font-size images, a loading overlay and the shared header. inflate builds the tree from
 * R.layout.fragment_settings and hands the root to bind. bind resolves each child by id in a fixed
 * order and wraps the header in a HeaderBinding. Only a binding with all views present is
 * returned; otherwise a NullPointerException names the first missing id. Instances come only from
 * bind, because the constructor is private.
 */
package com.obnomex.baseapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.rponline.smartphone.R;

/**
 * All fields are final and set once by the private constructor, which only bind calls. So every
 * field marked NonNull here holds a view once an instance exists.
 */
public final class FragmentSettingsBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Found by id under the root like the others. It is a RelativeLayout, the same class as the
   * root, but a separate view unless the root itself carries this id, since findViewById also
   * checks the view it is called on.
   */
  @NonNull
  public final RelativeLayout loadingProgressView;

  @NonNull
  public final Switch pushEveningSwitch;

  @NonNull
  public final LinearLayout pushEveningSwitchContainer;

  @NonNull
  public final Switch pushNewIssueSwitch;

  @NonNull
  public final Switch settAutoRemoveOldIssuesSwitch;

  @NonNull
  public final Button settingsAboRestoreBtn;

  @NonNull
  public final Button settingsAppIdBtn;

  @NonNull
  public final ImageView settingsAppModeSwitch;

  @NonNull
  public final TextView settingsAppModeSwitchTitle;

  @NonNull
  public final ImageView settingsFontSize1;

  @NonNull
  public final ImageView settingsFontSize2;

  @NonNull
  public final ImageView settingsFontSize3;

  @NonNull
  public final ImageView settingsFontSize4;

  /**
   * Holds a HeaderBinding rather than a View, so the header's image and name are reached through
   * its fields.
   */
  @NonNull
  public final HeaderBinding settingsHeaderView;

  @NonNull
  public final Switch settingsP4PLifeTrackingSwitch;

  @NonNull
  public final Button settingsRedeemCodeBtn;

  @NonNull
  public final Button settingsRemoveCache;

  @NonNull
  public final Button settingsSdCardBtn;

  @NonNull
  public final Button settingsSubscriptionsSettings;

  @NonNull
  public final Switch settingsTrackingSwitch;

  /**
   * The parameter order must match the argument order in bind. Several neighbours share a type
   * (the Switches, Buttons and the four font-size ImageViews), so swapping two of them would still
   * compile and quietly bind the wrong views.
   */
  private FragmentSettingsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout loadingProgressView, @NonNull Switch pushEveningSwitch,
      @NonNull LinearLayout pushEveningSwitchContainer, @NonNull Switch pushNewIssueSwitch,
      @NonNull Switch settAutoRemoveOldIssuesSwitch, @NonNull Button settingsAboRestoreBtn,
      @NonNull Button settingsAppIdBtn, @NonNull ImageView settingsAppModeSwitch,
      @NonNull TextView settingsAppModeSwitchTitle, @NonNull ImageView settingsFontSize1,
      @NonNull ImageView settingsFontSize2, @NonNull ImageView settingsFontSize3,
      @NonNull ImageView settingsFontSize4, @NonNull HeaderBinding settingsHeaderView,
      @NonNull Switch settingsP4PLifeTrackingSwitch, @NonNull Button settingsRedeemCodeBtn,
      @NonNull Button settingsRemoveCache, @NonNull Button settingsSdCardBtn,
      @NonNull Button settingsSubscriptionsSettings, @NonNull Switch settingsTrackingSwitch) {
    this.rootView = rootView;
    this.loadingProgressView = loadingProgressView;
    this.pushEveningSwitch = pushEveningSwitch;
    this.pushEveningSwitchContainer = pushEveningSwitchContainer;
    this.pushNewIssueSwitch = pushNewIssueSwitch;
    this.settAutoRemoveOldIssuesSwitch = settAutoRemoveOldIssuesSwitch;
    this.settingsAboRestoreBtn = settingsAboRestoreBtn;
    this.settingsAppIdBtn = settingsAppIdBtn;
    this.settingsAppModeSwitch = settingsAppModeSwitch;
    this.settingsAppModeSwitchTitle = settingsAppModeSwitchTitle;
    this.settingsFontSize1 = settingsFontSize1;
    this.settingsFontSize2 = settingsFontSize2;
    this.settingsFontSize3 = settingsFontSize3;
    this.settingsFontSize4 = settingsFontSize4;
    this.settingsHeaderView = settingsHeaderView;
    this.settingsP4PLifeTrackingSwitch = settingsP4PLifeTrackingSwitch;
    this.settingsRedeemCodeBtn = settingsRedeemCodeBtn;
    this.settingsRemoveCache = settingsRemoveCache;
    this.settingsSdCardBtn = settingsSdCardBtn;
    this.settingsSubscriptionsSettings = settingsSubscriptionsSettings;
    this.settingsTrackingSwitch = settingsTrackingSwitch;
  }

  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // As in the other bindings, the inflater never attaches. When attachToParent is true, the view
    // is added to parent afterwards, so parent must not be null in that case.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its resource name.
    int id;
    // Lookups run top to bottom, and the first null ends the block. With several views missing,
    // only the earliest is reported: if settingsFontSize2 and settingsTrackingSwitch are both
    // absent, the message names settingsFontSize2.
    missingId: {
      // id is overwritten before every lookup; that is what lets the code after the block report
      // the exact view that failed.
      id = R.id.loadingProgressView;
      RelativeLayout loadingProgressView = rootView.findViewById(id);
      if (loadingProgressView == null) {
        break missingId;
      }

      id = R.id.pushEveningSwitch;
      Switch pushEveningSwitch = rootView.findViewById(id);
      if (pushEveningSwitch == null) {
        break missingId;
      }

      id = R.id.pushEveningSwitchContainer;
      LinearLayout pushEveningSwitchContainer = rootView.findViewById(id);
      if (pushEveningSwitchContainer == null) {
        break missingId;
      }

      id = R.id.pushNewIssueSwitch;
      Switch pushNewIssueSwitch = rootView.findViewById(id);
      if (pushNewIssueSwitch == null) {
        break missingId;
      }

      id = R.id.settAutoRemoveOldIssuesSwitch;
      Switch settAutoRemoveOldIssuesSwitch = rootView.findViewById(id);
      if (settAutoRemoveOldIssuesSwitch == null) {
        break missingId;
      }

      id = R.id.settingsAboRestoreBtn;
      Button settingsAboRestoreBtn = rootView.findViewById(id);
      if (settingsAboRestoreBtn == null) {
        break missingId;
      }

      id = R.id.settingsAppIdBtn;
      Button settingsAppIdBtn = rootView.findViewById(id);
      if (settingsAppIdBtn == null) {
        break missingId;
      }

      id = R.id.settingsAppModeSwitch;
      ImageView settingsAppModeSwitch = rootView.findViewById(id);
      if (settingsAppModeSwitch == null) {
        break missingId;
      }

      id = R.id.settingsAppModeSwitchTitle;
      TextView settingsAppModeSwitchTitle = rootView.findViewById(id);
      if (settingsAppModeSwitchTitle == null) {
        break missingId;
      }

      // Each of the four font-size images is required on its own; a layout with only three of them
      // fails at the fourth lookup.
      id = R.id.settingsFontSize1;
      ImageView settingsFontSize1 = rootView.findViewById(id);
      if (settingsFontSize1 == null) {
        break missingId;
      }

      id = R.id.settingsFontSize2;
      ImageView settingsFontSize2 = rootView.findViewById(id);
      if (settingsFontSize2 == null) {
        break missingId;
      }

      id = R.id.settingsFontSize3;
      ImageView settingsFontSize3 = rootView.findViewById(id);
      if (settingsFontSize3 == null) {
        break missingId;
      }

      id = R.id.settingsFontSize4;
      ImageView settingsFontSize4 = rootView.findViewById(id);
      if (settingsFontSize4 == null) {
        break missingId;
      }

      id = R.id.settingsHeaderView;
      View settingsHeaderView = rootView.findViewById(id);
      if (settingsHeaderView == null) {
        break missingId;
      }
      // This runs only once the header view exists. A failure inside it throws from
      // HeaderBinding.bind and reports the header child's id, not an id from this layout.
      HeaderBinding binding_settingsHeaderView = HeaderBinding.bind(settingsHeaderView);

      id = R.id.settingsP4PLifeTrackingSwitch;
      Switch settingsP4PLifeTrackingSwitch = rootView.findViewById(id);
      if (settingsP4PLifeTrackingSwitch == null) {
        break missingId;
      }

      id = R.id.settingsRedeemCodeBtn;
      Button settingsRedeemCodeBtn = rootView.findViewById(id);
      if (settingsRedeemCodeBtn == null) {
        break missingId;
      }

      id = R.id.settingsRemoveCache;
      Button settingsRemoveCache = rootView.findViewById(id);
      if (settingsRemoveCache == null) {
        break missingId;
      }

      id = R.id.settingsSdCardBtn;
      Button settingsSdCardBtn = rootView.findViewById(id);
      if (settingsSdCardBtn == null) {
        break missingId;
      }

      id = R.id.settingsSubscriptionsSettings;
      Button settingsSubscriptionsSettings = rootView.findViewById(id);
      if (settingsSubscriptionsSettings == null) {
        break missingId;
      }

      id = R.id.settingsTrackingSwitch;
      Switch settingsTrackingSwitch = rootView.findViewById(id);
      if (settingsTrackingSwitch == null) {
        break missingId;
      }

      // The cast requires the layout root to be a RelativeLayout; another root class throws
      // ClassCastException after all lookups have succeeded.
      return new FragmentSettingsBinding((RelativeLayout) rootView, loadingProgressView,
          pushEveningSwitch, pushEveningSwitchContainer, pushNewIssueSwitch,
          settAutoRemoveOldIssuesSwitch, settingsAboRestoreBtn, settingsAppIdBtn,
          settingsAppModeSwitch, settingsAppModeSwitchTitle, settingsFontSize1, settingsFontSize2,
          settingsFontSize3, settingsFontSize4, binding_settingsHeaderView,
          settingsP4PLifeTrackingSwitch, settingsRedeemCodeBtn, settingsRemoveCache, settingsSdCardBtn,
          settingsSubscriptionsSettings, settingsTrackingSwitch);
    }
    // getResourceName gives the full resource name, package, type and entry, for the failing id,
    // so the message tells which view is absent.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers see a plain NullPointerException, not a layout-specific type, so catching it also
    // catches unrelated null dereferences.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
