/*
 * Connects PreviewActivity's views and click handlers using ButterKnife. bind looks up each
 * required view by id in source and casts it into the matching field of target. It also attaches
 * click listeners that call discardVideo, uploadVideo and playPauseOnClick. unbind clears the same
 * six fields.
 */
package com.melrator.stream.Playback;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

public class PreviewActivity$$ViewBinder<T extends PreviewActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup passes a quoted description, which names the field (and handler) that a missing
    // or wrongly typed view belongs to.
    view = finder.findRequiredView(source, R.id.video_progress, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.video_progress, "field 'progressBar'");
    view = finder.findRequiredView(source, R.id.preview_texture, "field 'textureView'");
    target.textureView = finder.castView(view, R.id.preview_texture, "field 'textureView'");
    view = finder.findRequiredView(source, R.id.discard, "field 'discard' and method 'discardVideo'");
    target.discard = finder.castView(view, R.id.discard, "field 'discard'");
    // The debounced listener forwards the tap to the activity's handler and ignores the clicked
    // view argument.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.discardVideo();
      }
    });
    view = finder.findRequiredView(source, R.id.next, "field 'upload' and method 'uploadVideo'");
    target.upload = finder.castView(view, R.id.next, "field 'upload'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.uploadVideo();
      }
    });
    view = finder.findRequiredView(source, R.id.play_pause, "field 'playPause' and method 'playPauseOnClick'");
    target.playPause = finder.castView(view, R.id.play_pause, "field 'playPause'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.playPauseOnClick();
      }
    });
    // The uploading indicator gets no listener, because it is only shown or hidden by the upload
    // flow.
    view = finder.findRequiredView(source, R.id.uploading, "field 'uploading'");
    target.uploading = finder.castView(view, R.id.uploading, "field 'uploading'");
  }

  /**
   * Sets to null exactly the fields that bind assigned, so the activity keeps no references to the
   * released views.
   */
  @Override public void unbind(T target) {
    target.progressBar = null;
    target.textureView = null;
    target.discard = null;
    target.upload = null;
    target.playPause = null;
    target.uploading = null;
  }
}
