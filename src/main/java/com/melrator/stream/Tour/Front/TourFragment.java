/*
 * Shows the front tour screen: a swipeable pager of tour pages with a circle indicator kept in
 * step with it, plus sign-up, sign-in and terms buttons. onCreateView builds all of it, and the
 * pages come from a TourPagerAdapter created on this fragment's child fragment manager. The
 * sign-up and sign-in buttons add a new fragment on top of this one in R.id.container and push it
 * on the back stack, so Back returns to the tour. The terms button hands a web address to the
 * system with ACTION_VIEW.
 */
package com.melrator.stream.Tour.Front;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrator.stream.Login.Activity.SignInFragment;
import com.melrator.stream.Login.Activity.SocialSignUpFragment;
import com.melrator.stream.R;
import com.melrator.stream.Tour.CirclePageIndicator;
import com.melrator.stream.Tour.PageIndicator;

public class TourFragment extends Fragment {

    /**
     * Set in onCreateView; a new adapter is built each time the view is created again.
     */
    TourPagerAdapter pagerAdapter;
    ViewPager viewPager;
    PageIndicator indicator;
    private Button signUpButton;
    private Button signInButton;
    private Button termsButton;
    private AppCompatActivity activity;

    public static TourFragment newInstance() {
        return new TourFragment();
    }

    public TourFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tour_circles_front, container, false);

        final Context context = inflater.getContext();
        // The child fragment manager makes the page fragments belong to this fragment, so they are
        // torn down and restored with it rather than with the host activity's own fragments.
        pagerAdapter = new TourPagerAdapter(getChildFragmentManager(), context);

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        //Attach the Adapter to the pager, same as ListView.setAdapter(listAdapter)
        viewPager.setAdapter(pagerAdapter);

        final CirclePageIndicator cpi = (CirclePageIndicator) rootView.findViewById(R.id.indicator);
        indicator = cpi;
        //Tell the indicator which pager to synchronise with
        cpi.setViewPager(viewPager);
        cpi.setSnap(true);

        // Each button gets its own inner listener, and those listeners call getFragmentManager()
        // and startActivity() on this fragment, so they work only while it is attached.
        signUpButton = (Button) rootView.findViewById(R.id.signUpButton);
        signUpButton.setOnClickListener(new SignUpClickListener());

        signInButton = (Button) rootView.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(new SignInClickListener());

        termsButton = (Button) rootView.findViewById(R.id.termsButton);
        termsButton.setOnClickListener(new TermsClickListener());

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be castable to AppCompatActivity; any other activity fails here with ClassCastException.
        this.activity = (AppCompatActivity) activity;
    }

    class SignUpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // add rather than replace leaves the tour underneath, and the named back-stack entry
            // lets Back pop the sign-up fragment to show the tour again; R.id.container must exist
            // in the layout of the manager that holds this fragment.
            ft.add(R.id.container, SocialSignUpFragment.newInstance()).addToBackStack("SignUpFragment").commit();
        }
    }

    class SignInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // Same pattern as sign-up: the sign-in fragment is stacked over the tour and removed
            // again by Back.
            ft.add(R.id.container, SignInFragment.newInstance()).addToBackStack("SignInFragment").commit();
        }
    }

    class TermsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // If no installed app can handle the http view intent, startActivity throws
            // ActivityNotFoundException.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://company.example/terms-of-service/"));
            startActivity(browserIntent);
        }
    }
}
