/*
 * Binds SocialDialogFragment's ten view fields when ButterKnife.bind runs on it, and clears them
 * in unbind. Four of the views, the post button and the Twitter, Facebook and Stream buttons, also
 * get a click listener that forwards to the fragment's postClicked, twitterClicked,
 * facebookClicked and streamClicked, so those methods carry no listener code of their own. The
 * listeners are ButterKnife's DebouncingOnClickListener, which drops a click arriving before the
 * previous click's re-enable step has run on the main thread.
 */
package com.melrator.stream.Utils;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;
import butterknife.internal.DebouncingOnClickListener;

import com.melrator.stream.R;

public class SocialDialogFragment$$ViewBinder<T extends SocialDialogFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_layout, "field 'headerLayout'");
    target.headerLayout = finder.castView(view, R.id.header_layout, "field 'headerLayout'");
    view = finder.findRequiredView(source, R.id.header_text, "field 'headerText'");
    target.headerText = finder.castView(view, R.id.header_text, "field 'headerText'");
    // The description names both the field and the method, so a missing view reports both in the
    // error.
    view = finder.findRequiredView(source, R.id.post, "field 'post' and method 'postClicked'");
    target.post = finder.castView(view, R.id.post, "field 'post'");
    // target is final so the anonymous listener can capture it; the listener keeps a reference to
    // the fragment for as long as the view holds it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.postClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.share_text_stream, "field 'shareTextStream'");
    target.shareTextStream = finder.castView(view, R.id.share_text_stream, "field 'shareTextStream'");
    view = finder.findRequiredView(source, R.id.share_text_twitter, "field 'shareTextTwitter'");
    target.shareTextTwitter = finder.castView(view, R.id.share_text_twitter, "field 'shareTextTwitter'");
    view = finder.findRequiredView(source, R.id.share_text_facebook, "field 'shareTextFacebook'");
    target.shareTextFacebook = finder.castView(view, R.id.share_text_facebook, "field 'shareTextFacebook'");
    view = finder.findRequiredView(source, R.id.twitter_share_button, "field 'twitterShareButton' and method 'twitterClicked'");
    target.twitterShareButton = finder.castView(view, R.id.twitter_share_button, "field 'twitterShareButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.twitterClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.facebook_share_button, "field 'facebookShareButton' and method 'facebookClicked'");
    target.facebookShareButton = finder.castView(view, R.id.facebook_share_button, "field 'facebookShareButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.facebookClicked();
      }
    });
    view = finder.findRequiredView(source, R.id.stream_share_button, "field 'streamShareButton' and method 'streamClicked'");
    target.streamShareButton = finder.castView(view, R.id.stream_share_button, "field 'streamShareButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.streamClicked();
      }
    });
    // postMessage gets no listener; its text is read when the post button is clicked.
    view = finder.findRequiredView(source, R.id.post_message, "field 'postMessage'");
    target.postMessage = finder.castView(view, R.id.post_message, "field 'postMessage'");
  }

  /**
   * Only the fields are cleared; the click listeners set in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.headerLayout = null;
    target.headerText = null;
    target.post = null;
    target.shareTextStream = null;
    target.shareTextTwitter = null;
    target.shareTextFacebook = null;
    target.twitterShareButton = null;
    target.facebookShareButton = null;
    target.streamShareButton = null;
    target.postMessage = null;
  }
}
