/*
 * Looks up the six views a user row needs in the inflated row view and assigns them to the
 * holder's fields, then clears those fields again on unbind. Each lookup is required, so a layout
 * missing any of the IDs fails in bind with the quoted field name in the message. castView
 * converts each found View to the field's declared type.
 */
package com.melrator.stream.Adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melrator.stream.R;
import com.melrator.stream.Views.ForegroundImageButton;

public class UserRecyclerAdapter$UserViewHolder$$ViewBinder<T extends UserRecyclerAdapter.UserViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.usernameView, "field 'username'");
    target.username = finder.castView(view, R.id.usernameView, "field 'username'");
    view = finder.findRequiredView(source, R.id.subscribeView, "field 'subscribe'");
    target.subscribe = finder.castView(view, R.id.subscribeView, "field 'subscribe'");
    view = finder.findRequiredView(source, R.id.locationView, "field 'location'");
    target.location = finder.castView(view, R.id.locationView, "field 'location'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.click_to_profile, "field 'container'");
    target.container = finder.castView(view, R.id.click_to_profile, "field 'container'");
    view = finder.findRequiredView(source, R.id.user_container, "field 'userContainer'");
    target.userContainer = finder.castView(view, R.id.user_container, "field 'userContainer'");
  }

  /**
   * Nulls every bound field so the holder stops referencing the row's views; the fields must be
   * bound again before use.
   */
  @Override public void unbind(T target) {
    target.username = null;
    target.subscribe = null;
    target.location = null;
    target.avatar = null;
    target.container = null;
    target.userContainer = null;
  }
}
