package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlalia.taqucompanion.R;
import com.evlalia.taqucompanion.util.AvatarView;

/**
 * Holds typed references to the views of one item_friend row, under a LinearLayout root. The
 * adapter swaps the root background for pinned rows.
 */
public final class ItemFriendBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AvatarView avatar;

  @NonNull
  public final LinearLayout flagBar;

  @NonNull
  public final ImageView icPin;

  @NonNull
  public final TextView lastMsg;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView note;

  @NonNull
  public final TextView pill;

  @NonNull
  public final TextView score;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView time;

  /**
   * Private, so a row binding exists only after every view has been found.
   */
  private ItemFriendBinding(@NonNull LinearLayout rootView, @NonNull AvatarView avatar,
      @NonNull LinearLayout flagBar, @NonNull ImageView icPin, @NonNull TextView lastMsg,
      @NonNull TextView name, @NonNull TextView note, @NonNull TextView pill,
      @NonNull TextView score, @NonNull TextView subtitle, @NonNull TextView time) {
    this.rootView = rootView;
    this.avatar = avatar;
    this.flagBar = flagBar;
    this.icPin = icPin;
    this.lastMsg = lastMsg;
    this.name = name;
    this.note = note;
    this.pill = pill;
    this.score = score;
    this.subtitle = subtitle;
    this.time = time;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFriendBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFriendBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The adapter passes the RecyclerView as parent for layout params, but the inflater never
    // attaches; RecyclerView adds the row itself.
    View root = inflater.inflate(R.layout.item_friend, parent, false);
    // A null parent with attachToParent true throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFriendBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      id = R.id.avatar;
      AvatarView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.flagBar;
      LinearLayout flagBar = ViewBindings.findChildViewById(rootView, id);
      if (flagBar == null) {
        break missingId;
      }

      id = R.id.icPin;
      ImageView icPin = ViewBindings.findChildViewById(rootView, id);
      if (icPin == null) {
        break missingId;
      }

      id = R.id.lastMsg;
      TextView lastMsg = ViewBindings.findChildViewById(rootView, id);
      if (lastMsg == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.note;
      TextView note = ViewBindings.findChildViewById(rootView, id);
      if (note == null) {
        break missingId;
      }

      id = R.id.pill;
      TextView pill = ViewBindings.findChildViewById(rootView, id);
      if (pill == null) {
        break missingId;
      }

      id = R.id.score;
      TextView score = ViewBindings.findChildViewById(rootView, id);
      if (score == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      return new ItemFriendBinding((LinearLayout) rootView, avatar, flagBar, icPin, lastMsg, name,
          note, pill, score, subtitle, time);
    }
    // The readable resource name goes into the error instead of the int.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
