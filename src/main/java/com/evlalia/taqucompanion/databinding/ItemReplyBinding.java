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

/**
 * Holds typed references to the views of one item_reply card, under a LinearLayout root. Every
 * field is required.
 */
public final class ItemReplyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView answer;

  @NonNull
  public final TextView category;

  @NonNull
  public final TextView hits;

  @NonNull
  public final TextView icCopy;

  @NonNull
  public final ImageView pin;

  @NonNull
  public final TextView question;

  @NonNull
  public final TextView variantHint;

  /**
   * Private, so that instances come only from bind.
   */
  private ItemReplyBinding(@NonNull LinearLayout rootView, @NonNull TextView answer,
      @NonNull TextView category, @NonNull TextView hits, @NonNull TextView icCopy,
      @NonNull ImageView pin, @NonNull TextView question, @NonNull TextView variantHint) {
    this.rootView = rootView;
    this.answer = answer;
    this.category = category;
    this.hits = hits;
    this.icCopy = icCopy;
    this.pin = pin;
    this.question = question;
    this.variantHint = variantHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReplyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, because attaching would make the inflater return parent.
    View root = inflater.inflate(R.layout.item_reply, parent, false);
    // This throws a NullPointerException when attachToParent is true and parent is null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReplyBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      id = R.id.answer;
      TextView answer = ViewBindings.findChildViewById(rootView, id);
      if (answer == null) {
        break missingId;
      }

      id = R.id.category;
      TextView category = ViewBindings.findChildViewById(rootView, id);
      if (category == null) {
        break missingId;
      }

      id = R.id.hits;
      TextView hits = ViewBindings.findChildViewById(rootView, id);
      if (hits == null) {
        break missingId;
      }

      id = R.id.icCopy;
      TextView icCopy = ViewBindings.findChildViewById(rootView, id);
      if (icCopy == null) {
        break missingId;
      }

      id = R.id.pin;
      ImageView pin = ViewBindings.findChildViewById(rootView, id);
      if (pin == null) {
        break missingId;
      }

      id = R.id.question;
      TextView question = ViewBindings.findChildViewById(rootView, id);
      if (question == null) {
        break missingId;
      }

      id = R.id.variantHint;
      TextView variantHint = ViewBindings.findChildViewById(rootView, id);
      if (variantHint == null) {
        break missingId;
      }

      // This throws ClassCastException if the root of item_reply is not a LinearLayout.
      return new ItemReplyBinding((LinearLayout) rootView, answer, category, hits, icCopy, pin,
          question, variantHint);
    }
    // The resource name replaces the int ID in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
