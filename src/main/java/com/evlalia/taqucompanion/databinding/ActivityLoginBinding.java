/*
 * Gives the login screen typed, non-null handles on eleven views of activity_login and its
 * FrameLayout root. Instances come only from inflate or bind. inflate creates the tree unattached,
 * optionally adds it to parent, and then calls bind. bind looks up the IDs one by one and builds
 * the binding only when all of them were found; otherwise it throws, naming the first missing ID.
 */
package com.evlalia.taqucompanion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.evlalia.taqucompanion.R;

/**
 * Holds typed references to the views of activity_login, under a FrameLayout root that stacks the
 * form and the loading overlay. No field is ever null.
 */
public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnAdvanced;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnTest;

  @NonNull
  public final CheckBox cbRemember;

  @NonNull
  public final TextInputEditText etPwd;

  @NonNull
  public final TextInputEditText etServer;

  @NonNull
  public final FrameLayout loadingBox;

  @NonNull
  public final LinearLayout serverBox;

  @NonNull
  public final TextInputLayout tilPwd;

  @NonNull
  public final TextView tvLoading;

  @NonNull
  public final TextView tvManualHint;

  /**
   * Private, so every instance comes from bind with all eleven views present.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnAdvanced,
      @NonNull MaterialButton btnLogin, @NonNull MaterialButton btnTest,
      @NonNull CheckBox cbRemember, @NonNull TextInputEditText etPwd,
      @NonNull TextInputEditText etServer, @NonNull FrameLayout loadingBox,
      @NonNull LinearLayout serverBox, @NonNull TextInputLayout tilPwd, @NonNull TextView tvLoading,
      @NonNull TextView tvManualHint) {
    this.rootView = rootView;
    this.btnAdvanced = btnAdvanced;
    this.btnLogin = btnLogin;
    this.btnTest = btnTest;
    this.cbRemember = cbRemember;
    this.etPwd = etPwd;
    this.etServer = etServer;
    this.loadingBox = loadingBox;
    this.serverBox = serverBox;
    this.tilPwd = tilPwd;
    this.tvLoading = tvLoading;
    this.tvManualHint = tvManualHint;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Typed as FrameLayout rather than View, so callers get the root without casting.
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes produce no LayoutParams during inflation.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because it would then return parent instead of the
    // FrameLayout root.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // attachToParent set to true with a null parent throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root reaches bind after it has been attached, so a missing ID throws while the root is
    // already in parent.
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with id holding that view's ID.
    int id;
    missingId: {
      // The first absent view in this order is the one the error names.
      id = R.id.btnAdvanced;
      // The typed local casts what findChildViewById returns, so a view of the wrong class throws
      // ClassCastException rather than leaving the block.
      MaterialButton btnAdvanced = ViewBindings.findChildViewById(rootView, id);
      if (btnAdvanced == null) {
        break missingId;
      }

      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnTest;
      MaterialButton btnTest = ViewBindings.findChildViewById(rootView, id);
      if (btnTest == null) {
        break missingId;
      }

      id = R.id.cbRemember;
      // Passes for CheckBox or any subclass of it.
      CheckBox cbRemember = ViewBindings.findChildViewById(rootView, id);
      if (cbRemember == null) {
        break missingId;
      }

      id = R.id.etPwd;
      TextInputEditText etPwd = ViewBindings.findChildViewById(rootView, id);
      if (etPwd == null) {
        break missingId;
      }

      id = R.id.etServer;
      TextInputEditText etServer = ViewBindings.findChildViewById(rootView, id);
      if (etServer == null) {
        break missingId;
      }

      id = R.id.loadingBox;
      FrameLayout loadingBox = ViewBindings.findChildViewById(rootView, id);
      if (loadingBox == null) {
        break missingId;
      }

      id = R.id.serverBox;
      LinearLayout serverBox = ViewBindings.findChildViewById(rootView, id);
      if (serverBox == null) {
        break missingId;
      }

      id = R.id.tilPwd;
      TextInputLayout tilPwd = ViewBindings.findChildViewById(rootView, id);
      if (tilPwd == null) {
        break missingId;
      }

      id = R.id.tvLoading;
      TextView tvLoading = ViewBindings.findChildViewById(rootView, id);
      if (tvLoading == null) {
        break missingId;
      }

      id = R.id.tvManualHint;
      TextView tvManualHint = ViewBindings.findChildViewById(rootView, id);
      if (tvManualHint == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if activity_login's root stops being a
      // FrameLayout, even after every child lookup has passed.
      return new ActivityLoginBinding((FrameLayout) rootView, btnAdvanced, btnLogin, btnTest,
          cbRemember, etPwd, etServer, loadingBox, serverBox, tilPwd, tvLoading, tvManualHint);
    }
    // getResourceName gives the readable "package:id/name" form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Example: with tilPwd absent, id is R.id.tilPwd when the block ends and the text ends in
    // :id/tilPwd. Nothing is returned, so no field is ever seen null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
