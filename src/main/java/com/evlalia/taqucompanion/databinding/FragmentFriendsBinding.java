/*
 * Builds a FragmentFriendsBinding for the fragment_friends layout, either by inflating that layout
 * or by wrapping a view tree that already exists. Both inflate overloads end in bind. bind looks
 * up the twelve views under the root in a fixed order. It either returns a binding that holds all
 * of them or throws, naming the first view it could not find. The instance keeps no state beyond
 * these final references, so each binding stays tied to the one view tree it was built from.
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

import com.google.android.material.button.MaterialButton;
import com.evlalia.taqucompanion.R;

/**
 * Holds typed references to the views of fragment_friends, under a LinearLayout root. All twelve
 * fields are required and never null after bind returns.
 */
public final class FragmentFriendsBinding implements ViewBinding {
  /**
   * getRoot is the only way out for this reference, and it returns the same LinearLayout that bind
   * cast.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * btnAdd and btnSort are typed as TextView, so the assignment in bind throws ClassCastException
   * if the view under either ID is not a TextView or a subclass of it.
   */
  @NonNull
  public final TextView btnAdd;

  @NonNull
  public final MaterialButton btnOrderCancel;

  @NonNull
  public final MaterialButton btnOrderDone;

  @NonNull
  public final TextView btnSort;

  @NonNull
  public final TextView empty;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final TextView icClear;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final LinearLayout orderBar;

  @NonNull
  public final LinearLayout sortBar;

  @NonNull
  public final SwipeRefreshLayout swipe;

  /**
   * Stores the references without checking them; bind has already rejected every null before it
   * gets here.
   */
  private FragmentFriendsBinding(@NonNull LinearLayout rootView, @NonNull TextView btnAdd,
      @NonNull MaterialButton btnOrderCancel, @NonNull MaterialButton btnOrderDone,
      @NonNull TextView btnSort, @NonNull TextView empty, @NonNull EditText etSearch,
      @NonNull TextView icClear, @NonNull RecyclerView list, @NonNull ProgressBar loading,
      @NonNull LinearLayout orderBar, @NonNull LinearLayout sortBar,
      @NonNull SwipeRefreshLayout swipe) {
    this.rootView = rootView;
    this.btnAdd = btnAdd;
    this.btnOrderCancel = btnOrderCancel;
    this.btnOrderDone = btnOrderDone;
    this.btnSort = btnSort;
    this.empty = empty;
    this.etSearch = etSearch;
    this.icClear = icClear;
    this.list = list;
    this.loading = loading;
    this.orderBar = orderBar;
    this.sortBar = sortBar;
    this.swipe = swipe;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFriendsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFriendsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so that inflate returns the layout root itself. Parent is still
    // passed so the root gets layout params for that container.
    View root = inflater.inflate(R.layout.fragment_friends, parent, false);
    // When attaching, the binding still wraps the inflated root, not parent. A null parent here
    // throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so if a view is missing, the exception is thrown with the root
    // already added to parent.
    return bind(root);
  }

  /**
   * For example, if rootView holds every ID except loading, the lookups from btnAdd through list
   * succeed. id is then set to R.id.loading, the break skips the constructor, and the message
   * names loading.
   */
  @NonNull
  public static FragmentFriendsBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      // The checks run in field order, so only the first absent view is named.
      id = R.id.btnAdd;
      TextView btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btnOrderCancel;
      MaterialButton btnOrderCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnOrderCancel == null) {
        break missingId;
      }

      id = R.id.btnOrderDone;
      MaterialButton btnOrderDone = ViewBindings.findChildViewById(rootView, id);
      if (btnOrderDone == null) {
        break missingId;
      }

      id = R.id.btnSort;
      TextView btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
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

      id = R.id.orderBar;
      LinearLayout orderBar = ViewBindings.findChildViewById(rootView, id);
      if (orderBar == null) {
        break missingId;
      }

      id = R.id.sortBar;
      LinearLayout sortBar = ViewBindings.findChildViewById(rootView, id);
      if (sortBar == null) {
        break missingId;
      }

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      // This cast throws ClassCastException if fragment_friends has another root type.
      return new FragmentFriendsBinding((LinearLayout) rootView, btnAdd, btnOrderCancel,
          btnOrderDone, btnSort, empty, etSearch, icClear, list, loading, orderBar, sortBar, swipe);
    }
    // Turns the int ID into its full resource name so the message points to the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is built on this path, so a caller never receives one with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
