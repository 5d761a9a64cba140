package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.evlalia.taqucompanion.R;

/**
 * Holds typed references to the views of sheet_note, under a vertical LinearLayout root. etNote is
 * a direct child of that root, so its layout params are LinearLayout ones.
 */
public final class SheetNoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final EditText etNote;

  @NonNull
  public final EditText etType;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final LinearLayout typeBar;

  /**
   * Instances come only from bind, which has already found all six views.
   */
  private SheetNoteBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnSave, @NonNull EditText etNote, @NonNull EditText etType,
      @NonNull TextView tvTitle, @NonNull LinearLayout typeBar) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.etNote = etNote;
    this.etType = etType;
    this.tvTitle = tvTitle;
    this.typeBar = typeBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetNoteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is not asked to attach; that would make it return parent.
    View root = inflater.inflate(R.layout.sheet_note, parent, false);
    // attachToParent true with a null parent ends in a NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetNoteBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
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

      id = R.id.etNote;
      EditText etNote = ViewBindings.findChildViewById(rootView, id);
      if (etNote == null) {
        break missingId;
      }

      id = R.id.etType;
      EditText etType = ViewBindings.findChildViewById(rootView, id);
      if (etType == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.typeBar;
      LinearLayout typeBar = ViewBindings.findChildViewById(rootView, id);
      if (typeBar == null) {
        break missingId;
      }

      // This throws ClassCastException if sheet_note no longer has a LinearLayout root.
      return new SheetNoteBinding((LinearLayout) rootView, btnCancel, btnSave, etNote, etType,
          tvTitle, typeBar);
    }
    // The message names the view by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
