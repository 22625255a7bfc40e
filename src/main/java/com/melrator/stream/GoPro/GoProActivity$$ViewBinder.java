/*
 * Wires the activity's layout into GoProActivity. bind looks up each required view by resource id,
 * casts it to the field's widget type and stores it on the target. Two of the views also get click
 * listeners that call the activity's locationClicked and twitterAutopost methods. unbind clears
 * the same sixteen fields. GoProActivity.onCreate triggers bind through ButterKnife.bind(this)
 * before it reads any of these fields.
 */
package com.melrator.stream.GoPro;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.talrilin.stream.videoSDK.PreviewSurface;
import com.melrator.stream.R;
import com.melrator.stream.Views.CircularProgressView;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;

public class GoProActivity$$ViewBinder<T extends com.melrator.stream.GoPro.GoProActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is bound in two steps. findRequiredView throws if the id is missing from source,
   * and castView throws if the view is not of the field's type. In both cases the quoted
   * description names the field in the error message. The local view is reused for every lookup,
   * so each listener below is attached to the view found just before it.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.record_button_container, "field 'recordButtonContainer'");
    target.recordButtonContainer = (RelativeLayout) finder.castView(view, R.id.record_button_container, "field 'recordButtonContainer'");
    view = finder.findRequiredView(source, R.id.record, "field 'captureButton'");
    target.captureButton = (ImageButton) finder.castView(view, R.id.record, "field 'captureButton'");
    view = finder.findRequiredView(source, R.id.record_inner_ring, "field 'captureButtonInnerRing'");
    target.captureButtonInnerRing = (ImageButton) finder.castView(view, R.id.record_inner_ring, "field 'captureButtonInnerRing'");
    view = finder.findRequiredView(source, R.id.record_outer_ring, "field 'captureButtonOuterRing'");
    target.captureButtonOuterRing = (ImageButton) finder.castView(view, R.id.record_outer_ring, "field 'captureButtonOuterRing'");
    view = finder.findRequiredView(source, R.id.button_home, "field 'homeButton'");
    target.homeButton = (FloatingActionButton) finder.castView(view, R.id.button_home, "field 'homeButton'");
    view = finder.findRequiredView(source, R.id.progress_spinner, "field 'progressWheel'");
    target.progressWheel = (CircularProgressView) finder.castView(view, R.id.progress_spinner, "field 'progressWheel'");
    view = finder.findRequiredView(source, R.id.chat_container, "field 'interactionContainer'");
    target.interactionContainer = (FrameLayout) finder.castView(view, R.id.chat_container, "field 'interactionContainer'");
    view = finder.findRequiredView(source, R.id.previewScreen, "field 'mPreviewSurface'");
    target.mPreviewSurface = (PreviewSurface) finder.castView(view, R.id.previewScreen, "field 'mPreviewSurface'");
    view = finder.findRequiredView(source, R.id.live_start_container, "field 'liveStartContainer'");
    target.liveStartContainer = (RelativeLayout) finder.castView(view, R.id.live_start_container, "field 'liveStartContainer'");
    view = finder.findRequiredView(source, R.id.text_twitter_pre_stream, "field 'textTwitterPreStream'");
    target.textTwitterPreStream = (TextView) finder.castView(view, R.id.text_twitter_pre_stream, "field 'textTwitterPreStream'");
    view = finder.findRequiredView(source, R.id.text_facebook_pre_stream, "field 'textFacebookPreStream'");
    target.textFacebookPreStream = (TextView) finder.castView(view, R.id.text_facebook_pre_stream, "field 'textFacebookPreStream'");
    view = finder.findRequiredView(source, R.id.stream_title, "field 'streamTitleEditText'");
    target.streamTitleEditText = (EditText) finder.castView(view, R.id.stream_title, "field 'streamTitleEditText'");
    // The description names both the field and the click method, because this one view backs both
    // and a missing view breaks both.
    view = finder.findRequiredView(source, R.id.button_location_pre_stream, "field 'locationButtonPreStream' and method 'locationClicked'");
    target.locationButtonPreStream = (FloatingActionButton) finder.castView(view, R.id.button_location_pre_stream, "field 'locationButtonPreStream'");
    // DebouncingOnClickListener drops a further click that arrives before it re-enables itself on
    // the next main-thread post. A quick double tap therefore calls locationClicked once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.locationClicked();
        }
      });
    // This button is only stored. Unlike the location and Twitter buttons, it gets no click
    // listener here.
    view = finder.findRequiredView(source, R.id.button_facebook_autopost, "field 'facebookAutopostButton'");
    target.facebookAutopostButton = (FloatingActionButton) finder.castView(view, R.id.button_facebook_autopost, "field 'facebookAutopostButton'");
    // Same pattern as the location button: the view is stored as twitterAutopostButton and its
    // clicks go to twitterAutopost.
    view = finder.findRequiredView(source, R.id.button_twitter_autopost, "field 'twitterAutopostButton' and method 'twitterAutopost'");
    target.twitterAutopostButton = (FloatingActionButton) finder.castView(view, R.id.button_twitter_autopost, "field 'twitterAutopostButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.twitterAutopost();
        }
      });
    view = finder.findRequiredView(source, R.id.ui_layout, "field 'uiLayout'");
    target.uiLayout = (RelativeLayout) finder.castView(view, R.id.ui_layout, "field 'uiLayout'");
  }

  /**
   * Only the activity's references are cleared. The click listeners set in bind stay on the views
   * themselves.
   */
  @Override public void unbind(T target) {
    target.recordButtonContainer = null;
    target.captureButton = null;
    target.captureButtonInnerRing = null;
    target.captureButtonOuterRing = null;
    target.homeButton = null;
    target.progressWheel = null;
    target.interactionContainer = null;
    target.mPreviewSurface = null;
    target.liveStartContainer = null;
    target.textTwitterPreStream = null;
    target.textFacebookPreStream = null;
    target.streamTitleEditText = null;
    target.locationButtonPreStream = null;
    target.facebookAutopostButton = null;
    target.twitterAutopostButton = null;
    target.uiLayout = null;
  }
}
