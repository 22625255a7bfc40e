/*
 * Binds RateDialogFragment's four view fields when ButterKnife.bind runs on that fragment, and
 * clears them again in unbind.
 */
package com.melrator.stream.Utils;

import android.view.View;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.melrator.stream.R;

public class RateDialogFragment$$ViewBinder<T extends RateDialogFragment> implements ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an error naming the field when the id is missing from the
    // layout; castView then hands the view over as the field's declared type.
    view = finder.findRequiredView(source, R.id.love, "field 'love'");
    target.love = finder.castView(view, R.id.love, "field 'love'");
    view = finder.findRequiredView(source, R.id.dislike, "field 'dislike'");
    target.dislike = finder.castView(view, R.id.dislike, "field 'dislike'");
    view = finder.findRequiredView(source, R.id.confused, "field 'confused'");
    target.confused = finder.castView(view, R.id.confused, "field 'confused'");
    view = finder.findRequiredView(source, R.id.close, "field 'close'");
    target.close = finder.castView(view, R.id.close, "field 'close'");
  }

  /**
   * Drops the fragment's references to the four views.
   */
  @Override public void unbind(T target) {
    target.love = null;
    target.dislike = null;
    target.confused = null;
    target.close = null;
  }
}
