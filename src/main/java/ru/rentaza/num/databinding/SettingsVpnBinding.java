/*
 * Binds the views of the settings_vpn layout to typed fields, so callers can reach a switch, three
 * buttons, a container, a progress bar and three text views without their own lookups. Either
 * inflate method creates the layout and hands the root to bind. bind looks up each child by id in
 * a fixed order and builds the binding only when all nine are found. Otherwise it throws a
 * NullPointerException naming the first missing id.
 */
package ru.rentaza.num.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

public final class SettingsVpnBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Switch autoconnect;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnDownloadOvpn;

  @NonNull
  public final Button connectVPN;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final ProgressBar pbUpdate;

  @NonNull
  public final TextView tvConnectInfo;

  @NonNull
  public final TextView tvConnectStats;

  @NonNull
  public final TextView tvUpdateInfo;

  /**
   * Private, so the only way to get an instance is through bind, which passes every view only
   * after a non-null check.
   */
  private SettingsVpnBinding(@NonNull ScrollView rootView, @NonNull Switch autoconnect,
      @NonNull Button btnCancel, @NonNull Button btnDownloadOvpn, @NonNull Button connectVPN,
      @NonNull LinearLayout container, @NonNull ProgressBar pbUpdate,
      @NonNull TextView tvConnectInfo, @NonNull TextView tvConnectStats,
      @NonNull TextView tvUpdateInfo) {
    this.rootView = rootView;
    this.autoconnect = autoconnect;
    this.btnCancel = btnCancel;
    this.btnDownloadOvpn = btnDownloadOvpn;
    this.connectVPN = connectVPN;
    this.container = container;
    this.pbUpdate = pbUpdate;
    this.tvConnectInfo = tvConnectInfo;
    this.tvConnectStats = tvConnectStats;
    this.tvUpdateInfo = tvUpdateInfo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsVpnBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the root is returned detached, and the caller must add
    // it to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsVpnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout root rather than the parent;
    // attaching is done by hand below. A true attachToParent with a null parent fails at addView
    // with NullPointerException.
    View root = inflater.inflate(R.layout.settings_vpn, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsVpnBinding bind(@NonNull View rootView) {
    // Each lookup records its id first, so the first missing view can be reported by name.
    int id;
    // A null lookup breaks out of this labeled block with id still holding the failed id. Success
    // returns from inside the block, so the code after it runs only for a missing view.
    missingId: {
      id = R.id.autoconnect;
      Switch autoconnect = ViewBindings.findChildViewById(rootView, id);
      if (autoconnect == null) {
        break missingId;
      }

      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnDownloadOvpn;
      Button btnDownloadOvpn = ViewBindings.findChildViewById(rootView, id);
      if (btnDownloadOvpn == null) {
        break missingId;
      }

      id = R.id.connectVPN;
      Button connectVPN = ViewBindings.findChildViewById(rootView, id);
      if (connectVPN == null) {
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

      id = R.id.tvConnectStats;
      TextView tvConnectStats = ViewBindings.findChildViewById(rootView, id);
      if (tvConnectStats == null) {
        break missingId;
      }

      id = R.id.tvUpdateInfo;
      TextView tvUpdateInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdateInfo == null) {
        break missingId;
      }

      // The views were found with rootView as the search root, so the bound fields all belong to
      // this one tree.
      return new SettingsVpnBinding((ScrollView) rootView, autoconnect, btnCancel, btnDownloadOvpn,
          connectVPN, container, pbUpdate, tvConnectInfo, tvConnectStats, tvUpdateInfo);
    }
    // getResourceName turns the numeric id into its full resource name. If only pbUpdate is
    // missing, the sixth check breaks, id is R.id.pbUpdate, and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
