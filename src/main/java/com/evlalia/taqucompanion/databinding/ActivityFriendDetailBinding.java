/*
 * Gives the friend detail screen typed, non-null handles on fifteen views of
 * activity_friend_detail plus its root. Creation runs inflate, then bind, then the private
 * constructor. inflate builds the tree without attaching, adds the root to parent when asked, and
 * passes it to bind. bind looks up each ID in a fixed order and either returns a fully filled
 * binding or throws a NullPointerException naming the first ID it could not find. The fields are
 * final and do not change after construction.
 */
package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evlalia.taqucompanion.R;
import com.evlalia.taqucompanion.util.AvatarView;

/**
 * Holds typed references to the views of activity_friend_detail, under a LinearLayout root.
 * profileBox starts empty; its rows are built in code.
 */
public final class ActivityFriendDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout avatarBox;

  @NonNull
  public final MaterialButton btnNote;

  @NonNull
  public final MaterialButton btnProfile;

  /**
   * Typed as AvatarView, so the layout element must be that class or a subclass for the cast in
   * bind to pass.
   */
  @NonNull
  public final AvatarView dAvatar;

  @NonNull
  public final TextView dName;

  @NonNull
  public final TextView dNote;

  @NonNull
  public final TextView dPill;

  @NonNull
  public final TextView dSubtitle;

  @NonNull
  public final LinearLayout noteCard;

  @NonNull
  public final LinearLayout profileBox;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvProfileEmpty;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvStage;

  @NonNull
  public final TextView tvTurns;

  /**
   * Reached only from bind, after every lookup has succeeded.
   */
  private ActivityFriendDetailBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout avatarBox,
      @NonNull MaterialButton btnNote, @NonNull MaterialButton btnProfile,
      @NonNull AvatarView dAvatar, @NonNull TextView dName, @NonNull TextView dNote,
      @NonNull TextView dPill, @NonNull TextView dSubtitle, @NonNull LinearLayout noteCard,
      @NonNull LinearLayout profileBox, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvProfileEmpty, @NonNull TextView tvScore, @NonNull TextView tvStage,
      @NonNull TextView tvTurns) {
    this.rootView = rootView;
    this.avatarBox = avatarBox;
    this.btnNote = btnNote;
    this.btnProfile = btnProfile;
    this.dAvatar = dAvatar;
    this.dName = dName;
    this.dNote = dNote;
    this.dPill = dPill;
    this.dSubtitle = dSubtitle;
    this.noteCard = noteCard;
    this.profileBox = profileBox;
    this.toolbar = toolbar;
    this.tvProfileEmpty = tvProfileEmpty;
    this.tvScore = tvScore;
    this.tvStage = tvStage;
    this.tvTurns = tvTurns;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returned as LinearLayout, narrower than the View that ViewBinding declares.
    return rootView;
  }

  @NonNull
  public static ActivityFriendDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater turns none of the root's layout_ attributes into LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFriendDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate hands back the layout root itself, which bind needs.
    View root = inflater.inflate(R.layout.activity_friend_detail, parent, false);
    // A null parent together with attachToParent true ends in a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so when a view is missing the exception is thrown with the root
    // already inside parent.
    return bind(root);
  }

  /**
   * bind only looks views up and never inflates, so it also accepts a root inflated elsewhere from
   * the same layout.
   */
  @NonNull
  public static ActivityFriendDetailBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      id = R.id.avatarBox;
      // The assignment casts to the declared type, so a view with the right ID but another class
      // throws ClassCastException here instead of breaking out.
      FrameLayout avatarBox = ViewBindings.findChildViewById(rootView, id);
      if (avatarBox == null) {
        // Breaking skips the remaining lookups, so views after the first gap are never checked.
        break missingId;
      }

      id = R.id.btnNote;
      MaterialButton btnNote = ViewBindings.findChildViewById(rootView, id);
      if (btnNote == null) {
        break missingId;
      }

      id = R.id.btnProfile;
      MaterialButton btnProfile = ViewBindings.findChildViewById(rootView, id);
      if (btnProfile == null) {
        break missingId;
      }

      id = R.id.dAvatar;
      AvatarView dAvatar = ViewBindings.findChildViewById(rootView, id);
      if (dAvatar == null) {
        break missingId;
      }

      id = R.id.dName;
      TextView dName = ViewBindings.findChildViewById(rootView, id);
      if (dName == null) {
        break missingId;
      }

      id = R.id.dNote;
      TextView dNote = ViewBindings.findChildViewById(rootView, id);
      if (dNote == null) {
        break missingId;
      }

      id = R.id.dPill;
      TextView dPill = ViewBindings.findChildViewById(rootView, id);
      if (dPill == null) {
        break missingId;
      }

      id = R.id.dSubtitle;
      TextView dSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (dSubtitle == null) {
        break missingId;
      }

      id = R.id.noteCard;
      LinearLayout noteCard = ViewBindings.findChildViewById(rootView, id);
      if (noteCard == null) {
        break missingId;
      }

      id = R.id.profileBox;
      LinearLayout profileBox = ViewBindings.findChildViewById(rootView, id);
      if (profileBox == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvProfileEmpty;
      TextView tvProfileEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileEmpty == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tvStage;
      TextView tvStage = ViewBindings.findChildViewById(rootView, id);
      if (tvStage == null) {
        // Example: if tvStage is absent, id still holds R.id.tvStage when the block is left, and
        // the error text ends in :id/tvStage.
        break missingId;
      }

      id = R.id.tvTurns;
      TextView tvTurns = ViewBindings.findChildViewById(rootView, id);
      if (tvTurns == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root stops being a LinearLayout.
      return new ActivityFriendDetailBinding((LinearLayout) rootView, avatarBox, btnNote, btnProfile,
          dAvatar, dName, dNote, dPill, dSubtitle, noteCard, profileBox, toolbar, tvProfileEmpty,
          tvScore, tvStage, tvTurns);
    }
    // The message names the missing view by resource name so it can be found in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // No partly filled binding is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
