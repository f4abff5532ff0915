/*
 * Binds the presenter_trailer layout: a CardView root holding a poster image, a linear container,
 * a single text view and a mask view. The inflate overloads create the tree, optionally add it to
 * a parent, and delegate to bind. bind checks the four children in a fixed order and throws a
 * NullPointerException naming the first absent one.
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
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

public final class PresenterTrailerBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Same object as rootView, obtained by cast; no id lookup is made for it.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView ivPoster;

  @NonNull
  public final LinearLayout llCardContainer;

  @NonNull
  public final TextView tvCardText;

  @NonNull
  public final View vMask;

  private PresenterTrailerBinding(@NonNull CardView rootView, @NonNull CardView cardView,
      @NonNull ImageView ivPoster, @NonNull LinearLayout llCardContainer,
      @NonNull TextView tvCardText, @NonNull View vMask) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.ivPoster = ivPoster;
    this.llCardContainer = llCardContainer;
    this.tvCardText = tvCardText;
    this.vMask = vMask;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PresenterTrailerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params during inflation; the root is added to it explicitly,
   * and only when attachToParent is true.
   */
  @NonNull
  public static PresenterTrailerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.presenter_trailer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root that is not a CardView fails with ClassCastException at the first cast, before any
   * child lookup. Otherwise the children are checked in the order ivPoster, llCardContainer,
   * tvCardText, vMask.
   */
  @NonNull
  public static PresenterTrailerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    CardView cardView = (CardView) rootView;

    int id;
    missingId: {
      id = R.id.ivPoster;
      ImageView ivPoster = ViewBindings.findChildViewById(rootView, id);
      if (ivPoster == null) {
        break missingId;
      }

      id = R.id.llCardContainer;
      LinearLayout llCardContainer = ViewBindings.findChildViewById(rootView, id);
      if (llCardContainer == null) {
        break missingId;
      }

      id = R.id.tvCardText;
      TextView tvCardText = ViewBindings.findChildViewById(rootView, id);
      if (tvCardText == null) {
        break missingId;
      }

      id = R.id.vMask;
      View vMask = ViewBindings.findChildViewById(rootView, id);
      if (vMask == null) {
        break missingId;
      }

      return new PresenterTrailerBinding((CardView) rootView, cardView, ivPoster, llCardContainer,
          tvCardText, vMask);
    }
    // id is whatever was assigned just before the failing lookup. For a tree lacking only vMask,
    // the message ends with the resource name of R.id.vMask.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
