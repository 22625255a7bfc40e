/*
 * Shows a feedback form whose heading depends on a type passed in the arguments, and posts the
 * typed message to the user service. onAttach stores the activity, which onCreateView then uses
 * for the toolbar and the progress dialog. The outcome is handled in onFeedbackResponseEvent, an
 * Otto subscriber registered only between onResume and onPause. A success clears the text and goes
 * back, while a failure keeps the text and shows a toast.
 */
package com.melrator.stream.Profile;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.FeedbackResponse;
import com.melrator.stream.Model.Message;
import com.melrator.stream.R;
import com.melrator.stream.TrackingFragment;
import com.squareup.otto.Subscribe;

public class SendSuggestionFragment extends TrackingFragment implements View.OnClickListener {

    @Bind (R.id.toolbar)
    Toolbar toolbar;
    @Bind (R.id.feedback_title)
    TextView feedbackTitle;
    @Bind (R.id.feedback_edit_text)
    EditText feedbackEditText;
    @Bind (R.id.send_feedback)
    Button sendFeedback;
    AppCompatActivity activity;
    ProgressDialog progressDialog;

    public static SendSuggestionFragment newInstance (int type) {
        SendSuggestionFragment fragment = new SendSuggestionFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_send_suggestion, container, false);
        ButterKnife.bind(this, rootView);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getSupportActionBar().setTitle(getResources().getString(R.string.feedback));
        setHasOptionsMenu(true);
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getResources().getString(R.string.sending));
        progressDialog.setCancelable(true);
        // Defaults to 0, so any value other than 1 or 2 selects the positive heading. For example,
        // type 2 gives the FAQ heading, type 1 the negative one, and 0 or 5 the positive one.
        int type = getArguments().getInt("type", 0);
        if (type == 1) {
            feedbackTitle.setText(getResources().getString(R.string.feedback_send_title_negative));
        } else if (type == 2) {
            feedbackTitle.setText(getResources().getString(R.string.feedback_send_title_faq));
        } else {
            feedbackTitle.setText(getResources().getString(R.string.feedback_send_title_positive));
        }
        sendFeedback.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume () {
        super.onResume();
        OttoBusProvider.register(this);
    }

    @Override
    public void onClick (View v) {
        switch (v.getId()) {
            case R.id.send_feedback:
                String message = feedbackEditText.getText().toString();
                // An empty message sends nothing and opens no dialog. Non-empty text opens the
                // progress dialog and posts the request with feedbackCallback as its handler.
                if (message.length() > 0) {
                    progressDialog.show();
                    ServiceClient.getInstance().getUserService().postFeedback(
                            StreamApiCallbacks.getAuthorizationHeader(), new Message(message), StreamApiCallbacks.feedbackCallback());
                }
                break;
        }
    }


    @Subscribe
    public void onFeedbackResponseEvent (FeedbackResponse feedbackResponse) {
        // Dismisses the dialog only if it is still showing, since onStop may already have closed
        // it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        if (feedbackResponse.isSuccess()) {
            Toast.makeText(activity, getResources().getString(R.string.feedback_send_success), Toast.LENGTH_LONG).show();
            feedbackEditText.setText("");
            activity.onBackPressed();
        } else {
            Toast.makeText(activity, getResources().getString(R.string.feedback_send_failure), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause () {
        super.onPause();
        OttoBusProvider.unregister(this);
    }


    @Override
    public void onStop () {
        super.onStop();
        // Closes the sending dialog when the fragment stops. A later reply then skips its own
        // dismiss because isShowing is false.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not an AppCompatActivity.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Runs because onCreateView calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_blank, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow, enabled in onCreateView, arrives as android.R.id.home and is
            // handled as a back press.
            case android.R.id.home:
                activity.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
