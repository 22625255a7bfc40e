/*
 * Binds the eight views LoginSignupDialogFragment needs: the pager, tab layout, forgot-password
 * button, floating action button, three social icons and the terms button. findRequiredView stops
 * binding with an error if any id is missing from the layout. castView converts each found view to
 * the target field's type. unbind nulls every one of these fields, so the fragment keeps no view
 * references once its layout is gone. The fields are assigned in place, so the fragment must
 * expose them as non-private members for this binder to reach them.
 */
package com.melrator.stream.Login.Fragment;

import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.melrator.stream.Login.WrapContentViewPager;
import com.melrator.stream.R;

public class LoginSignupDialogFragment$$ViewBinder<T extends LoginSignupDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The pager is cast to WrapContentViewPager, so the layout's view with this id must be of that
    // type.
    view = finder.findRequiredView(source, R.id.viewpager, "field 'viewPager'");
    target.viewPager = finder.castView(view, R.id.viewpager, "field 'viewPager'");
    view = finder.findRequiredView(source, R.id.login_signup_tab_layout, "field 'tabLayout'");
    target.tabLayout = finder.castView(view, R.id.login_signup_tab_layout, "field 'tabLayout'");
    view = finder.findRequiredView(source, R.id.forgot_password_button, "field 'forgotPasswordButton'");
    target.forgotPasswordButton = finder.castView(view, R.id.forgot_password_button, "field 'forgotPasswordButton'");
    view = finder.findRequiredView(source, R.id.fab_login_signup, "field 'fabLoginSignup'");
    target.fabLoginSignup = finder.castView(view, R.id.fab_login_signup, "field 'fabLoginSignup'");
    view = finder.findRequiredView(source, R.id.facebook_log_in, "field 'facebook'");
    target.facebook = finder.castView(view, R.id.facebook_log_in, "field 'facebook'");
    view = finder.findRequiredView(source, R.id.twitter_log_in, "field 'twitter'");
    target.twitter = finder.castView(view, R.id.twitter_log_in, "field 'twitter'");
    view = finder.findRequiredView(source, R.id.google_log_in, "field 'google'");
    target.google = finder.castView(view, R.id.google_log_in, "field 'google'");
    view = finder.findRequiredView(source, R.id.termsButton, "field 'termsButton'");
    target.termsButton = finder.castView(view, R.id.termsButton, "field 'termsButton'");
  }

  /**
   * unbind mirrors bind field for field; a view added to bind needs a matching null here.
   */
  @Override public void unbind(T target) {
    target.viewPager = null;
    target.tabLayout = null;
    target.forgotPasswordButton = null;
    target.fabLoginSignup = null;
    target.facebook = null;
    target.twitter = null;
    target.google = null;
    target.termsButton = null;
  }
}
