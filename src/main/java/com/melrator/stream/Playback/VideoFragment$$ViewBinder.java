/*
 * Binds a VideoFragment's view fields and click handlers to the views of an inflated layout, and
 * clears those fields again. bind finds each id in the source with the finder, casts the view to
 * the field's declared type and assigns it. For clickable ids it then attaches a listener that
 * calls a fragment method. Some ids are required and the rest optional, so one binder serves
 * layouts that hold only some of the views. unbind undoes every assignment made by bind.
 */
package com.melrator.stream.Playback;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

public class VideoFragment$$ViewBinder<T extends VideoFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The views found with findRequiredView (text_like, text_watch, watchProgressBar, surface,
    // playback_frame, and player_overlay further down) must exist in every layout. If one is
    // missing, the lookup fails with an error that quotes the given field description, so the
    // fragment uses these fields without null checks.
    view = finder.findRequiredView(source, R.id.text_like, "field 'watchLikesText'");
    target.watchLikesText = finder.castView(view, R.id.text_like, "field 'watchLikesText'");
    view = finder.findRequiredView(source, R.id.text_watch, "field 'watchViewersText'");
    target.watchViewersText = finder.castView(view, R.id.text_watch, "field 'watchViewersText'");
    view = finder.findRequiredView(source, R.id.watchProgressBar, "field 'spinner'");
    target.spinner = finder.castView(view, R.id.watchProgressBar, "field 'spinner'");
    view = finder.findRequiredView(source, R.id.surface, "field 'mSurfaceView'");
    target.mSurfaceView = finder.castView(view, R.id.surface, "field 'mSurfaceView'");
    view = finder.findRequiredView(source, R.id.playback_frame, "field 'mSurfaceFrame'");
    target.mSurfaceFrame = finder.castView(view, R.id.playback_frame, "field 'mSurfaceFrame'");
    // Optional lookups pass null as the description and return null when the id is absent. The
    // cast then leaves the field null, which is why VideoFragment checks fields such as
    // detailsLikes, watchCurrent and subscribeButton before using them.
    view = finder.findOptionalView(source, R.id.clickable_layout, null);
    target.clickableLayout = finder.castView(view, R.id.clickable_layout, "field 'clickableLayout'");
    // The listener is attached only when the view exists, so a layout without this view leaves the
    // handler unwired instead of failing.
    if (view != null) {
      // DebouncingOnClickListener forwards to doClick but suppresses rapid repeated clicks, so one
      // tap calls layoutOnClick once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.layoutOnClick();
        }
      });
    }
    // Each floating button below follows the same pattern: bind the field, then route clicks to
    // the matching fragment method.
    view = finder.findOptionalView(source, R.id.button_chat_land, null);
    target.chatFloatingButton = finder.castView(view, R.id.button_chat_land, "field 'chatFloatingButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.chatOnClick();
        }
      });
    }
    // The share, flag and like handlers are each shared by two views: the floating button bound
    // here and the box button bound later from button_share_box, button_flag_box and
    // button_like_box. Both layouts therefore reach the same fragment logic.
    view = finder.findOptionalView(source, R.id.button_share_land, null);
    target.shareFloatingButton = finder.castView(view, R.id.button_share_land, "field 'shareFloatingButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.shareLandOnClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_flag_land, null);
    target.flagFloatingButton = finder.castView(view, R.id.button_flag_land, "field 'flagFloatingButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.flagOnClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_home_land, null);
    target.homeFloatingButton = finder.castView(view, R.id.button_home_land, "field 'homeFloatingButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.landHomeOnClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_like_land, null);
    target.likeFloatingButton = finder.castView(view, R.id.button_like_land, "field 'likeFloatingButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.likeOnClick();
        }
      });
    }
    // Tapping the profile image opens the profile dialog. onCreateView loads the picture into this
    // view only when the device is not in portrait.
    view = finder.findOptionalView(source, R.id.image_profile, null);
    target.playbackProfileImage = finder.castView(view, R.id.image_profile, "field 'playbackProfileImage'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.showProfileDialog();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.bar_top, null);
    target.topBar = finder.castView(view, R.id.bar_top, "field 'topBar'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.topBarOnClick();
        }
      });
    }
    // sideBar and detailsBox are optional and get no click handler; the fragment only animates
    // them and changes their visibility.
    view = finder.findOptionalView(source, R.id.bar_side, null);
    target.sideBar = finder.castView(view, R.id.bar_side, "field 'sideBar'");
    view = finder.findOptionalView(source, R.id.box_details, null);
    target.detailsBox = finder.castView(view, R.id.box_details, "field 'detailsBox'");
    view = finder.findOptionalView(source, R.id.button_subscribe, null);
    target.subscribeButton = finder.castView(view, R.id.button_subscribe, "field 'subscribeButton'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.subscribeOnClick();
        }
      });
    }
    // chat_badge is assigned without castView because the field is declared as a plain View; it
    // serves only as the anchor for the fragment's BadgeView.
    view = finder.findOptionalView(source, R.id.chat_badge, null);
    target.chatBadgeView = view;
    view = finder.findOptionalView(source, R.id.details_location, null);
    target.detailsLocation = finder.castView(view, R.id.details_location, "field 'detailsLocation'");
    view = finder.findOptionalView(source, R.id.details_likes, null);
    target.detailsLikes = finder.castView(view, R.id.details_likes, "field 'detailsLikes'");
    view = finder.findOptionalView(source, R.id.watch_current, null);
    target.watchCurrent = finder.castView(view, R.id.watch_current, "field 'watchCurrent'");
    view = finder.findOptionalView(source, R.id.watch_total, null);
    target.watchTotal = finder.castView(view, R.id.watch_total, "field 'watchTotal'");
    view = finder.findOptionalView(source, R.id.details_location_icon, null);
    target.detailsLocationIcon = finder.castView(view, R.id.details_location_icon, "field 'detailsLocationIcon'");
    view = finder.findOptionalView(source, R.id.view_likes_container_listview, null);
    target.viewLikesListView = finder.castView(view, R.id.view_likes_container_listview, "field 'viewLikesListView'");
    view = finder.findOptionalView(source, R.id.notify_location_layout, null);
    target.notifyLocationLayout = finder.castView(view, R.id.notify_location_layout, "field 'notifyLocationLayout'");
    view = finder.findOptionalView(source, R.id.notify_location_icon, null);
    target.notifyLocationImage = finder.castView(view, R.id.notify_location_icon, "field 'notifyLocationImage'");
    view = finder.findOptionalView(source, R.id.notify_location_text, null);
    target.notifyLocationText = finder.castView(view, R.id.notify_location_text, "field 'notifyLocationText'");
    view = finder.findOptionalView(source, R.id.stream_title, null);
    target.streamTitle = finder.castView(view, R.id.stream_title, "field 'streamTitle'");
    // player_overlay is the one required view bound after the optional ones, and updateOverlay
    // uses it without a null check.
    view = finder.findRequiredView(source, R.id.player_overlay, "field 'playerOverlayView'");
    target.playerOverlayView = finder.castView(view, R.id.player_overlay, "field 'playerOverlayView'");
    view = finder.findOptionalView(source, R.id.bar_bottom, null);
    target.bottomBar = finder.castView(view, R.id.bar_bottom, "field 'bottomBar'");
    view = finder.findOptionalView(source, R.id.button_share_box, null);
    target.shareButtonBox = finder.castView(view, R.id.button_share_box, "field 'shareButtonBox'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.shareLandOnClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_flag_box, null);
    target.flagButtonBox = finder.castView(view, R.id.button_flag_box, "field 'flagButtonBox'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.flagOnClick();
        }
      });
    }
    view = finder.findOptionalView(source, R.id.button_like_box, null);
    target.likeButtonBox = finder.castView(view, R.id.button_like_box, "field 'likeButtonBox'");
    if (view != null) {
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.likeOnClick();
        }
      });
    }
  }

  /**
   * Sets every field assigned in bind back to null, including optional ones that were already
   * null, so the fragment stops holding views from a destroyed layout. The click listeners stay
   * set on those old views.
   */
  @Override public void unbind(T target) {
    target.watchLikesText = null;
    target.watchViewersText = null;
    target.spinner = null;
    target.mSurfaceView = null;
    target.mSurfaceFrame = null;
    target.clickableLayout = null;
    target.chatFloatingButton = null;
    target.shareFloatingButton = null;
    target.flagFloatingButton = null;
    target.homeFloatingButton = null;
    target.likeFloatingButton = null;
    target.playbackProfileImage = null;
    target.topBar = null;
    target.sideBar = null;
    target.detailsBox = null;
    target.subscribeButton = null;
    target.chatBadgeView = null;
    target.detailsLocation = null;
    target.detailsLikes = null;
    target.watchCurrent = null;
    target.watchTotal = null;
    target.detailsLocationIcon = null;
    target.viewLikesListView = null;
    target.notifyLocationLayout = null;
    target.notifyLocationImage = null;
    target.notifyLocationText = null;
    target.streamTitle = null;
    target.playerOverlayView = null;
    target.bottomBar = null;
    target.shareButtonBox = null;
    target.flagButtonBox = null;
    target.likeButtonBox = null;
  }
}
