/*
 * Shows a screen with a review button, a suggestion button and two share images, all handled by
 * this fragment's onClick. onAttach stores the host activity, and onCreateView binds the views,
 * sets the toolbar as the action bar with an up arrow and registers the listener. Review opens the
 * app's store page, suggestion pushes SendSuggestionFragment onto the back stack, and each share
 * image opens a ShareDialogFragment under the tag SocialDialogFragment with a provider and message
 * in its arguments. The options-menu overrides send home to the activity's back handling.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.melrator.stream.Utils.ShareDialogFragment;

public class SupportLoveFragment extends TrackingFragment implements View.OnClickListener {

    AppCompatActivity activity;

    @Bind(R.id.toolbar) Toolbar toolbar;
    @Bind(R.id.review) Button review;
    @Bind(R.id.suggestion) Button suggestion;
    @Bind(R.id.facebook_circle) ImageView facebook;
    @Bind(R.id.twitter_circle) ImageView twitter;

    public static SupportLoveFragment newInstance() {
        SupportLoveFragment fragment = new SupportLoveFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_support_love, container, false);
        // Fills the five @Bind fields from fragment_support_love through
        // SupportLoveFragment$$ViewBinder.
        ButterKnife.bind(this, rootView);

        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.share));
        setHasOptionsMenu(true);

        review.setOnClickListener(this);
        suggestion.setOnClickListener(this);
        facebook.setOnClickListener(this);
        twitter.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        // Declared once so that the suggestion and share cases can each assign their own
        // transaction.
        android.support.v4.app.FragmentTransaction fragmentTransaction;
        ShareDialogFragment checkOutDialogFragment;

        switch (v.getId()) {

            // Tries the market: scheme first; if no installed activity handles it, startActivity
            // throws ActivityNotFoundException and the same package id is opened as a web store
            // URL, for example package p becomes details?id=p.
            case R.id.review:
                String appPackageName = activity.getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                            + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                            + appPackageName)));
                }
                break;

            case R.id.suggestion:
                // Uses this fragment's own FragmentManager, while SupportFragment goes through the
                // activity's support manager; the new fragment is added in R.id.container and
                // popped by back.
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.add(R.id.container, SendSuggestionFragment.newInstance(0));
                fragmentTransaction.addToBackStack("SendSuggestionFragment");
                fragmentTransaction.commit();
                break;

            case R.id.facebook_circle:
                fragmentTransaction = getFragmentManager().beginTransaction();
                // Any dialog already shown under the same tag is removed in the same transaction,
                // so at most one share dialog with that tag stays in the manager.
                Fragment prev = getFragmentManager().findFragmentByTag("SocialDialogFragment");
                if (prev != null) {
                    fragmentTransaction.remove(prev);
                }
                // A null back-stack name still records the step, so back undoes both the removal
                // and the new dialog together.
                fragmentTransaction.addToBackStack(null);

                checkOutDialogFragment = ShareDialogFragment.newInstance();
                Bundle args = new Bundle();
                args.putString("provider", "Facebook");
                args.putString("message", "\uD83D\uDD34 Check out #streamwithadot https://app.example");
                checkOutDialogFragment.setArguments(args);
                // show(transaction, tag) adds the dialog under that tag and commits the
                // transaction built above.
                checkOutDialogFragment.show(fragmentTransaction, "SocialDialogFragment");
                break;

            case R.id.twitter_circle:
                fragmentTransaction = getFragmentManager().beginTransaction();
                Fragment previous = getFragmentManager().findFragmentByTag("SocialDialogFragment");
                if (previous != null) {
                    fragmentTransaction.remove(previous);
                }
                fragmentTransaction.addToBackStack(null);

                ShareDialogFragment FBSocialDialog = ShareDialogFragment.newInstance();
                Bundle facebookArgs = new Bundle();
                facebookArgs.putString("provider", "Twitter");
                // Unlike the facebook_circle case, this one also puts a streaming flag, set to
                // false, into the arguments.
                facebookArgs.putBoolean("streaming", false);
                facebookArgs.putString("message", "\uD83D\uDD34 Check out #streamwithadot https://app.example");
                FBSocialDialog.setArguments(facebookArgs);
                FBSocialDialog.show(fragmentTransaction, "SocialDialogFragment");
                break;

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Ties this fragment to a AppCompatActivity host; onCreateView and the review case rely on this field
        // being set here.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_blank, menu);
        // Inflates menu_blank into the menu before the superclass adds its items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // Home acts as back and is consumed here; every other item falls through to the
                // superclass.
                activity.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
