/*
 * Holds typed references to the eight views of the fragment_reply layout beneath a LinearLayout
 * root. The inflate overloads inflate that layout and pass the root to bind. bind looks up each
 * view by ID in a fixed order and throws with the first missing one's resource name. If every
 * lookup succeeds, it builds the binding. The fields and their types mirror FragmentQuickBinding,
 * so code written against one matches the other apart from the class and layout.
 */
package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.evlalia.taqucompanion.R;

public final class FragmentReplyBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; bind casts the incoming root to LinearLayout before it
   * lands here.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout catBar;

  @NonNull
  public final TextView empty;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final ExtendedFloatingActionButton fab;

  @NonNull
  public final TextView icClear;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final SwipeRefreshLayout swipe;

  /**
   * Only bind calls this, and only after every lookup returned a non-null view, so nothing is
   * checked here.
   */
  private FragmentReplyBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout catBar,
      @NonNull TextView empty, @NonNull EditText etSearch, @NonNull ExtendedFloatingActionButton fab,
      @NonNull TextView icClear, @NonNull RecyclerView list, @NonNull ProgressBar loading,
      @NonNull SwipeRefreshLayout swipe) {
    this.rootView = rootView;
    this.catBar = catBar;
    this.empty = empty;
    this.etSearch = etSearch;
    this.fab = fab;
    this.icClear = icClear;
    this.list = list;
    this.loading = loading;
    this.swipe = swipe;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root is inflated without container layout params and stays detached.
   */
  @NonNull
  public static FragmentReplyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching requires a non-null parent, because parent.addView is called when attachToParent is
   * true.
   */
  @NonNull
  public static FragmentReplyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot true would return parent rather than this layout's root, so
    // attaching is done separately below.
    View root = inflater.inflate(R.layout.fragment_reply, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Views are checked from catBar through swipe; if icClear and loading are both absent, the
   * exception names icClear.
   */
  @NonNull
  public static FragmentReplyBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    // Any failed lookup breaks to the throw after the block, so a partly found set of views never
    // reaches the constructor.
    missingId: {
      id = R.id.catBar;
      LinearLayout catBar = ViewBindings.findChildViewById(rootView, id);
      if (catBar == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.etSearch;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.fab;
      // Null when no descendant of rootView carries this ID; a view of another class under it
      // throws ClassCastException instead.
      ExtendedFloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.icClear;
      TextView icClear = ViewBindings.findChildViewById(rootView, id);
      if (icClear == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      // The cast fails with ClassCastException for a root that is not a LinearLayout.
      return new FragmentReplyBinding((LinearLayout) rootView, catBar, empty, etSearch, fab, icClear,
          list, loading, swipe);
    }
    // Converts the int ID to its package:type/entry resource name so the message names the missing
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
