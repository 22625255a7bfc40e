/*
 * Lets the user share a stream to any mix of Twitter, Facebook and the app's own subscribers, with
 * an optional typed message. newInstance puts the stream and a streaming flag into the arguments,
 * onCreate reads them back, and onCreateView binds the views, picks the header text, reads
 * Facebook's connection from the SocialNetworkManager fragment and Twitter's from its session, and
 * preselects the toggles. Each toggle's state lives in its button's selected flag, and the
 * set*Selected helpers keep the label beside it in step. Post reads those flags into a
 * ShareMessage for the host's ShareCallback and closes the dialog.
 */
package com.melrator.stream.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.github.gorbin.asne.facebook.FacebookSocialNetwork;
import com.melrator.stream.Model.ShareMessage;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.R;
import com.melrator.stream.share.ShareActivity;
import com.melrator.stream.callback.ShareCallback;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;

public class SocialDialogFragment extends DialogFragment {

    private Stream stream;
    private AppCompatActivity activity;
    /**
     * Read from the Facebook network in onCreateView and not refreshed later; facebookClicked uses
     * it to choose between toggling and asking the user to link.
     */
    private boolean facebookConnected;
    /**
     * Taken from the Twitter session in onCreateView and used for the initial selection;
     * twitterClicked checks the session again on each click.
     */
    private boolean twitterConnected;
    private SocialNetworkManager socialNetworkManager;
    /**
     * The host activity seen as a ShareCallback; set in onAttach and nulled in onDetach.
     */
    private ShareCallback shareListener;
    private DialogHelper dialogHelper;
    private boolean loggedInUserStreaming;
    /**
     * True when the stream carries a non-empty tweet id; it switches the header and the Twitter
     * label to retweet wording.
     */
    private boolean isRetweet;
    private boolean facebookAuthorized;

    /**
     * Package-private so the view binder can assign the fields and wire the click methods below.
     */
    @Bind(R.id.header_layout)
    RelativeLayout headerLayout;
    @Bind(R.id.header_text)
    TextView headerText;
    @Bind(R.id.post_message)
    EditText postMessage;
    @Bind(R.id.post)
    ImageButton post;
    @Bind(R.id.share_text_stream)
    TextView shareTextStream;
    @Bind(R.id.share_text_twitter)
    TextView shareTextTwitter;
    @Bind(R.id.share_text_facebook)
    TextView shareTextFacebook;
    @Bind(R.id.twitter_share_button)
    FloatingActionButton twitterShareButton;
    @Bind(R.id.facebook_share_button)
    FloatingActionButton facebookShareButton;
    @Bind(R.id.stream_share_button)
    FloatingActionButton streamShareButton;

    public SocialDialogFragment() {

    }

    @OnClick(R.id.twitter_share_button)
    void twitterClicked() {
        if (!SocialNetworkUtils.hasValidTwitterSession()) {
            // Without a Twitter session the click does not toggle: when isGoProFound() is true a
            // plain alert with a dismiss button is shown, otherwise DialogHelper's link-account
            // dialog, called with 1 here and 4 in facebookClicked.
            if (AppPreferences.isGoProFound()) {
                AlertDialog twitterNotLinked = new AlertDialog.Builder(activity)
                        .setTitle("Account Not Linked").setMessage("You must link your Twitter account before connecting to GoPro.")
                        .setPositiveButton("Dimiss", null).create();
                twitterNotLinked.show();
            } else {
                dialogHelper.createLinkAccountDialog(activity, 1, loggedInUserStreaming)
                        .show();
            }
        } else {
            // With a valid session the click just flips the Twitter toggle and its label.
            setTwitterSelected(!twitterShareButton.isSelected());
        }
    }

    @OnClick(R.id.facebook_share_button)
    void facebookClicked() {
        // Unlike Twitter, this checks the flag cached in onCreateView, so linking Facebook while
        // the dialog is open changes nothing until its view is built again.
        if (!facebookConnected) {
            if (AppPreferences.isGoProFound()) {
                AlertDialog facebookNotLinked = new AlertDialog.Builder(activity)
                        .setTitle("Account Not Linked").setMessage("You must link your Facebook account before connecting to GoPro.")
                        .setPositiveButton("Dimiss", null).create();
                facebookNotLinked.show();
            } else {
                dialogHelper.createLinkAccountDialog(activity, 4, loggedInUserStreaming)
                        .show();
            }
        } else {
            setFacebookSelected(!facebookShareButton.isSelected());
        }
    }

    @OnClick(R.id.stream_share_button)
    void streamClicked() {
        setStreamSelected(!streamShareButton.isSelected());
    }

    @OnClick(R.id.post)
    void postClicked() {
        // After onDetach the listener is null and the click does nothing.
        if (shareListener != null) {
            // At least one target is needed; with all three off only a toast is shown and the
            // dialog stays open.
            if (!facebookShareButton.isSelected() && !streamShareButton.isSelected() && !twitterShareButton.isSelected()) {
                Toast.makeText(activity, "No social options selected", Toast.LENGTH_SHORT).show();
            } else {
                // Each share flag comes straight from its button's selected state; the tweet id
                // and user name come from the stream, and for a stream that is not a retweet the
                // id is null or empty.
                ShareMessage shareMessage = new ShareMessage.Builder().loggedInUserStreaming(loggedInUserStreaming)
                        .shareFacebook(facebookShareButton.isSelected()).shareTwitter(twitterShareButton.isSelected())
                        .shareStream(streamShareButton.isSelected()).tweetId(stream.getTweetId()).tweetUsername(stream.getTweetUsername())
                        .typedMessage(postMessage.getText().toString()).stream(stream).build();
                shareListener.onShare(shareMessage);
                // dismiss runs only after the callback has received the message.
                dismiss();
            }
        }
    }

    public static SocialDialogFragment newInstance(Stream stream, boolean isLoggedInUserStreaming) {
        SocialDialogFragment fragment = new SocialDialogFragment();
        Bundle args = new Bundle();
        // Kept in the arguments rather than in fields so they survive the fragment being
        // recreated; onCreate reads them back under the same keys.
        args.putSerializable("stream", stream);
        args.putBoolean("isLoggedInUserStreaming", isLoggedInUserStreaming);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A fragment already registered under the tag blocks a second dialog, so repeated taps do
        // not stack copies.
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.DialogFragmentTheme);
        dialogHelper = new DialogHelper();
        // getArguments() is non-null only when the fragment came from newInstance; the boolean
        // falls back to false if its key is missing.
        loggedInUserStreaming = getArguments().getBoolean("isLoggedInUserStreaming", false);
        stream = (Stream) getArguments().getSerializable("stream");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.ProfileDialogAnimation;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_dialog, container);
        ButterKnife.bind(this, rootView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation exists from Lollipop on, and older versions skip it; activity is already
            // set because onAttach runs before onCreateView.
            headerLayout.setElevation(FormatUtils.dpToPx(4, activity));
        }

        // AppPreferences.getUser() and its id must be non-null here; equals on the user id is what
        // tells the user's own stream from someone else's.
        boolean isLoggedInUser = AppPreferences.getUser().getId().equals(stream.getUserId());
        // For example, a tweet id of "" or null gives false, so the header and the Twitter label
        // use tweet rather than retweet wording.
        isRetweet = stream.getTweetId() != null && stream.getTweetId().length() > 0;

        // On the user's own stream the Stream toggle and its label are hidden, and further down it
        // starts unselected.
        if (isLoggedInUser) {
            streamShareButton.setVisibility(View.GONE);
            shareTextStream.setVisibility(View.GONE);
            headerText.setText("Share and Tweet!");
        } else if (isRetweet) {
            headerText.setText("Share, Retweet, Restream!");
        } else {
            headerText.setText("Share, Tweet, Restream!");
        }

        // setFilters replaces any input filters the layout set on the message field with this
        // single CharLimitFilter.
        postMessage.setFilters(new InputFilter[]{new CharLimitFilter(110)});

        // The manager is looked up under its class name first and then under a fixed tag; if
        // neither is found, facebookConnected stays false.
        socialNetworkManager = (SocialNetworkManager) getFragmentManager().findFragmentByTag(SocialNetworkManager.class.getName());
        if (socialNetworkManager == null) {
            socialNetworkManager = (SocialNetworkManager) getFragmentManager().findFragmentByTag("SOCIAL_NETWORK_TAG");
        }

        if (socialNetworkManager != null) {
            for (SocialNetwork socialNetwork : socialNetworkManager.getInitializedSocialNetworks()) {
                // network id 4 is the Facebook network
                if (socialNetwork.getID() == 4) {
                    facebookConnected = socialNetwork.isConnected();
                    // The cast relies on the network with id 4 being a FacebookSocialNetwork.
                    facebookAuthorized = ((FacebookSocialNetwork) socialNetwork).postAllowed();
                }
            }
        }

        twitterConnected = SocialNetworkUtils.hasValidTwitterSession();

        // Initial toggles follow the connections: with a valid Twitter session, no Facebook
        // connection and someone else's stream, Twitter and Stream start on and Facebook starts
        // off.
        setFacebookSelected(facebookConnected);
        setTwitterSelected(twitterConnected);

        if (isLoggedInUser) {
            setStreamSelected(false);
        } else {
            setStreamSelected(true);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;
        // The host must be both AppCompatActivity and ShareActivity; otherwise attach fails with
        // ClassCastException.
        shareListener = (ShareActivity) this.activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback keeps postClicked from reaching an activity the fragment has left.
        shareListener = null;
    }

    /**
     * Picks one of four labels from selected and isRetweet, so isRetweet must be set first, as
     * onCreateView does before its first call here.
     */
    private void setTwitterSelected(boolean selected) {
        twitterShareButton.setSelected(selected);
        if (selected && isRetweet) {
            shareTextTwitter.setText("Retweet this Stre.am");
        } else if (selected) {
            shareTextTwitter.setText("Tweet this Stre.am");
        } else if (isRetweet) {
            shareTextTwitter.setText("Don't retweet this Stre.am");
        } else {
            shareTextTwitter.setText("Don't tweet this Stre.am");
        }
    }

    private void setFacebookSelected(boolean selected) {
        facebookShareButton.setSelected(selected);
        if (selected) {
            shareTextFacebook.setText("Tell my friends on Facebook");
        } else {
            shareTextFacebook.setText("Don't tell my friends on Facebook");
        }
    }

    private void setStreamSelected(boolean selected) {
        streamShareButton.setSelected(selected);
        if (selected) {
            shareTextStream.setText("Notify my subscribers on Stre.am");
        } else {
            shareTextStream.setText("Don't notify my subscribers on Stre.am");
        }
    }
}
