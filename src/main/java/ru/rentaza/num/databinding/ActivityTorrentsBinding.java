/*
 * Binds the activity_torrents layout to typed fields. inflate creates the view tree and hands it
 * to bind, which looks up each required child by id and builds the holder. If a child is missing,
 * bind throws, naming the first one it cannot find. The root is a FrameLayout that serves as both
 * getRoot() and activityTorrents.
 */
package ru.rentaza.num.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

/**
 * Typed handles to the views of activity_torrents; the root also hosts the wait fragments.
 */
public final class ActivityTorrentsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout activityTorrents;

  @NonNull
  public final ViewPager pagerTorrents;

  @NonNull
  public final TextView torrInfoLine;

  @NonNull
  public final LinearLayout torrInfoView;

  private ActivityTorrentsBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout activityTorrents, @NonNull ViewPager pagerTorrents, @NonNull TextView torrInfoLine, @NonNull LinearLayout torrInfoView) {
    this.rootView = rootView;
    this.activityTorrents = activityTorrents;
    this.pagerTorrents = pagerTorrents;
    this.torrInfoLine = torrInfoLine;
    this.torrInfoView = torrInfoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTorrentsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTorrentsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach false still lets parent shape the layout params, and returns the new
    // view itself; it is added to parent by hand below.
    View root = inflater.inflate(R.layout.activity_torrents, parent, false);
    // attachToParent true with a null parent fails on addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTorrentsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // Each lookup stores its id first, so a break leaves id naming the missing view; only a full
    // match returns.
    missingId: {
      id = R.id.pagerTorrents;
      ViewPager pagerTorrents = ViewBindings.findChildViewById(rootView, id);
      if (pagerTorrents == null) {
        break missingId;
      }

      id = R.id.torrInfoLine;
      TextView torrInfoLine = ViewBindings.findChildViewById(rootView, id);
      if (torrInfoLine == null) {
        break missingId;
      }

      id = R.id.torrInfoView;
      LinearLayout torrInfoView = ViewBindings.findChildViewById(rootView, id);
      if (torrInfoView == null) {
        break missingId;
      }

      // The root must be a FrameLayout or the cast throws; it fills two fields.
      return new ActivityTorrentsBinding((FrameLayout) rootView, (FrameLayout) rootView, pagerTorrents, torrInfoLine, torrInfoView);
    }
    // For a missing torrInfoLine the message ends with its full resource name,
    // package:id/torrInfoLine.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
