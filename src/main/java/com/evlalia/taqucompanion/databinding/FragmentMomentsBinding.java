/*
 * Holds typed references to the views of the fragment_moments layout, whose root is a
 * LinearLayout. Both inflate methods end in bind, which can also take an already inflated root.
 * bind looks up 10 required child views in a fixed order and throws with the resource name of the
 * first one missing. Only when all 10 are found does it build the binding through the private
 * constructor, so every public field is non-null.
 */
package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evlalia.taqucompanion.R;

public final class FragmentMomentsBinding implements ViewBinding {
  /**
   * Kept as LinearLayout because bind casts the root to that class; it is exposed only through
   * getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnRefresh;

  @NonNull
  public final TextView empty;

  @NonNull
  public final LinearLayout emptyBox;

  @NonNull
  public final TextView emptyHint;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final LinearLayout tabBar;

  @NonNull
  public final TextView tvCircleHint;

  @NonNull
  public final TextView tvCircleStat;

  /**
   * Private and reached only from bind after each lookup has succeeded, so no argument is checked
   * here.
   */
  private FragmentMomentsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnRefresh,
      @NonNull TextView empty, @NonNull LinearLayout emptyBox, @NonNull TextView emptyHint,
      @NonNull RecyclerView list, @NonNull ProgressBar loading, @NonNull SwipeRefreshLayout swipe,
      @NonNull LinearLayout tabBar, @NonNull TextView tvCircleHint, @NonNull TextView tvCircleStat) {
    this.rootView = rootView;
    this.btnRefresh = btnRefresh;
    this.empty = empty;
    this.emptyBox = emptyBox;
    this.emptyHint = emptyHint;
    this.list = list;
    this.loading = loading;
    this.swipe = swipe;
    this.tabBar = tabBar;
    this.tvCircleHint = tvCircleHint;
    this.tvCircleStat = tvCircleStat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent, which leaves the root detached and without parent
   * layout params.
   */
  @NonNull
  public static FragmentMomentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Calling this with attachToParent true and a null parent fails at parent.addView.
   */
  @NonNull
  public static FragmentMomentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that inflate returns the layout's own root rather than parent;
    // attaching is done by hand just below.
    View root = inflater.inflate(R.layout.fragment_moments, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Order matters only for the error: with both list and swipe absent, the exception names list,
   * because list is checked first.
   */
  @NonNull
  public static FragmentMomentsBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    // A break here skips the constructor and goes to the name lookup and throw after the block.
    missingId: {
      id = R.id.btnRefresh;
      // Returns null when no descendant of rootView has this ID; a view of a different class under
      // the ID fails the implicit cast instead.
      TextView btnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (btnRefresh == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.emptyBox;
      LinearLayout emptyBox = ViewBindings.findChildViewById(rootView, id);
      if (emptyBox == null) {
        break missingId;
      }

      id = R.id.emptyHint;
      TextView emptyHint = ViewBindings.findChildViewById(rootView, id);
      if (emptyHint == null) {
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

      id = R.id.tabBar;
      LinearLayout tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tvCircleHint;
      TextView tvCircleHint = ViewBindings.findChildViewById(rootView, id);
      if (tvCircleHint == null) {
        break missingId;
      }

      id = R.id.tvCircleStat;
      TextView tvCircleStat = ViewBindings.findChildViewById(rootView, id);
      if (tvCircleStat == null) {
        break missingId;
      }

      // Throws ClassCastException if bind was handed a root that is not a LinearLayout.
      return new FragmentMomentsBinding((LinearLayout) rootView, btnRefresh, empty, emptyBox,
          emptyHint, list, loading, swipe, tabBar, tvCircleHint, tvCircleStat);
    }
    // Builds a name such as com.evlalia.taqucompanion:id/tabBar from the int ID so the message
    // says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
