/*
 * Binds the fifteen view fields of a ProfileDialogFragment to views looked up by resource id in an
 * inflated layout, and attaches click listeners to three of those views that call the fragment's
 * handler methods. bind must run after the layout is inflated and before any field is read. unbind
 * nulls every field that bind assigned.
 */
package com.melrator.stream.Profile;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

/**
 * T is bounded to ProfileDialogFragment and the binder sits in the same package, so it can assign
 * the fragment's package-private fields and call its package-private click handlers directly.
 */
public class ProfileDialogFragment$$ViewBinder<T extends ProfileDialogFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each view is first looked up as a required view and then cast to the field's declared type.
   * The quoted description names the field, and the method when there is one, in the error raised
   * if the id is missing or the cast fails.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Lookups run in field order, so the first missing id stops binding and leaves the remaining
    // fields unassigned.
    view = finder.findRequiredView(source, R.id.value_name, "field 'nameText'");
    target.nameText = finder.castView(view, R.id.value_name, "field 'nameText'");
    view = finder.findRequiredView(source, R.id.value_username, "field 'usernameText'");
    target.usernameText = finder.castView(view, R.id.value_username, "field 'usernameText'");
    view = finder.findRequiredView(source, R.id.value_location, "field 'locationText'");
    target.locationText = finder.castView(view, R.id.value_location, "field 'locationText'");
    view = finder.findRequiredView(source, R.id.value_bio, "field 'bioText'");
    target.bioText = finder.castView(view, R.id.value_bio, "field 'bioText'");
    view = finder.findRequiredView(source, R.id.profileNumStreams, "field 'streamCountText'");
    target.streamCountText = finder.castView(view, R.id.profileNumStreams, "field 'streamCountText'");
    view = finder.findRequiredView(source, R.id.numSubscribed, "field 'subscribedCountText'");
    target.subscribedCountText = finder.castView(view, R.id.numSubscribed, "field 'subscribedCountText'");
    view = finder.findRequiredView(source, R.id.numSubscribers, "field 'subscribersCountText'");
    target.subscribersCountText = finder.castView(view, R.id.numSubscribers, "field 'subscribersCountText'");
    view = finder.findRequiredView(source, R.id.profile_pic, "field 'circularProfilePic'");
    target.circularProfilePic = finder.castView(view, R.id.profile_pic, "field 'circularProfilePic'");
    view = finder.findRequiredView(source, R.id.background_blurred_profile_pic, "field 'blurredBackgroundProfilePic'");
    target.blurredBackgroundProfilePic = finder.castView(view, R.id.background_blurred_profile_pic, "field 'blurredBackgroundProfilePic'");
    // One lookup serves both the subscribeButton field and the subscribeOnClick handler, so the
    // listener goes on the view already found.
    view = finder.findRequiredView(source, R.id.subscribe_button, "field 'subscribeButton' and method 'subscribeOnClick'");
    target.subscribeButton = finder.castView(view, R.id.subscribe_button, "field 'subscribeButton'");
    // DebouncingOnClickListener ignores further debounced clicks until the current one has been
    // dispatched, so a fast double tap calls subscribeOnClick once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.subscribeOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.location_icon, "field 'locationIcon'");
    target.locationIcon = finder.castView(view, R.id.location_icon, "field 'locationIcon'");
    // The field and the handler share the name goToProfile; the listener calls the method, not the
    // field.
    view = finder.findRequiredView(source, R.id.go_to_profile, "field 'goToProfile' and method 'goToProfile'");
    target.goToProfile = finder.castView(view, R.id.go_to_profile, "field 'goToProfile'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.goToProfile();
        }
      });
    view = finder.findRequiredView(source, R.id.about_me, "field 'aboutMeLayout'");
    target.aboutMeLayout = finder.castView(view, R.id.about_me, "field 'aboutMeLayout'");
    view = finder.findRequiredView(source, R.id.blocked, "field 'block' and method 'blockButton'");
    target.block = finder.castView(view, R.id.blocked, "field 'block'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.blockButton();
        }
      });
    view = finder.findRequiredView(source, R.id.verified_badge, "field 'verifiedBadge'");
    target.verifiedBadge = finder.castView(view, R.id.verified_badge, "field 'verifiedBadge'");
  }

  /**
   * Only the field references are cleared. The click listeners set in bind remain attached to the
   * views themselves.
   */
  @Override public void unbind(T target) {
    target.nameText = null;
    target.usernameText = null;
    target.locationText = null;
    target.bioText = null;
    target.streamCountText = null;
    target.subscribedCountText = null;
    target.subscribersCountText = null;
    target.circularProfilePic = null;
    target.blurredBackgroundProfilePic = null;
    target.subscribeButton = null;
    target.locationIcon = null;
    target.goToProfile = null;
    target.aboutMeLayout = null;
    target.block = null;
    target.verifiedBadge = null;
  }
}
