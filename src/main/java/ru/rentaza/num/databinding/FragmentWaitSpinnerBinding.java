/*
 * Binds fragment_wait_spinner to typed fields: inflate builds the tree and passes it to bind. bind
 * finds spinnerView, logoImageView and statusTextView in that order and stops at the first one
 * absent, throwing with its resource name. The root must be a FrameLayout.
 */
package ru.rentaza.num.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

/**
 * Typed handles to the views of fragment_wait_spinner; all three are direct children of the FrameLayout root.
 */
public final class FragmentWaitSpinnerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Kept as a plain View, so any view type with this id satisfies bind.
   */
  @NonNull
  public final View spinnerView;

  @NonNull
  public final ImageView logoImageView;

  @NonNull
  public final TextView statusTextView;

  private FragmentWaitSpinnerBinding(@NonNull FrameLayout rootView, @NonNull View spinnerView, @NonNull ImageView logoImageView, @NonNull TextView statusTextView) {
    this.rootView = rootView;
    this.spinnerView = spinnerView;
    this.logoImageView = logoImageView;
    this.statusTextView = statusTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWaitSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWaitSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; addView below attaches the view when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_wait_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWaitSpinnerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // If logoImageView is missing, id still holds R.id.logoImageView at the break and
    // statusTextView is never looked up.
    missingId: {
      id = R.id.spinnerView;
      View spinnerView = ViewBindings.findChildViewById(rootView, id);
      if (spinnerView == null) {
        break missingId;
      }

      id = R.id.logoImageView;
      ImageView logoImageView = ViewBindings.findChildViewById(rootView, id);
      if (logoImageView == null) {
        break missingId;
      }

      id = R.id.statusTextView;
      TextView statusTextView = ViewBindings.findChildViewById(rootView, id);
      if (statusTextView == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed.
      return new FragmentWaitSpinnerBinding((FrameLayout) rootView, spinnerView, logoImageView, statusTextView);
    }
    // getResourceName gives the package, type and entry, as package:id/statusTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
