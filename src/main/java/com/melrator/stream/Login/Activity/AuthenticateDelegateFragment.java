/*
 * Shows the entry screen's four buttons and routes each tap. Sign-up and sign-in replace this
 * fragment in the container. The tour is added on top of it instead, and retry is handed to the
 * host's RefreshCallback. onAttach stores the host as both activity and listener before
 * onCreateView uses them for the status bar colour and the retry handler. onResume reports the
 * screen through trackScreen.
 */
package com.melrator.stream.Login.Activity;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melrator.stream.R;
import com.melrator.stream.Login.LoginHelper;
import com.melrator.stream.Tour.Front.TourFragment;
import com.melrator.stream.callback2.RefreshCallback;

/**
 * Entry screen offering sign-up, sign-in, the tour and a retry. The host activity must be an AppCompatActivity
 * and implement RefreshCallback, or attaching throws.
 */
public class AuthenticateDelegateFragment extends LoginHelper {

    Button signUpButton;

    Button signInButton;

    Button takeATourButton;

    Button tryButton;

    private AppCompatActivity activity;
    private RefreshCallback homeListener;

    public static AuthenticateDelegateFragment newInstance() {
        AuthenticateDelegateFragment fragment = new AuthenticateDelegateFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_authenticate_delegate, container, false);

        // setStatusBarColor exists only from API 21, so older devices keep their default bar
        // colour. This also depends on onAttach having already stored the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(getResources().getColor(R.color.materialBar));
        }

        inflater.getContext();

        signUpButton = (Button) rootView.findViewById(R.id.signUpButton);
        signInButton = (Button) rootView.findViewById(R.id.signInButton);
        takeATourButton = (Button) rootView.findViewById(R.id.takeATourButton);
        tryButton = (Button) rootView.findViewById(R.id.tryButton);

        signUpButton.setOnClickListener(new SignUpClickListener());
        signInButton.setOnClickListener(new SignInClickListener());
        takeATourButton.setOnClickListener(new TakeTourClickListener());
        // Retry does nothing itself; the host decides what to reload through onRetry.
        tryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                homeListener.onRetry();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        trackScreen("Home Fragment", activity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This cast runs before the RefreshCallback check, so a host that is not an
        // AppCompatActivity fails here with the plain ClassCastException.
        this.activity = (AppCompatActivity) activity;

        try {
            homeListener = (RefreshCallback) activity;
        } catch (ClassCastException e) {
            // Rethrows with the host's toString in the message so the failing activity can be
            // identified.
            throw new ClassCastException(activity.toString()
                    + " must implement HomeListener");
        }
    }

    private class SignUpClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
            // Sign-up and sign-in share the tag AUTH_FRAGMENT_TAG, so whichever one is showing can
            // be looked up by the same tag. The back-stack entry lets Back return to this screen.
            fragmentManager.beginTransaction()
                    .replace(R.id.container, SocialSignUpFragment.newInstance(), "AUTH_FRAGMENT_TAG")
                    .addToBackStack("SignUpFragment")
                    .commit();
        }
    }

    private class TakeTourClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
            // Uses add instead of replace, so this fragment and its view stay under the tour. The
            // tour gets no tag and is only reachable through the back stack.
            fragmentManager.beginTransaction()
                    .add(R.id.container, TourFragment.newInstance())
                    .addToBackStack("CirclesFragment")
                    .commit();
        }
    }

    private class SignInClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.container, SignInFragment.newInstance(), "AUTH_FRAGMENT_TAG")
                    .addToBackStack("SignInFragment")
                    .commit();
        }
    }
}
