/*
 * Binds the views of the presenter_entity_collection layout, whose root is a CardView, into final
 * fields so callers reach a poster image, a container, three text views and a mask view without
 * repeated lookups. Either inflate overload builds the view tree and passes it to bind. bind looks
 * up each required child by id in a fixed order and either builds the holder or throws, naming the
 * first absent id. The fields never change after construction, and each one refers to a view
 * inside the single tree returned by getRoot.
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

public final class PresenterEntityCollectionBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * Same object as rootView: the root itself serves as the card, so it is taken by a cast rather
   * than by an id lookup, and it can never be the cause of the missing-view exception.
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
  public final TextView tvCert;

  @NonNull
  public final TextView tvRate;

  @NonNull
  public final View vMask;

  private PresenterEntityCollectionBinding(@NonNull CardView rootView, @NonNull CardView cardView,
      @NonNull ImageView ivPoster, @NonNull LinearLayout llCardContainer,
      @NonNull TextView tvCardText, @NonNull TextView tvCert, @NonNull TextView tvRate,
      @NonNull View vMask) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.ivPoster = ivPoster;
    this.llCardContainer = llCardContainer;
    this.tvCardText = tvCardText;
    this.tvCert = tvCert;
    this.tvRate = tvRate;
    this.vMask = vMask;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static PresenterEntityCollectionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is handed to the inflater with attachment off, which lets the new root take layout
   * params from it. Joining the parent happens only through the explicit addView below, and the
   * binding is returned whether or not that happens.
   */
  @NonNull
  public static PresenterEntityCollectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.presenter_entity_collection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in field order. For example, if ivPoster and llCardContainer are found but
   * tvCardText is not, id still holds R.id.tvCardText at the break, so the exception names that id
   * and tvCert, tvRate and vMask are never searched.
   */
  @NonNull
  public static PresenterEntityCollectionBinding bind(@NonNull View rootView) {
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

      id = R.id.tvCert;
      TextView tvCert = ViewBindings.findChildViewById(rootView, id);
      if (tvCert == null) {
        break missingId;
      }

      id = R.id.tvRate;
      TextView tvRate = ViewBindings.findChildViewById(rootView, id);
      if (tvRate == null) {
        break missingId;
      }

      id = R.id.vMask;
      View vMask = ViewBindings.findChildViewById(rootView, id);
      if (vMask == null) {
        break missingId;
      }

      // rootView and cardView are passed as the same object cast twice, so getRoot() and cardView
      // always agree.
      return new PresenterEntityCollectionBinding((CardView) rootView, cardView, ivPoster,
          llCardContainer, tvCardText, tvCert, tvRate, vMask);
    }
    // Reached only through a break, so id always holds the last value assigned before the failed
    // lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
