/*
 * Connects ClipPlayback's view fields to the views of its layout and routes clicks on eight of
 * those views to its handler methods, following ButterKnife's ViewBinder contract. In bind, each
 * of the twenty-three fields is looked up by resource id in the source the Finder searches, cast
 * to the field's type and stored on the target, with a debounced click listener attached wherever
 * a handler exists. unbind sets the same twenty-three fields back to null, so the target no longer
 * holds references to its views.
 */
package com.melrator.stream.Playback;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

/**
 * The type bound limits this binder to ClipPlayback and its subclasses, whose package-private
 * fields and handler methods it writes and calls directly from the same package.
 */
public class ClipPlayback$$ViewBinder<T extends ClipPlayback> implements ButterKnife.ViewBinder<T> {
  /**
   * Every lookup is required: findRequiredView throws if no view with the id exists in source, and
   * castView throws if the view is not of the field's type. In both cases the quoted description
   * names the field, so one missing id stops the whole bind and leaves every later field unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    // One local is reused for all lookups; each listener below is attached to the view just found,
    // before the next lookup overwrites the local.
    View view;
    view = finder.findRequiredView(source, R.id.frame, "field 'frameLayout'");
    target.frameLayout = finder.castView(view, R.id.frame, "field 'frameLayout'");
    view = finder.findRequiredView(source, R.id.relative_layout, "field 'relativeLayout'");
    target.relativeLayout = finder.castView(view, R.id.relative_layout, "field 'relativeLayout'");
    view = finder.findRequiredView(source, R.id.progress_layout, "field 'progressLayout'");
    target.progressLayout = finder.castView(view, R.id.progress_layout, "field 'progressLayout'");
    // The description names both the field and the handler because this view also gets a click
    // listener; the cast call that follows names only the field.
    view = finder.findRequiredView(source, R.id.next_clip, "field 'advanceButton' and method 'advanceOnClick'");
    target.advanceButton = finder.castView(view, R.id.next_clip, "field 'advanceButton'");
    // DebouncingOnClickListener ignores a click that follows another too closely, so a quick
    // double tap on the next-clip area advances once rather than twice.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          // target is final so the anonymous listener can capture it; the clicked view p0 is
          // ignored because the handler takes no arguments.
          target.advanceOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.previous_clip, "field 'previousButton' and method 'previousOnClick'");
    target.previousButton = finder.castView(view, R.id.previous_clip, "field 'previousButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.previousOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.previous_clip_image, "field 'previousClipImage'");
    target.previousClipImage = finder.castView(view, R.id.previous_clip_image, "field 'previousClipImage'");
    view = finder.findRequiredView(source, R.id.next_clip_image, "field 'nextClipImage'");
    target.nextClipImage = finder.castView(view, R.id.next_clip_image, "field 'nextClipImage'");
    view = finder.findRequiredView(source, R.id.loading, "field 'loadingProgress'");
    target.loadingProgress = finder.castView(view, R.id.loading, "field 'loadingProgress'");
    view = finder.findRequiredView(source, R.id.close, "field 'closeButton' and method 'closeOnClick'");
    target.closeButton = finder.castView(view, R.id.close, "field 'closeButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.closeOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.flag, "field 'flagButton' and method 'flagOnClick'");
    target.flagButton = finder.castView(view, R.id.flag, "field 'flagButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.flagOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.controller_layout, "field 'controllerLayout'");
    target.controllerLayout = finder.castView(view, R.id.controller_layout, "field 'controllerLayout'");
    view = finder.findRequiredView(source, R.id.trash, "field 'trashButton' and method 'trashOnClick'");
    target.trashButton = finder.castView(view, R.id.trash, "field 'trashButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.trashOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.progress_wheel, "field 'progressWheel'");
    target.progressWheel = finder.castView(view, R.id.progress_wheel, "field 'progressWheel'");
    view = finder.findRequiredView(source, R.id.likes, "field 'likes'");
    target.likes = finder.castView(view, R.id.likes, "field 'likes'");
    view = finder.findRequiredView(source, R.id.views, "field 'views'");
    target.views = finder.castView(view, R.id.views, "field 'views'");
    view = finder.findRequiredView(source, R.id.button_like, "field 'likeButton' and method 'likesOnClick'");
    target.likeButton = finder.castView(view, R.id.button_like, "field 'likeButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.likesOnClick();
        }
      });
    // The click listener sits on the whole play_pause_layout container, not on the play_pause icon
    // bound just below, so a tap anywhere in the container toggles playback.
    view = finder.findRequiredView(source, R.id.play_pause_layout, "field 'playPauseContainer' and method 'playPauseOnClick'");
    target.playPauseContainer = finder.castView(view, R.id.play_pause_layout, "field 'playPauseContainer'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.playPauseOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.play_pause, "field 'playPauseIcon'");
    target.playPauseIcon = finder.castView(view, R.id.play_pause, "field 'playPauseIcon'");
    // The profile picture itself is clickable, and its handler opens the uploader's profile.
    view = finder.findRequiredView(source, R.id.image_profile, "field 'profileImage' and method 'profileOnClick'");
    target.profileImage = finder.castView(view, R.id.image_profile, "field 'profileImage'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(
          View p0
        ) {
          target.profileOnClick();
        }
      });
    view = finder.findRequiredView(source, R.id.username, "field 'username'");
    target.username = finder.castView(view, R.id.username, "field 'username'");
    // Field names need not match ids: rotateContainer is bound to bottom_container. Each
    // description string uses the field name, not the id.
    view = finder.findRequiredView(source, R.id.bottom_container, "field 'rotateContainer'");
    target.rotateContainer = finder.castView(view, R.id.bottom_container, "field 'rotateContainer'");
    view = finder.findRequiredView(source, R.id.stats_container, "field 'statsContainer'");
    target.statsContainer = finder.castView(view, R.id.stats_container, "field 'statsContainer'");
    view = finder.findRequiredView(source, R.id.transparency_container, "field 'transparencyContainer'");
    target.transparencyContainer = finder.castView(view, R.id.transparency_container, "field 'transparencyContainer'");
  }

  /**
   * Clears exactly the fields that bind set, in the same order; it only drops the references and
   * does nothing to the views themselves.
   */
  @Override public void unbind(T target) {
    target.frameLayout = null;
    target.relativeLayout = null;
    target.progressLayout = null;
    target.advanceButton = null;
    target.previousButton = null;
    target.previousClipImage = null;
    target.nextClipImage = null;
    target.loadingProgress = null;
    target.closeButton = null;
    target.flagButton = null;
    target.controllerLayout = null;
    target.trashButton = null;
    target.progressWheel = null;
    target.likes = null;
    target.views = null;
    target.likeButton = null;
    target.playPauseContainer = null;
    target.playPauseIcon = null;
    target.profileImage = null;
    target.username = null;
    target.rotateContainer = null;
    target.statsContainer = null;
    target.transparencyContainer = null;
  }
}
