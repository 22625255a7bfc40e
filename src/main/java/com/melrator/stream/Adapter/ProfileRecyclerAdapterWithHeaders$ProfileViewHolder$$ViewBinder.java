/*
 * Fills the six view fields of a ProfileViewHolder by looking each one up by resource id in the
 * given source and casting it to the field's type; unbind sets the same six fields back to null so
 * the holder drops its view references.
 */
package com.melrator.stream.Adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class ProfileRecyclerAdapterWithHeaders$ProfileViewHolder$$ViewBinder<T extends ProfileRecyclerAdapterWithHeaders.ProfileViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup uses findRequiredView, so an id missing from the layout makes binding fail, and
   * the quoted field name in the error points to the holder field concerned.
   */
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.numSubscribed, "field 'subscribed'");
    target.subscribed = finder.castView(view, R.id.numSubscribed, "field 'subscribed'");
    view = finder.findRequiredView(source, R.id.numSubscribers, "field 'subscribers'");
    target.subscribers = finder.castView(view, R.id.numSubscribers, "field 'subscribers'");
    view = finder.findRequiredView(source, R.id.blocked_layout, "field 'blockedLayout'");
    target.blockedLayout = finder.castView(view, R.id.blocked_layout, "field 'blockedLayout'");
    view = finder.findRequiredView(source, R.id.blocked_count, "field 'blockedCount'");
    target.blockedCount = finder.castView(view, R.id.blocked_count, "field 'blockedCount'");
    view = finder.findRequiredView(source, R.id.profileNumStreams, "field 'streams'");
    target.streams = finder.castView(view, R.id.profileNumStreams, "field 'streams'");
    view = finder.findRequiredView(source, R.id.value_bio, "field 'bio'");
    target.bio = finder.castView(view, R.id.value_bio, "field 'bio'");
  }

  /**
   * Clears exactly the fields that bind assigned.
   */
  @Override public void unbind(T target) {
    target.subscribed = null;
    target.subscribers = null;
    target.blockedLayout = null;
    target.blockedCount = null;
    target.streams = null;
    target.bio = null;
  }
}
