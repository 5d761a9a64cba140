/*
 * Gives the moment viewer typed, non-null handles on eleven views of activity_moment_viewer and
 * its FrameLayout root. The only ways in are inflate and bind. inflate inflates without attaching,
 * adds the root to parent if asked, and hands it to bind. bind runs the eleven lookups in a fixed
 * order and throws on the first gap, so a binding is either complete or never created.
 */
package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.button.MaterialButton;
import com.evlalia.taqucompanion.R;

/**
 * Holds typed references to the views of activity_moment_viewer, under a FrameLayout root where
 * the pager sits beneath the two bars.
 */
public final class ActivityMomentViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  /**
   * Typed TextView rather than a button class; click listeners still work, since any View accepts
   * one.
   */
  @NonNull
  public final TextView btnBack;

  @NonNull
  public final MaterialButton btnCopy;

  @NonNull
  public final MaterialButton btnSaveAll;

  @NonNull
  public final MaterialButton btnSaveOne;

  @NonNull
  public final TextView index;

  /**
   * Only the ViewPager2 itself is bound; its adapter and pages are not part of this binding.
   */
  @NonNull
  public final ViewPager2 pager;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout topBar;

  /**
   * Instances exist only after bind has found all eleven views.
   */
  private ActivityMomentViewerBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bottomBar,
      @NonNull TextView btnBack, @NonNull MaterialButton btnCopy,
      @NonNull MaterialButton btnSaveAll, @NonNull MaterialButton btnSaveOne,
      @NonNull TextView index, @NonNull ViewPager2 pager, @NonNull ProgressBar progress,
      @NonNull TextView subtitle, @NonNull TextView title, @NonNull LinearLayout topBar) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnBack = btnBack;
    this.btnCopy = btnCopy;
    this.btnSaveAll = btnSaveAll;
    this.btnSaveOne = btnSaveOne;
    this.index = index;
    this.pager = pager;
    this.progress = progress;
    this.subtitle = subtitle;
    this.title = title;
    this.topBar = topBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMomentViewerBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent, so the root's layout_ attributes yield no LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMomentViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot true the inflater would return parent, so attaching is done separately
    // below.
    View root = inflater.inflate(R.layout.activity_moment_viewer, parent, false);
    // This throws a NullPointerException if attachToParent is true while parent is null.
    if (attachToParent) {
      parent.addView(root);
    }
    // Attaching happens before bind, so a failure in bind leaves the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMomentViewerBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      // When several views are absent, only the first one checked here is reported.
      id = R.id.bottomBar;
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnBack;
      TextView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCopy;
      MaterialButton btnCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnCopy == null) {
        break missingId;
      }

      id = R.id.btnSaveAll;
      MaterialButton btnSaveAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAll == null) {
        break missingId;
      }

      id = R.id.btnSaveOne;
      MaterialButton btnSaveOne = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveOne == null) {
        break missingId;
      }

      id = R.id.index;
      TextView index = ViewBindings.findChildViewById(rootView, id);
      if (index == null) {
        break missingId;
      }

      id = R.id.pager;
      // The ViewPager2 cast happens at this assignment; a view with this ID but another class
      // throws ClassCastException instead of breaking out.
      ViewPager2 pager = ViewBindings.findChildViewById(rootView, id);
      if (pager == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // Reaching this line means all eleven lookups found views; the root cast still throws if the
      // layout root is not a FrameLayout.
      return new ActivityMomentViewerBinding((FrameLayout) rootView, bottomBar, btnBack, btnCopy,
          btnSaveAll, btnSaveOne, index, pager, progress, subtitle, title, topBar);
    }
    // The readable resource name replaces the int ID in the error text.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: if progress is missing, id holds R.id.progress and the message ends in
    // :id/progress.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
