/*
 * Binds the settings_torrents layout, a ScrollView root holding two buttons, a linear container, a
 * progress bar and two text views. The inflate overloads create the tree, optionally add it to a
 * parent, and hand it to bind. bind resolves all six children by id in field order before building
 * the holder. If any child is absent, it throws a NullPointerException carrying that id's resource
 * name, and the children after it are never searched.
 */
package ru.rentaza.num.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

public final class SettingsTorrentsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Each view field below is non-null once construction succeeds, because bind refuses to build
   * the holder if any lookup returns null.
   */
  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnInstall;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ProgressBar pbUpdate;

  @NonNull
  public final TextView tvConnectInfo;

  @NonNull
  public final TextView tvUpdateInfo;

  private SettingsTorrentsBinding(@NonNull ScrollView rootView, @NonNull Button btnCancel,
      @NonNull Button btnInstall, @NonNull LinearLayout container, @NonNull ProgressBar pbUpdate,
      @NonNull TextView tvConnectInfo, @NonNull TextView tvUpdateInfo) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnInstall = btnInstall;
    this.container = container;
    this.pbUpdate = pbUpdate;
    this.tvConnectInfo = tvConnectInfo;
    this.tvUpdateInfo = tvUpdateInfo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsTorrentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is used only for layout params during inflation. The explicit addView attaches the
   * root only when attachToParent is true, and the tree is bound in either case.
   */
  @NonNull
  public static SettingsTorrentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_torrents, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is btnCancel, btnInstall, container, pbUpdate, tvConnectInfo, tvUpdateInfo. If,
   * say, btnInstall is found but container is missing, id equals R.id.container at the break and
   * the last three are never looked up.
   */
  @NonNull
  public static SettingsTorrentsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnInstall;
      Button btnInstall = ViewBindings.findChildViewById(rootView, id);
      if (btnInstall == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.pbUpdate;
      ProgressBar pbUpdate = ViewBindings.findChildViewById(rootView, id);
      if (pbUpdate == null) {
        break missingId;
      }

      id = R.id.tvConnectInfo;
      TextView tvConnectInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectInfo == null) {
        break missingId;
      }

      id = R.id.tvUpdateInfo;
      TextView tvUpdateInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateInfo == null) {
        break missingId;
      }

      // The root is cast only after all six lookups succeed. A root of the wrong type that is also
      // missing a child therefore reports the missing id, not a ClassCastException.
      return new SettingsTorrentsBinding((ScrollView) rootView, btnCancel, btnInstall, container,
          pbUpdate, tvConnectInfo, tvUpdateInfo);
    }
    // Reached only through a break, so id names the first child whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
