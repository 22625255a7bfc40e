/*
 * Wires a CaptureActivity's two autopost buttons to its twitterAutopost and facebookAutopost
 * methods, after the parent binder has bound its own views. Clicks pass through ButterKnife's
 * DebouncingOnClickListener, which drops rapid repeat clicks. findRequiredView fails when a button
 * is missing from the layout.
 */
package com.melrator.stream.Camera;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

public class CaptureActivity$$ViewBinder<T extends CaptureActivity> extends CaptureBackend$$ViewBinder<T> {

  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.button_twitter_autopost, "method 'twitterAutopost'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.twitterAutopost();
        }
      });
    view = finder.findRequiredView(source, R.id.button_facebook_autopost, "method 'facebookAutopost'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.facebookAutopost();
        }
      });
  }

  /**
   * No fields are bound here, so unbinding only defers to the parent binder.
   */
  @Override public void unbind(T target) {
    super.unbind(target);

  }
}
