/*
 * Fills a UserViewHolder's fields from a row view. container, username, location, avatar and
 * subscribe must be present in the layout, while rank and totalLikes are optional. unbind clears
 * all seven fields again.
 */
package com.melrator.stream.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.melrator.stream.R;
import com.melrator.stream.Views.ForegroundImageButton;

public class LeaderboardRecyclerAdapter$UserViewHolder$$ViewBinder<T extends LeaderboardRecyclerAdapter.UserViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.user_container, "field 'container'");
    target.container = finder.castView(view, R.id.user_container, "field 'container'");
    view = finder.findRequiredView(source, R.id.usernameView, "field 'username'");
    target.username = finder.castView(view, R.id.usernameView, "field 'username'");
    view = finder.findRequiredView(source, R.id.locationView, "field 'location'");
    target.location = finder.castView(view, R.id.locationView, "field 'location'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.subscribeView, "field 'subscribe'");
    target.subscribe = finder.castView(view, R.id.subscribeView, "field 'subscribe'");
    // findOptionalView returns null instead of failing when the id is absent, so rank and
    // totalLikes can stay null. onBindViewHolder checks both for null before touching them.
    view = finder.findOptionalView(source, R.id.rank, null);
    target.rank = finder.castView(view, R.id.rank, "field 'rank'");
    view = finder.findOptionalView(source, R.id.likes, null);
    target.totalLikes = finder.castView(view, R.id.likes, "field 'totalLikes'");
  }

  /**
   * Drops every view reference set in bind, the optional ones included.
   */
  @Override public void unbind(T target) {
    target.container = null;
    target.username = null;
    target.location = null;
    target.avatar = null;
    target.subscribe = null;
    target.rank = null;
    target.totalLikes = null;
  }
}
