/*
 * Binds the views of a subscription card into a FeedAdapter.SubscribeViewHolder by id and clears
 * them on unbind; the holder's constructor calls ButterKnife.bind, which runs this bind against
 * the inflated feed_list_card.
 */
package com.melrator.stream.Adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class FeedAdapter$SubscribeViewHolder$$ViewBinder<T extends FeedAdapter.SubscribeViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Ids and field names match the social-join binder one for one, since both holders read the same
   * layout. A missing id fails here through findRequiredView with an error quoting the field
   * description, and a view of the wrong class fails in castView.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_view, "field 'username'");
    target.username = finder.castView(view, R.id.title_view, "field 'username'");
    view = finder.findRequiredView(source, R.id.typeView, "field 'type'");
    target.type = finder.castView(view, R.id.typeView, "field 'type'");
    view = finder.findRequiredView(source, R.id.timeView, "field 'time'");
    target.time = finder.castView(view, R.id.timeView, "field 'time'");
    view = finder.findRequiredView(source, R.id.avatar, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.avatar, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.background_blurred_profile_pic, "field 'profileBackground'");
    target.profileBackground = finder.castView(view, R.id.background_blurred_profile_pic, "field 'profileBackground'");
    view = finder.findRequiredView(source, R.id.subscribeView, "field 'subscribe'");
    target.subscribe = finder.castView(view, R.id.subscribeView, "field 'subscribe'");
    view = finder.findRequiredView(source, R.id.feed_container, "field 'container'");
    target.container = finder.castView(view, R.id.feed_container, "field 'container'");
    view = finder.findRequiredView(source, R.id.feedFrame, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.feedFrame, "field 'cardView'");
  }

  /**
   * Sets each field back to null so the holder drops its view references.
   */
  @Override public void unbind(T target) {
    target.username = null;
    target.type = null;
    target.time = null;
    target.avatar = null;
    target.profileBackground = null;
    target.subscribe = null;
    target.container = null;
    target.cardView = null;
  }
}
