/*
 * Holds typed references to the views of the fragment_me layout so callers can reach them without
 * doing their own lookups. A caller either inflates the layout through one of the inflate methods,
 * which both end in bind, or hands an already inflated root straight to bind. bind looks up each
 * of the 22 required child views by ID. It stops at the first one that is absent and throws with
 * that view's resource name; otherwise it builds the binding through the private constructor. The
 * result keeps the ScrollView root, returned by getRoot, next to one public final field per view,
 * so a built binding holds no null view.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.evlalia.taqucompanion.R;

/**
 * Final, with a private constructor that only bind calls, so each instance reflects one layout
 * tree that passed every lookup.
 */
public final class FragmentMeBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the root it receives to that class; it is kept private
   * and is reached through getRoot, which the ViewBinding interface requires.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnClearHistory;

  @NonNull
  public final MaterialButton btnSync;

  @NonNull
  public final LinearLayout fontBar;

  @NonNull
  public final LinearLayout historyBox;

  @NonNull
  public final LinearLayout imeBar;

  @NonNull
  public final TextView nFriends;

  @NonNull
  public final TextView nMessages;

  @NonNull
  public final TextView nQuick;

  @NonNull
  public final TextView nReply;

  @NonNull
  public final LinearLayout rowClearCache;

  @NonNull
  public final LinearLayout rowLogout;

  @NonNull
  public final LinearLayout rowUpdate;

  @NonNull
  public final MaterialSwitch swCopyBack;

  @NonNull
  public final TextView tvCacheValue;

  @NonNull
  public final TextView tvHistoryEmpty;

  @NonNull
  public final TextView tvImeNow;

  @NonNull
  public final TextView tvImeWarn;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final TextView tvServer;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvUpdateTag;

  @NonNull
  public final TextView tvUpdateValue;

  /**
   * Stores its arguments without checks, because bind calls it only after every lookup has
   * returned a non-null view.
   */
  private FragmentMeBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnClearHistory,
      @NonNull MaterialButton btnSync, @NonNull LinearLayout fontBar,
      @NonNull LinearLayout historyBox, @NonNull LinearLayout imeBar, @NonNull TextView nFriends,
      @NonNull TextView nMessages, @NonNull TextView nQuick, @NonNull TextView nReply,
      @NonNull LinearLayout rowClearCache, @NonNull LinearLayout rowLogout,
      @NonNull LinearLayout rowUpdate, @NonNull MaterialSwitch swCopyBack,
      @NonNull TextView tvCacheValue, @NonNull TextView tvHistoryEmpty, @NonNull TextView tvImeNow,
      @NonNull TextView tvImeWarn, @NonNull TextView tvLastSync, @NonNull TextView tvServer,
      @NonNull TextView tvStatus, @NonNull TextView tvUpdateTag, @NonNull TextView tvUpdateValue) {
    this.rootView = rootView;
    this.btnClearHistory = btnClearHistory;
    this.btnSync = btnSync;
    this.fontBar = fontBar;
    this.historyBox = historyBox;
    this.imeBar = imeBar;
    this.nFriends = nFriends;
    this.nMessages = nMessages;
    this.nQuick = nQuick;
    this.nReply = nReply;
    this.rowClearCache = rowClearCache;
    this.rowLogout = rowLogout;
    this.rowUpdate = rowUpdate;
    this.swCopyBack = swCopyBack;
    this.tvCacheValue = tvCacheValue;
    this.tvHistoryEmpty = tvHistoryEmpty;
    this.tvImeNow = tvImeNow;
    this.tvImeWarn = tvImeWarn;
    this.tvLastSync = tvLastSync;
    this.tvServer = tvServer;
    this.tvStatus = tvStatus;
    this.tvUpdateTag = tvUpdateTag;
    this.tvUpdateValue = tvUpdateValue;
  }

  /**
   * Returns the same ScrollView that bind received, narrowed from View so callers need no cast.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root takes no layout params from a container and is left
   * detached.
   */
  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent requires a non-null parent, because parent.addView is called on it.
   */
  @NonNull
  public static FragmentMeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching. With true, LayoutInflater.inflate returns the parent
    // instead of the inflated root, and bind would then search and cast the wrong view. Passing
    // parent still lets the root take its layout params from it.
    View root = inflater.inflate(R.layout.fragment_me, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing view throws with the root already added
    // to parent.
    return bind(root);
  }

  /**
   * Checks the views in a fixed order, from btnClearHistory down to tvUpdateValue. When several
   * are absent, only the first one checked is reported; with both tvServer and tvStatus missing,
   * for example, the message names tvServer.
   */
  @NonNull
  public static FragmentMeBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    // Each break jumps out of this labeled block to the lookup of the name and the throw below;
    // the block ends normally only by returning.
    missingId: {
      id = R.id.btnClearHistory;
      // findChildViewById searches the descendants of rootView for the ID and returns null when
      // none matches. The generic result is cast to the local variable's type, so a view of
      // another class under the same ID fails with ClassCastException rather than giving null.
      MaterialButton btnClearHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnClearHistory == null) {
        break missingId;
      }

      id = R.id.btnSync;
      MaterialButton btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.fontBar;
      LinearLayout fontBar = ViewBindings.findChildViewById(rootView, id);
      if (fontBar == null) {
        break missingId;
      }

      id = R.id.historyBox;
      LinearLayout historyBox = ViewBindings.findChildViewById(rootView, id);
      if (historyBox == null) {
        break missingId;
      }

      id = R.id.imeBar;
      LinearLayout imeBar = ViewBindings.findChildViewById(rootView, id);
      if (imeBar == null) {
        break missingId;
      }

      id = R.id.nFriends;
      TextView nFriends = ViewBindings.findChildViewById(rootView, id);
      if (nFriends == null) {
        break missingId;
      }

      id = R.id.nMessages;
      TextView nMessages = ViewBindings.findChildViewById(rootView, id);
      if (nMessages == null) {
        break missingId;
      }

      id = R.id.nQuick;
      TextView nQuick = ViewBindings.findChildViewById(rootView, id);
      if (nQuick == null) {
        break missingId;
      }

      id = R.id.nReply;
      TextView nReply = ViewBindings.findChildViewById(rootView, id);
      if (nReply == null) {
        break missingId;
      }

      id = R.id.rowClearCache;
      LinearLayout rowClearCache = ViewBindings.findChildViewById(rootView, id);
      if (rowClearCache == null) {
        break missingId;
      }

      id = R.id.rowLogout;
      LinearLayout rowLogout = ViewBindings.findChildViewById(rootView, id);
      if (rowLogout == null) {
        break missingId;
      }

      id = R.id.rowUpdate;
      LinearLayout rowUpdate = ViewBindings.findChildViewById(rootView, id);
      if (rowUpdate == null) {
        break missingId;
      }

      id = R.id.swCopyBack;
      MaterialSwitch swCopyBack = ViewBindings.findChildViewById(rootView, id);
      if (swCopyBack == null) {
        break missingId;
      }

      id = R.id.tvCacheValue;
      TextView tvCacheValue = ViewBindings.findChildViewById(rootView, id);
      if (tvCacheValue == null) {
        break missingId;
      }

      id = R.id.tvHistoryEmpty;
      TextView tvHistoryEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryEmpty == null) {
        break missingId;
      }

      id = R.id.tvImeNow;
      TextView tvImeNow = ViewBindings.findChildViewById(rootView, id);
      if (tvImeNow == null) {
        break missingId;
      }

      id = R.id.tvImeWarn;
      TextView tvImeWarn = ViewBindings.findChildViewById(rootView, id);
      if (tvImeWarn == null) {
        break missingId;
      }

      id = R.id.tvLastSync;
      TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tvServer;
      TextView tvServer = ViewBindings.findChildViewById(rootView, id);
      if (tvServer == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvUpdateTag;
      TextView tvUpdateTag = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateTag == null) {
        break missingId;
      }

      id = R.id.tvUpdateValue;
      TextView tvUpdateValue = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateValue == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root passed to bind is not a ScrollView.
      return new FragmentMeBinding((ScrollView) rootView, btnClearHistory, btnSync, fontBar,
          historyBox, imeBar, nFriends, nMessages, nQuick, nReply, rowClearCache, rowLogout,
          rowUpdate, swCopyBack, tvCacheValue, tvHistoryEmpty, tvImeNow, tvImeWarn, tvLastSync,
          tvServer, tvStatus, tvUpdateTag, tvUpdateValue);
    }
    // getResourceName turns the int ID into a package:type/entry name for the message, for example
    // com.evlalia.taqucompanion:id/btnSync.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is half built when this throws: the constructor runs only after all 22 lookups
    // succeed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
