/*
 * Binds the torrent_item layout, a LinearLayout root holding an image view and seven text views,
 * with the root also exposed as btnTorrPlay. The inflate overloads create the tree, optionally add
 * it to a parent, and delegate to bind. bind casts the root first, then resolves the eight
 * children by id in field order. It either returns a holder with every field set or throws a
 * NullPointerException carrying the resource name of the first absent child.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

public final class TorrentItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: the whole root is cast into this field, so it is never searched by id
   * and cannot cause the missing-view exception.
   */
  @NonNull
  public final LinearLayout btnTorrPlay;

  @NonNull
  public final ImageView ivViewed;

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

  private TorrentItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnTorrPlay,
      @NonNull ImageView ivViewed, @NonNull TextView tvBitrate, @NonNull TextView tvTorrDate,
      @NonNull TextView tvTorrDownload, @NonNull TextView tvTorrName,
      @NonNull TextView tvTorrSize, @NonNull TextView tvTorrSource, @NonNull TextView tvTorrUpload) {
    this.rootView = rootView;
    this.btnTorrPlay = btnTorrPlay;
    this.ivViewed = ivViewed;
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
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TorrentItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation uses the parent only for layout params. The root joins the parent through addView
   * when attachToParent is true, and the tree is bound either way.
   */
  @NonNull
  public static TorrentItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.torrent_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookup order is ivViewed, tvBitrate, tvTorrDate, tvTorrDownload, tvTorrName, tvTorrSize,
   * tvTorrSource, tvTorrUpload. For example, with the first three present and tvTorrDownload
   * absent, id is R.id.tvTorrDownload at the break and the last four are skipped.
   */
  @NonNull
  public static TorrentItemBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      // Happens before any id is assigned, so a root that is not a LinearLayout throws
      // ClassCastException without any child being searched.
      LinearLayout btnTorrPlay = (LinearLayout) rootView;

      id = R.id.ivViewed;
      ImageView ivViewed = ViewBindings.findChildViewById(rootView, id);
      if (ivViewed == null) {
        break missingId;
      }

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

      // rootView and btnTorrPlay are the same object passed twice, so getRoot() and btnTorrPlay
      // always agree.
      return new TorrentItemBinding((LinearLayout) rootView, btnTorrPlay, ivViewed, tvBitrate,
          tvTorrDate, tvTorrDownload, tvTorrName, tvTorrSize, tvTorrSource, tvTorrUpload);
    }
    // id always holds the value set just before the failing lookup, so the message names exactly
    // the child that broke the chain.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
