package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.evlalia.taqucompanion.R;

/**
 * Holds typed references to the views of dialog_profile_edit, under a LinearLayout root. The ten
 * fields sit in a ScrollView, which is found through the root like any other view.
 */
public final class DialogProfileEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final EditText etAge;

  @NonNull
  public final EditText etBio;

  @NonNull
  public final EditText etCity;

  @NonNull
  public final EditText etHeight;

  @NonNull
  public final EditText etInterests;

  @NonNull
  public final EditText etNickname;

  @NonNull
  public final EditText etOccupation;

  @NonNull
  public final EditText etSignature;

  @NonNull
  public final EditText etTags;

  @NonNull
  public final EditText etWeight;

  /**
   * Reached only from bind, once all twelve views are known to exist.
   */
  private DialogProfileEditBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnSave, @NonNull EditText etAge, @NonNull EditText etBio,
      @NonNull EditText etCity, @NonNull EditText etHeight, @NonNull EditText etInterests,
      @NonNull EditText etNickname, @NonNull EditText etOccupation, @NonNull EditText etSignature,
      @NonNull EditText etTags, @NonNull EditText etWeight) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.etAge = etAge;
    this.etBio = etBio;
    this.etCity = etCity;
    this.etHeight = etHeight;
    this.etInterests = etInterests;
    this.etNickname = etNickname;
    this.etOccupation = etOccupation;
    this.etSignature = etSignature;
    this.etTags = etTags;
    this.etWeight = etWeight;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogProfileEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogProfileEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false: bind needs the layout root, not parent.
    View root = inflater.inflate(R.layout.dialog_profile_edit, parent, false);
    // With attachToParent true and no parent, this fails with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogProfileEditBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      // The lookups run in field order, so the error names the first absent view in that order.
      id = R.id.btnCancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.etAge;
      EditText etAge = ViewBindings.findChildViewById(rootView, id);
      if (etAge == null) {
        break missingId;
      }

      id = R.id.etBio;
      EditText etBio = ViewBindings.findChildViewById(rootView, id);
      if (etBio == null) {
        break missingId;
      }

      id = R.id.etCity;
      EditText etCity = ViewBindings.findChildViewById(rootView, id);
      if (etCity == null) {
        break missingId;
      }

      id = R.id.etHeight;
      EditText etHeight = ViewBindings.findChildViewById(rootView, id);
      if (etHeight == null) {
        break missingId;
      }

      id = R.id.etInterests;
      EditText etInterests = ViewBindings.findChildViewById(rootView, id);
      if (etInterests == null) {
        break missingId;
      }

      id = R.id.etNickname;
      EditText etNickname = ViewBindings.findChildViewById(rootView, id);
      if (etNickname == null) {
        break missingId;
      }

      id = R.id.etOccupation;
      EditText etOccupation = ViewBindings.findChildViewById(rootView, id);
      if (etOccupation == null) {
        break missingId;
      }

      id = R.id.etSignature;
      EditText etSignature = ViewBindings.findChildViewById(rootView, id);
      if (etSignature == null) {
        break missingId;
      }

      id = R.id.etTags;
      EditText etTags = ViewBindings.findChildViewById(rootView, id);
      if (etTags == null) {
        break missingId;
      }

      id = R.id.etWeight;
      EditText etWeight = ViewBindings.findChildViewById(rootView, id);
      if (etWeight == null) {
        break missingId;
      }

      return new DialogProfileEditBinding((LinearLayout) rootView, btnCancel, btnSave, etAge, etBio,
          etCity, etHeight, etInterests, etNickname, etOccupation, etSignature, etTags, etWeight);
    }
    // The message shows the resource name so the failing entry can be found in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
