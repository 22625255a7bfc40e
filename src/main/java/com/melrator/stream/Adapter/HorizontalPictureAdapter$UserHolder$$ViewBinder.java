/*
 * Copies the like row's username text, picture and enclosing box into a UserHolder's fields, and
 * nulls them on unbind. ButterKnife.bind in UserHolder's constructor runs bind.
 */
package com.melrator.stream.Adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;
import butterknife.ButterKnife.ViewBinder;

import com.melrator.stream.R;

public class HorizontalPictureAdapter$UserHolder$$ViewBinder<T extends HorizontalPictureAdapter.UserHolder> implements ViewBinder<T> {
  /**
   * findRequiredView throws, naming the field, if the row layout lacks an id, and castView fails
   * if the view's type differs from the field's.
   */
  @Override public void bind(final Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.likeUsername, "field 'username'");
    target.username = finder.castView(view, R.id.likeUsername, "field 'username'");
    view = finder.findRequiredView(source, R.id.likeUserImage, "field 'avatar'");
    target.avatar = finder.castView(view, R.id.likeUserImage, "field 'avatar'");
    view = finder.findRequiredView(source, R.id.likeUserBox, "field 'likeUserBox'");
    target.likeUserBox = finder.castView(view, R.id.likeUserBox, "field 'likeUserBox'");
  }

  @Override public void unbind(T target) {
    target.username = null;
    target.avatar = null;
    target.likeUserBox = null;
  }
}
