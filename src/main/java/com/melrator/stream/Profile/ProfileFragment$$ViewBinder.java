/*
 * Attaches every view field of ProfileFragment to its view in an inflated layout, and attaches the
 * four click handlers for profile_pic, reel_layout, subscribe and blocked. bind looks up each id
 * in source through the Finder and casts the view to the field's declared type. unbind sets the
 * same fields back to null. bind has to run before the fragment reads any bound field, and after
 * unbind those fields must not be used.
 */
package com.melrator.stream.Profile;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

public class ProfileFragment$$ViewBinder<T extends ProfileFragment> implements ButterKnife.ViewBinder<T> {
  /**
   * Each lookup reuses the local view, so a click listener is attached to the view that was found
   * just before it. findRequiredView fails with the quoted description when an id is missing from
   * the layout, which makes a missing required view a bind-time error rather than a later null.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.recycler, "field 'recyclerView'");
    target.recyclerView = finder.castView(view, R.id.recycler, "field 'recyclerView'");
    // pullDownImage and notStreamingTV are the only lookups that use findOptionalView. A layout
    // without them leaves the fields null, and the fragment null-checks both before using them.
    view = finder.findOptionalView(source, R.id.pullDownImage, null);
    target.pullDownImage = finder.castView(view, R.id.pullDownImage, "field 'pullDownImage'");
    view = finder.findRequiredView(source, R.id.background_blur, "field 'backgroundBlur'");
    target.backgroundBlur = finder.castView(view, R.id.background_blur, "field 'backgroundBlur'");
    view = finder.findRequiredView(source, R.id.profile_pic, "field 'profilePic' and method 'profilePhotoClicked'");
    target.profilePic = finder.castView(view, R.id.profile_pic, "field 'profilePic'");
    // The debouncing listener passes only the first of several rapid clicks to the fragment
    // method, so one burst of taps cannot start the same action more than once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.profilePhotoClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.pulse_ring, "field 'pulseRing'");
    target.pulseRing = finder.castView(view, R.id.pulse_ring, "field 'pulseRing'");
    view = finder.findRequiredView(source, R.id.reel_image, "field 'reelImage'");
    target.reelImage = finder.castView(view, R.id.reel_image, "field 'reelImage'");
    view = finder.findRequiredView(source, R.id.reel_progress_wheel, "field 'reelProgressWheel'");
    target.reelProgressWheel = finder.castView(view, R.id.reel_progress_wheel, "field 'reelProgressWheel'");
    view = finder.findRequiredView(source, R.id.reel_layout, "field 'reelLayout' and method 'reelLayoutClicked'");
    target.reelLayout = finder.castView(view, R.id.reel_layout, "field 'reelLayout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.reelLayoutClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.banned, "field 'banned'");
    target.banned = finder.castView(view, R.id.banned, "field 'banned'");
    // mOverlayView is declared as a plain View, so it is assigned without a cast.
    view = finder.findRequiredView(source, R.id.overlay, "field 'mOverlayView'");
    target.mOverlayView = view;
    view = finder.findRequiredView(source, R.id.profile_data, "field 'profileData'");
    target.profileData = finder.castView(view, R.id.profile_data, "field 'profileData'");
    view = finder.findRequiredView(source, R.id.subscribe, "field 'subscribe' and method 'subscribeOnClick'");
    target.subscribe = finder.castView(view, R.id.subscribe, "field 'subscribe'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.subscribeOnClick();
      }
    });
    view = finder.findRequiredView(source, R.id.value_name, "field 'name'");
    target.name = finder.castView(view, R.id.value_name, "field 'name'");
    view = finder.findRequiredView(source, R.id.value_location, "field 'location'");
    target.location = finder.castView(view, R.id.value_location, "field 'location'");
    view = finder.findRequiredView(source, R.id.location_layout, "field 'locationLayout'");
    target.locationLayout = finder.castView(view, R.id.location_layout, "field 'locationLayout'");
    view = finder.findRequiredView(source, R.id.info_layout, "field 'infoLayout'");
    target.infoLayout = finder.castView(view, R.id.info_layout, "field 'infoLayout'");
    view = finder.findOptionalView(source, R.id.notStreamingTV, null);
    target.notStreaming = finder.castView(view, R.id.notStreamingTV, "field 'notStreaming'");
    view = finder.findRequiredView(source, R.id.blocked, "field 'blockedLayout' and method 'blockedClicked'");
    target.blockedLayout = finder.castView(view, R.id.blocked, "field 'blockedLayout'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.blockedClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.verified_badge, "field 'verifiedBadge'");
    target.verifiedBadge = finder.castView(view, R.id.verified_badge, "field 'verifiedBadge'");
  }

  /**
   * Clears all twenty fields that bind set, which drops the fragment's references to the views.
   * Nothing here removes the click listeners.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.recyclerView = null;
    target.pullDownImage = null;
    target.backgroundBlur = null;
    target.profilePic = null;
    target.pulseRing = null;
    target.reelImage = null;
    target.reelProgressWheel = null;
    target.reelLayout = null;
    target.banned = null;
    target.mOverlayView = null;
    target.profileData = null;
    target.subscribe = null;
    target.name = null;
    target.location = null;
    target.locationLayout = null;
    target.infoLayout = null;
    target.notStreaming = null;
    target.blockedLayout = null;
    target.verifiedBadge = null;
  }
}
