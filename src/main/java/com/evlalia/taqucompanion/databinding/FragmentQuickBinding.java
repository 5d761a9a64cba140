/*
 * Holds typed references to the eight views of the fragment_quick layout, with a LinearLayout
 * root. Both inflate overloads finish in bind, which can also wrap a root inflated elsewhere. bind
 * finds the views by ID in a fixed order, throws naming the first one missing, and otherwise
 * builds the binding through the private constructor. The view set and types match
 * FragmentReplyBinding; only the layout resource differs.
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

public final class FragmentQuickBinding implements ViewBinding {
  /**
   * Cast from the bound root to LinearLayout in bind and returned by getRoot.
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
   * Stores without checks, because bind calls it only after all eight lookups returned non-null
   * views.
   */
  private FragmentQuickBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout catBar,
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
   * Passes a null parent and false, leaving the inflated root detached.
   */
  @NonNull
  public static FragmentQuickBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent with a null parent fails at parent.addView.
   */
  @NonNull
  public static FragmentQuickBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here because with true inflate would return parent, and bind would
    // look for the views under the wrong root.
    View root = inflater.inflate(R.layout.fragment_quick, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Runs after any addView, so when a view is missing the exception comes with the root already
    // attached.
    return bind(root);
  }

  /**
   * The checks run from catBar to swipe; with etSearch and list both absent, for example, the
   * exception names etSearch.
   */
  @NonNull
  public static FragmentQuickBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    // Every failed lookup breaks out to the throw after this block; completing all checks returns
    // from inside it.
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
      // Gives null if no descendant has the ID; a view of another class under it fails the cast to
      // EditText instead.
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.fab;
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

      // The cast throws ClassCastException when the root given to bind is not a LinearLayout.
      return new FragmentQuickBinding((LinearLayout) rootView, catBar, empty, etSearch, fab, icClear,
          list, loading, swipe);
    }
    // The resource name, such as com.evlalia.taqucompanion:id/fab, tells which required view was
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
