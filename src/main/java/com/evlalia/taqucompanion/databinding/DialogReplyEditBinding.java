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
 * Holds typed references to the views of dialog_reply_edit, under a LinearLayout root. Its edit
 * fields are looked up through the ScrollView that holds them.
 */
public final class DialogReplyEditBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final LinearLayout catBar;

  @NonNull
  public final EditText etAnswer;

  @NonNull
  public final EditText etCategory;

  @NonNull
  public final EditText etQuestion;

  @NonNull
  public final EditText etVariants;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private, so only a fully checked set of views can make a binding.
   */
  private DialogReplyEditBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnSave, @NonNull LinearLayout catBar, @NonNull EditText etAnswer,
      @NonNull EditText etCategory, @NonNull EditText etQuestion, @NonNull EditText etVariants,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnSave = btnSave;
    this.catBar = catBar;
    this.etAnswer = etAnswer;
    this.etCategory = etCategory;
    this.etQuestion = etQuestion;
    this.etVariants = etVariants;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogReplyEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogReplyEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the returned view is the root bind expects.
    View root = inflater.inflate(R.layout.dialog_reply_edit, parent, false);
    // Calling with attachToParent true and a null parent throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogReplyEditBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      // Only the first missing view in this sequence is reported.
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

      id = R.id.catBar;
      LinearLayout catBar = ViewBindings.findChildViewById(rootView, id);
      if (catBar == null) {
        break missingId;
      }

      id = R.id.etAnswer;
      EditText etAnswer = ViewBindings.findChildViewById(rootView, id);
      if (etAnswer == null) {
        break missingId;
      }

      id = R.id.etCategory;
      EditText etCategory = ViewBindings.findChildViewById(rootView, id);
      if (etCategory == null) {
        break missingId;
      }

      id = R.id.etQuestion;
      EditText etQuestion = ViewBindings.findChildViewById(rootView, id);
      if (etQuestion == null) {
        break missingId;
      }

      id = R.id.etVariants;
      EditText etVariants = ViewBindings.findChildViewById(rootView, id);
      if (etVariants == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new DialogReplyEditBinding((LinearLayout) rootView, btnCancel, btnSave, catBar,
          etAnswer, etCategory, etQuestion, etVariants, tvTitle);
    }
    // The error text carries the resource name rather than the int ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
