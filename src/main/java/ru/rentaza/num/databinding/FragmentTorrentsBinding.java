/*
 * Binds fragment_torrents: inflate builds the view tree and passes it to bind. bind needs one
 * child, rvTorrents, under a FrameLayout root, and throws with its resource name when it is
 * absent.
 */
package ru.rentaza.num.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.recyclerview.widget.RecyclerView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

/**
 * Typed handles to the views of fragment_torrents.
 */
public final class FragmentTorrentsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView rvTorrents;

  private FragmentTorrentsBinding(@NonNull FrameLayout rootView, @NonNull RecyclerView rvTorrents) {
    this.rootView = rootView;
    this.rvTorrents = rvTorrents;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTorrentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTorrentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached here, so the inflated view, not parent, is returned; addView attaches it when
    // asked.
    View root = inflater.inflate(R.layout.fragment_torrents, parent, false);
    // A null parent with attachToParent true throws here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTorrentsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id keeps R.id.rvTorrents if the lookup fails, so the message below names it.
    missingId: {
      id = R.id.rvTorrents;
      RecyclerView rvTorrents = ViewBindings.findChildViewById(rootView, id);
      if (rvTorrents == null) {
        break missingId;
      }

      // A root of any type other than FrameLayout fails on this cast.
      return new FragmentTorrentsBinding((FrameLayout) rootView, rvTorrents);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
