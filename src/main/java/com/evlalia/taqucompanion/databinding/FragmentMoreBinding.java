/*
 * Holds typed references to the five views of the fragment_more layout under a ScrollView root.
 * Both inflate methods delegate to bind, which finds each view by ID in a fixed order. It throws
 * with the first missing view's resource name, or else builds a binding whose fields are all
 * non-null.
 */
package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlalia.taqucompanion.R;

public final class FragmentMoreBinding implements ViewBinding {
  /**
   * Private and cast to ScrollView in bind; callers reach it through getRoot.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout rowMe;

  @NonNull
  public final LinearLayout rowMoreUpdate;

  @NonNull
  public final LinearLayout rowQuick;

  @NonNull
  public final TextView tvMoreUpdateTag;

  @NonNull
  public final TextView tvMoreVersion;

  /**
   * Called only from bind once all five lookups are non-null.
   */
  private FragmentMoreBinding(@NonNull ScrollView rootView, @NonNull LinearLayout rowMe,
      @NonNull LinearLayout rowMoreUpdate, @NonNull LinearLayout rowQuick,
      @NonNull TextView tvMoreUpdateTag, @NonNull TextView tvMoreVersion) {
    this.rootView = rootView;
    this.rowMe = rowMe;
    this.rowMoreUpdate = rowMoreUpdate;
    this.rowQuick = rowQuick;
    this.tvMoreUpdateTag = tvMoreUpdateTag;
    this.tvMoreVersion = tvMoreVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching needs a non-null parent, since addView is called on it when attachToParent is true.
   */
  @NonNull
  public static FragmentMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with false so the call returns this layout's root rather than parent, then attaches
    // by hand if asked.
    View root = inflater.inflate(R.layout.fragment_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run from rowMe to tvMoreVersion, so if rowQuick and tvMoreVersion are both absent the
   * error names rowQuick.
   */
  @NonNull
  public static FragmentMoreBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      id = R.id.rowMe;
      LinearLayout rowMe = ViewBindings.findChildViewById(rootView, id);
      if (rowMe == null) {
        break missingId;
      }

      id = R.id.rowMoreUpdate;
      LinearLayout rowMoreUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowMoreUpdate == null) {
        break missingId;
      }

      id = R.id.rowQuick;
      LinearLayout rowQuick = ViewBindings.findChildViewById(rootView, id);
      if (rowQuick == null) {
        break missingId;
      }

      id = R.id.tvMoreUpdateTag;
      TextView tvMoreUpdateTag = ViewBindings.findChildViewById(rootView, id);
      if (tvMoreUpdateTag == null) {
        break missingId;
      }

      id = R.id.tvMoreVersion;
      TextView tvMoreVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvMoreVersion == null) {
        break missingId;
      }

      // The ScrollView cast throws ClassCastException for any other root class.
      return new FragmentMoreBinding((ScrollView) rootView, rowMe, rowMoreUpdate, rowQuick,
          tvMoreUpdateTag, tvMoreVersion);
    }
    // Converts the int ID of the missing view into its package:type/entry resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
