/*
 * Shows a two-page sign-up/login dialog and turns each button tap into extras for
 * AuthenticateDelegateActivity. The exception is the login page's floating button, which posts a
 * LoginClickedEvent for LoginPagerFragment to handle in place. The starting tab comes from the
 * SCREEN and ACTION arguments or a stored previous login. The optional action is forwarded with
 * every launched intent. Pages live in the child fragment manager, and the sign-up page is found
 * again by the tag FragmentPagerAdapter gives it. onAttach stores the activity that trackEvent and
 * the click handler rely on.
 */
package com.melrator.stream.Login.Fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.gms.analytics.HitBuilders;
import com.melrator.stream.Application.StreamApplication;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Bus.Otto.Events.LoginClickedEvent;
import com.melrator.stream.Login.Activity.AuthenticateDelegateActivity;
import com.melrator.stream.Login.WrapContentViewPager;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.AppPreferences;

import java.lang.reflect.Field;

public class LoginSignupDialogFragment extends DialogFragment implements View.OnClickListener {

    @Bind(R.id.viewpager)
    WrapContentViewPager viewPager;

    @Bind(R.id.login_signup_tab_layout)
    TabLayout tabLayout;

    @Bind(R.id.forgot_password_button)
    Button forgotPasswordButton;

    @Bind(R.id.fab_login_signup)
    FloatingActionButton fabLoginSignup;

    @Bind(R.id.facebook_log_in)
    ImageView facebook;

    @Bind(R.id.twitter_log_in)
    ImageView twitter;

    @Bind(R.id.google_log_in)
    ImageView google;

    @Bind(R.id.termsButton)
    Button termsButton;

    /**
     * These indices must match the adapter positions: 0 is sign-up and 1 is login. ACTION values 0
     * and 1 are also compared against them to pick the opening tab.
     */
    public static int SIGNUP_TAB = 0;
    public static int LOGIN_TAB = 1;
    public static int FIRST_TAB = SIGNUP_TAB;

    public enum AuthScreen {
        LOGIN,
        SIGNUP
    }

    private int action = -1;

    private AuthScreen screen;

    private AppCompatActivity activity;

    public static LoginSignupDialogFragment newInstance() {
        LoginSignupDialogFragment fragment = new LoginSignupDialogFragment();
        return fragment;
    }

    public static LoginSignupDialogFragment newInstance(int action) {
        LoginSignupDialogFragment fragment = new LoginSignupDialogFragment();
        Bundle args = new Bundle();
        args.putInt("ACTION", action);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1 is DialogFragment's STYLE_NO_TITLE value, so the dialog has no title bar.
        setStyle(1, R.style.Base_Theme_AppCompat_Dialog);

        if (getArguments() != null) {
            action = getArguments().getInt("ACTION", -1);
            // screen stays null unless the arguments carry a SCREEN entry; neither factory here
            // adds one.
            screen = (AuthScreen) getArguments().getSerializable("SCREEN");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the dialog's content is set, which is why it happens here
        // rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.ProfileDialogAnimation;

        // Runs after onAttach, so activity is set and the event is sent.
        trackEvent("Login/Sign Up Dialog", "Dialog Opened", activity);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_dialog_login_signup, container);

        ButterKnife.bind(this, view);

        // The child fragment manager makes the two pages belong to this dialog rather than to the
        // host activity.
        viewPager.setAdapter(new LoginSignupPagerAdapter(getChildFragmentManager()));

        tabLayout.setupWithViewPager(viewPager);

        // This replaces the listener setupWithViewPager installed, so it must move the pager
        // itself. It also shows forgot-password only on the login tab.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == SIGNUP_TAB) {
                    viewPager.setCurrentItem(SIGNUP_TAB);
                    forgotPasswordButton.setVisibility(View.GONE);
                } else {
                    viewPager.setCurrentItem(LOGIN_TAB);
                    forgotPasswordButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Sign-up wins when SCREEN is SIGNUP or ACTION is 0. Otherwise login is chosen by SCREEN
        // LOGIN, a previous login, or ACTION 1. For example, ACTION -1 with a previous login opens
        // the login tab. With no match the pager stays on its first page.
        if ((screen != null && screen == AuthScreen.SIGNUP) || action == SIGNUP_TAB) {
            selectTab(SIGNUP_TAB);
        } else if ((screen != null && screen == AuthScreen.LOGIN) || (AppPreferences.isPreviousLogin(activity)) || action == LOGIN_TAB) {
            selectTab(LOGIN_TAB);
        }

        // Hides forgot-password whenever the dialog opens on the sign-up tab, whether or not a tab
        // change ran the listener above.
        if (tabLayout.getSelectedTabPosition() == SIGNUP_TAB) {
            forgotPasswordButton.setVisibility(View.GONE);
        }

        facebook.setOnClickListener(this);
        twitter.setOnClickListener(this);
        google.setOnClickListener(this);
        forgotPasswordButton.setOnClickListener(this);
        fabLoginSignup.setOnClickListener(this);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/terms-of-service/"));
                startActivity(browserIntent);
            }
        });

        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Skips showing when a fragment with this tag already exists, so repeated calls do not
        // stack duplicate dialogs.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resets the private child fragment manager field through reflection
        try {
            // Any failure to find or set the field is rethrown unchecked, so detaching stops with
            // a RuntimeException.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Position 0 builds the sign-up page and 1 the login page, which receives the dialog's action.
     * FragmentPagerAdapter tags these pages with the pattern that makeFragmentTag rebuilds.
     */
    public class LoginSignupPagerAdapter extends FragmentPagerAdapter {

        public LoginSignupPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Log.v("Get Item", "" + position);
            // Positions other than 0 and 1 would return null; getCount keeps the pager within
            // range.
            TrackingFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = SignupPagerFragment.newInstance();
                    break;

                case 1:
                    fragment = LoginPagerFragment.newInstance(action);
                    break;
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title = null;
            switch (position) {
                case 0:
                    title = "Sign Up";
                    break;

                case 1:
                    title = "Login";
                    break;
            }
            return title;
        }

    }

    public void selectTab(int tabId) {
        viewPager.setCurrentItem(tabId);
    }

    /**
     * Builds extras for AuthenticateDelegateActivity. reason is 0 for sign-up, 1 for social login
     * and 2 for forgot password. socialNetworkId is 4, 1 or 3 for the Facebook, Twitter and Google
     * icons, and 0 for the email sign-up that carries credentials.
     */
    @Override
    public void onClick(View v) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(activity, AuthenticateDelegateActivity.class);
        boolean transferCancelled = false;

        if (viewPager.getCurrentItem() == SIGNUP_TAB) {
            // Every tap on the sign-up page gets reason 0 and a sign-up analytics event, whichever
            // button was pressed.
            bundle.putInt("reason", 0);
            trackEvent("Login/Sign Up Dialog", "Sign Up Clicked", activity);

            switch (v.getId()) {
                case R.id.facebook_log_in:
                    bundle.putInt("socialNetworkId", 4);
                    break;

                case R.id.twitter_log_in:
                    bundle.putInt("socialNetworkId", 1);
                    break;

                case R.id.google_log_in:
                    bundle.putInt("socialNetworkId", 3);
                    break;

                case R.id.fab_login_signup:
                    // Looks up the sign-up page by its pager tag. If getUser returns null, the
                    // transfer is cancelled and the dialog stays open.
                    SignupPagerFragment signupPagerFragment = (SignupPagerFragment) getChildFragmentManager().findFragmentByTag(makeFragmentTag(viewPager.getId(), 0));
                    User user = signupPagerFragment.getUser();
                    if (user != null) {
                        bundle.putInt("socialNetworkId", 0);
                        bundle.putString("username", user.getUsername());
                        bundle.putString("password", user.getPassword());
                        bundle.putString("email", user.getEmail());
                    } else {
                        transferCancelled = true;
                    }
                    break;
            }
        } else if (viewPager.getCurrentItem() == LOGIN_TAB) {
            if (v.getId() == R.id.facebook_log_in || v.getId() == R.id.twitter_log_in || v.getId() == R.id.google_log_in) {
                trackEvent("Login/Sign Up Dialog", "Login Social Clicked", activity);
            }
            switch (v.getId()) {
                case R.id.facebook_log_in:
                    bundle.putInt("socialNetworkId", 4);
                    bundle.putInt("reason", 1);
                    break;

                case R.id.twitter_log_in:
                    bundle.putInt("socialNetworkId", 1);
                    bundle.putInt("reason", 1);
                    break;

                case R.id.google_log_in:
                    bundle.putInt("socialNetworkId", 3);
                    bundle.putInt("reason", 1);
                    break;

                case R.id.forgot_password_button:
                    bundle.putInt("reason", 2);
                    break;

                case R.id.fab_login_signup:
                    // Posts to the bus instead of starting an activity; LoginPagerFragment
                    // performs the login while this dialog stays open.
                    OttoBusProvider.getInstance().post(new LoginClickedEvent());
                    break;
            }
        }

        if (action >= 0) {
            bundle.putInt("ACTION", action);
        }

        // Launches unless the tap was the login page's floating button or a sign-up without a
        // user. The dialog is dismissed before the activity starts.
        if (!(v.getId() == R.id.fab_login_signup && viewPager.getCurrentItem() == LOGIN_TAB) && !transferCancelled) {
            intent.putExtras(bundle);
            dismiss();
            startActivity(intent);
        }
    }

    private String makeFragmentTag(int viewPagerId, int fragmentPosition) {
        // For example, a pager id of 7 and position 0 give "android:switcher:7:0".
        return "android:switcher:" + viewPagerId + ":" + fragmentPosition;
    }

    /**
     * Sends nothing when activity is null. Otherwise the application must be a StreamApplication,
     * whose APP_TRACKER receives an event hit with this category and action.
     */
    public void trackEvent(String category, String action, AppCompatActivity activity) {
        if (activity != null) {
            com.google.android.gms.analytics.Tracker appTracker = ((StreamApplication) activity.getApplication()).getTracker(StreamApplication.TrackerId.APP_TRACKER);
            appTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        }
    }
}
