/*
 * Binds the settings_version layout, a LinearLayout root holding two FrameLayout children, so
 * callers get both as fields. The inflate overloads build the tree and delegate to bind. bind
 * requires both children and throws a NullPointerException naming the first one missing.
 */
package ru.rentaza.num.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

public final class SettingsVersionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout flAbout;

  @NonNull
  public final FrameLayout flInfo;

  private SettingsVersionBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout flAbout,
      @NonNull FrameLayout flInfo) {
    this.rootView = rootView;
    this.flAbout = flAbout;
    this.flInfo = flInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsVersionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent supplies layout params but is joined only through the explicit addView, and only
   * when attachToParent is true.
   */
  @NonNull
  public static SettingsVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * There are two lookups. If flAbout is found but flInfo is not, id is R.id.flInfo at the break
   * and the exception names it; if flAbout is absent, flInfo is never searched.
   */
  @NonNull
  public static SettingsVersionBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.flAbout;
      FrameLayout flAbout = ViewBindings.findChildViewById(rootView, id);
      if (flAbout == null) {
        break missingId;
      }

      id = R.id.flInfo;
      FrameLayout flInfo = ViewBindings.findChildViewById(rootView, id);
      if (flInfo == null) {
        break missingId;
      }

      // The root cast comes after both lookups, so a missing child is reported before a wrong root
      // type would be.
      return new SettingsVersionBinding((LinearLayout) rootView, flAbout, flInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
