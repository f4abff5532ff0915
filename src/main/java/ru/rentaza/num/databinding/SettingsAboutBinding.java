/*
 * Binds the settings_about layout, a ScrollView root holding four image views and one text view,
 * so callers can reach them as fields. The inflate overloads build the tree and pass it to bind.
 * bind resolves each child by id in field order and throws a NullPointerException with the
 * resource name of the first one it cannot find. The root is exposed both through getRoot and
 * through the scroll field.
 */
package ru.rentaza.num.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.rentaza.num.R;

public final class SettingsAboutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageView boosty;

  /**
   * Same object as rootView, taken by cast inside bind rather than found by id.
   */
  @NonNull
  public final ScrollView scroll;

  @NonNull
  public final ImageView tbank;

  @NonNull
  public final ImageView telegram;

  @NonNull
  public final TextView tvTelegram;

  @NonNull
  public final ImageView yandex;

  private SettingsAboutBinding(@NonNull ScrollView rootView, @NonNull ImageView boosty,
      @NonNull ScrollView scroll, @NonNull ImageView tbank, @NonNull ImageView telegram,
      @NonNull TextView tvTelegram, @NonNull ImageView yandex) {
    this.rootView = rootView;
    this.boosty = boosty;
    this.scroll = scroll;
    this.tbank = tbank;
    this.telegram = telegram;
    this.tvTelegram = tvTelegram;
    this.yandex = yandex;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation uses the parent for layout params without attaching. addView is called only when
   * attachToParent is true, after which the tree is bound.
   */
  @NonNull
  public static SettingsAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.settings_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The root is cast only after the first image lookup succeeds. So with a root of the wrong type
   * whose first image is also missing, the caller gets the missing-view exception rather than a
   * ClassCastException.
   */
  @NonNull
  public static SettingsAboutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.boosty;
      ImageView boosty = ViewBindings.findChildViewById(rootView, id);
      if (boosty == null) {
        break missingId;
      }

      // Reached only once the first lookup has passed; a root that is not a ScrollView throws
      // ClassCastException here.
      ScrollView scroll = (ScrollView) rootView;

      id = R.id.tbank;
      ImageView tbank = ViewBindings.findChildViewById(rootView, id);
      if (tbank == null) {
        break missingId;
      }

      id = R.id.telegram;
      ImageView telegram = ViewBindings.findChildViewById(rootView, id);
      if (telegram == null) {
        break missingId;
      }

      id = R.id.tvTelegram;
      TextView tvTelegram = ViewBindings.findChildViewById(rootView, id);
      if (tvTelegram == null) {
        break missingId;
      }

      id = R.id.yandex;
      ImageView yandex = ViewBindings.findChildViewById(rootView, id);
      if (yandex == null) {
        break missingId;
      }

      return new SettingsAboutBinding((ScrollView) rootView, boosty, scroll, tbank, telegram,
          tvTelegram, yandex);
    }
    // Turns the failing integer id into its resource name for the message. For example, a tree
    // lacking only the text view yields the name of R.id.tvTelegram.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
