/*
 * Fills the five @Bind fields of SupportLoveFragment from its view and clears them in unbind. Each
 * lookup goes through findRequiredView, which labels a missing view with the quoted field
 * description, and castView, which converts the view to the field's type. The facebook and twitter
 * fields are looked up by the ids facebook_circle and twitter_circle, while their description
 * strings use the field names.
 */
package com.melrator.stream.Profile;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class SupportLoveFragment$$ViewBinder<T extends SupportLoveFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.review, "field 'review'");
    target.review = finder.castView(view, R.id.review, "field 'review'");
    view = finder.findRequiredView(source, R.id.suggestion, "field 'suggestion'");
    target.suggestion = finder.castView(view, R.id.suggestion, "field 'suggestion'");
    view = finder.findRequiredView(source, R.id.facebook_circle, "field 'facebook'");
    target.facebook = finder.castView(view, R.id.facebook_circle, "field 'facebook'");
    view = finder.findRequiredView(source, R.id.twitter_circle, "field 'twitter'");
    target.twitter = finder.castView(view, R.id.twitter_circle, "field 'twitter'");
  }

  /**
   * Sets each field that bind filled back to null, so the fragment keeps no views after unbinding.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.review = null;
    target.suggestion = null;
    target.facebook = null;
    target.twitter = null;
  }
}
