/*
 * Fills the four @Bind fields of SupportFragment from its inflated view and clears them again.
 * bind looks up each id with findRequiredView, using the quoted field description to label a
 * missing view, and then casts the result to the field's declared type. unbind sets the same four
 * fields back to null, so the fragment no longer holds those views.
 */
package com.melrator.stream.Profile;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class SupportFragment$$ViewBinder<T extends SupportFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.love, "field 'love'");
    target.love = finder.castView(view, R.id.love, "field 'love'");
    view = finder.findRequiredView(source, R.id.dislike, "field 'dislike'");
    target.dislike = finder.castView(view, R.id.dislike, "field 'dislike'");
    view = finder.findRequiredView(source, R.id.confused, "field 'confused'");
    target.confused = finder.castView(view, R.id.confused, "field 'confused'");
  }

  /**
   * Clears the fields in the same order that bind filled them.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.love = null;
    target.dislike = null;
    target.confused = null;
  }
}
