/*
 * Binds LoginPagerFragment's username and password fields to views in the inflated layout.
 * findRequiredView fails if either id is absent, and castView checks that each view fits the
 * field's EditText type.
 */
package com.melrator.stream.Login.Fragment;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

import com.melrator.stream.R;

public class LoginPagerFragment$$ViewBinder<T extends LoginPagerFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.username_edit_text, "field 'usernameEditText'");
    target.usernameEditText = finder.castView(view, R.id.username_edit_text, "field 'usernameEditText'");
    view = finder.findRequiredView(source, R.id.password_edit_text, "field 'passwordEditText'");
    target.passwordEditText = finder.castView(view, R.id.password_edit_text, "field 'passwordEditText'");
  }

  /**
   * Clears both references so the fragment holds no views after its layout is torn down.
   */
  @Override public void unbind(T target) {
    target.usernameEditText = null;
    target.passwordEditText = null;
  }
}
