/*
 * Binds the torrent_item_cl layout, a ConstraintLayout root holding an info line, an image view,
 * an optional bitrate container and seven text views, with the root also exposed as btnTorrPlay.
 * The inflate overloads build the tree and pass it to bind. bind casts the root, then looks up
 * children by id in field order. Every child except llBitrate is required, and the first required
 * child missing causes a NullPointerException naming its resource. llBitrate is stored as null
 * when absent, and that absence never prevents the holder from being built.
 */
package ru.rentaza.num.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

public final class TorrentItemClBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, taken by cast rather than id lookup, so it can never be reported
   * missing.
   */
  @NonNull
  public final ConstraintLayout btnTorrPlay;

  @NonNull
  public final LinearLayout infoLine;

  @NonNull
  public final ImageView ivViewed;

  /**
   * The only field that may be null: it holds null whenever the inflated tree has no view with
   * R.id.llBitrate, so callers must check it before use.
   */
  @Nullable
  public final LinearLayout llBitrate;

  @NonNull
  public final TextView tvBitrate;

  @NonNull
  public final TextView tvTorrDate;

  @NonNull
  public final TextView tvTorrDownload;

  @NonNull
  public final TextView tvTorrName;

  @NonNull
  public final TextView tvTorrSize;

  @NonNull
  public final TextView tvTorrSource;

  @NonNull
  public final TextView tvTorrUpload;

  private TorrentItemClBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout btnTorrPlay, @NonNull LinearLayout infoLine,
      @NonNull ImageView ivViewed, @Nullable LinearLayout llBitrate, @NonNull TextView tvBitrate,
      @NonNull TextView tvTorrDate, @NonNull TextView tvTorrDownload,
      @NonNull TextView tvTorrName, @NonNull TextView tvTorrSize, @NonNull TextView tvTorrSource,
      @NonNull TextView tvTorrUpload) {
    this.rootView = rootView;
    this.btnTorrPlay = btnTorrPlay;
    this.infoLine = infoLine;
    this.ivViewed = ivViewed;
    this.llBitrate = llBitrate;
    this.tvBitrate = tvBitrate;
    this.tvTorrDate = tvTorrDate;
    this.tvTorrDownload = tvTorrDownload;
    this.tvTorrName = tvTorrName;
    this.tvTorrSize = tvTorrSize;
    this.tvTorrSource = tvTorrSource;
    this.tvTorrUpload = tvTorrUpload;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TorrentItemClBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent provides layout params during inflation but is joined only through addView, and
   * only when attachToParent is true.
   */
  @NonNull
  public static TorrentItemClBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.torrent_item_cl, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root cast comes first, so a root that is not a ConstraintLayout fails with
   * ClassCastException before any lookup. Required children are then checked in order: infoLine,
   * ivViewed, tvBitrate, tvTorrDate, tvTorrDownload, tvTorrName, tvTorrSize, tvTorrSource,
   * tvTorrUpload.
   */
  @NonNull
  public static TorrentItemClBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      ConstraintLayout btnTorrPlay = (ConstraintLayout) rootView;

      id = R.id.infoLine;
      LinearLayout infoLine = ViewBindings.findChildViewById(rootView, id);
      if (infoLine == null) {
        break missingId;
      }

      id = R.id.ivViewed;
      ImageView ivViewed = ViewBindings.findChildViewById(rootView, id);
      if (ivViewed == null) {
        break missingId;
      }

      // Optional: not present in every layout variant.
      LinearLayout llBitrate = ViewBindings.findChildViewById(rootView, R.id.llBitrate);

      // id is not assigned at the optional lookup above but only here. So a missing llBitrate
      // never changes the id reported, and if tvBitrate is absent the message names
      // R.id.tvBitrate.
      id = R.id.tvBitrate;
      TextView tvBitrate = ViewBindings.findChildViewById(rootView, id);
      if (tvBitrate == null) {
        break missingId;
      }

      id = R.id.tvTorrDate;
      TextView tvTorrDate = ViewBindings.findChildViewById(rootView, id);
      if (tvTorrDate == null) {
        break missingId;
      }

      id = R.id.tvTorrDownload;
      TextView tvTorrDownload = ViewBindings.findChildViewById(rootView, id);
      if (tvTorrDownload == null) {
        break missingId;
      }

      id = R.id.tvTorrName;
      TextView tvTorrName = ViewBindings.findChildViewById(rootView, id);
      if (tvTorrName == null) {
        break missingId;
      }

      id = R.id.tvTorrSize;
      TextView tvTorrSize = ViewBindings.findChildViewById(rootView, id);
      if (tvTorrSize == null) {
        break missingId;
      }

      id = R.id.tvTorrSource;
      TextView tvTorrSource = ViewBindings.findChildViewById(rootView, id);
      if (tvTorrSource == null) {
        break missingId;
      }

      id = R.id.tvTorrUpload;
      TextView tvTorrUpload = ViewBindings.findChildViewById(rootView, id);
      if (tvTorrUpload == null) {
        break missingId;
      }

      // Reached only when all nine required lookups succeed; llBitrate may still be null here and
      // is passed through unchanged.
      return new TorrentItemClBinding((ConstraintLayout) rootView, btnTorrPlay, infoLine, ivViewed,
          llBitrate, tvBitrate, tvTorrDate, tvTorrDownload, tvTorrName, tvTorrSize, tvTorrSource,
          tvTorrUpload);
    }
    // Reached only through a break, so id names the first required child whose lookup returned
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
