/*
 * Shows a compose dialog for sharing a LiveCast link or message to Twitter or Facebook, chosen by
 * the provider argument. onCreate reads the arguments and maps the provider to network id 1 or 4.
 * onCreateView then fills the layout with a default message and share link and, when the social
 * network manager fragment is found, wires the post and cancel buttons. Twitter posts go straight
 * through the Twitter API client using the active session, while Facebook posts a link bundle
 * through the manager's network. If the chosen account is not linked, onResume or the post button
 * replaces this dialog with the link-account dialog from DialogHelper.
 */
package com.melrator.stream.Utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrator.stream.R;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.services.StatusesService;

/**
 * Dialog that posts a message to Facebook or Twitter. It registers itself as the posting listener
 * on every network of the manager fragment, so results of posts made through that manager come
 * back to its onPostSuccessfully and onError callbacks.
 */
public class ShareDialogFragment extends android.support.v4.app.DialogFragment implements com.github.gorbin.asne.core.listener.OnPostingCompleteListener {

    private android.support.v7.app.AppCompatActivity activity;
    private TextView titleText;
    private EditText messageEdit;
    private Button updateButton;
    private Button cancelButton;
    private String username;
    private String message;
    private String provider;
    private String profilePicUrl;
    private ImageView profileImage;
    /**
     * 4 for Facebook, 1 for Twitter; stays 0 when provider matches neither.
     */
    private int networkId;
    private String shareLink;
    private String shortId;
    private RelativeLayout facebookContainer;
    private TextView usernameArea;
    /**
     * Builds the link-account dialog that is shown when the selected network is not connected.
     */
    private DialogHelper accountLinkDialog;
    /**
     * Not used for posting; it is only passed on to the link-account dialog.
     */
    private Boolean streaming;
    /**
     * Found by tag in onCreateView. It is null when no manager fragment is attached, and then the
     * buttons get no listeners.
     */
    private com.github.gorbin.asne.core.SocialNetworkManager socialManager;

    public ShareDialogFragment() {

    }
    /**
     * Stores a null username, provider and message and a false streaming flag. Callers must put a
     * non-null provider into the arguments before the fragment is created, because onCreate calls
     * equals on it.
     */
    public static ShareDialogFragment newInstance() {
        ShareDialogFragment frag = new ShareDialogFragment();
        Bundle args = new Bundle();
        args.putString("username", null);
        args.putString("provider", null);
        args.putBoolean("streaming", false);
        args.putString("message", null);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to the stored user's username when none is passed in the arguments
        if (getArguments().getString("username") != null) {
            username = getArguments().getString("username");
        } else {
            username = AppPreferences.getUser().getUsername();
        }
        provider = getArguments().getString("provider");
        streaming = getArguments().getBoolean("streaming", false);
        // shortId defaults to an empty string, which onCreateView treats as 'no specific stream'
        // for the link and the hint texts.
        shortId =  getArguments().getString("shortId", "");
        profilePicUrl =  getArguments().getString("profilePicUrl", null);
        message = getArguments().getString("message", null);
        if (provider.equals("Facebook")) {
            networkId = 4;
        } else if (provider.equals("Twitter")) {
            networkId = 1;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added, and the dialog only receives
        // its content after onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog, container);

        getDialog().setTitle("Share");
        accountLinkDialog = new DialogHelper();
        // A caller-supplied message wins. Otherwise the default text embeds the username and
        // shortId so the post points at this stream.
        if (message == null)
            message = "\uD83D\uDD34 [LIVE] on #streamwithadot http://livecast.example/"+username+"#"+shortId;
        // With no shortId the link is the site root; the Facebook post sends this value as its
        // link field.
        if (!shortId.equals("")) {
            shareLink = "https://livecast.example/"+username+"#"+shortId;
        } else {
            shareLink = "https://livecast.example/";
        }

        titleText = (TextView) view.findViewById(R.id.dialogTitleText);
        messageEdit = (EditText) view.findViewById(R.id.editTxt);
        if (provider.equals("Twitter")) {
            // Twitter compose text is capped at 140 characters while typing.
            messageEdit.setFilters(new InputFilter[] { new CharLimitFilter(140) });
        }
        updateButton = (Button) view.findViewById(R.id.update);
        cancelButton = (Button) view.findViewById(R.id.cancel);

        facebookContainer = (RelativeLayout) view.findViewById(R.id.facebook_container);
        usernameArea = (TextView) view.findViewById(R.id.username_area);
        profileImage = (ImageView) view.findViewById(R.id.profile_image);

        titleText.setText("Post to "+ provider);
        // Only non-Facebook providers prefill the message text. For Facebook the box starts empty
        // with a hint, and the header shows the avatar and a username line.
        if (!provider.equals("Facebook")) {
            facebookContainer.setVisibility(View.GONE);
                    messageEdit.setText(message);
        } else {
            facebookContainer.setVisibility(View.VISIBLE);
            Picasso
                    .with(activity)
                    .load(profilePicUrl)
                    .placeholder(R.drawable.icon)
                    .into(profileImage);

            if (!shortId.equals("")) {
                messageEdit.setText("");
                messageEdit.setHint("Add LiveCast title or details here");
                usernameArea.setText("@"+username+" on LiveCast!");
            } else {
                messageEdit.setText("");
                messageEdit.setHint("Share more here");
                usernameArea.setText("Checkout LiveCast! #streamwithadot");
            }
        }

        // The manager is looked up in this fragment manager using its class name as the tag, so
        // the host must have added it under that tag.
        socialManager = (com.github.gorbin.asne.core.SocialNetworkManager) getFragmentManager().findFragmentByTag(com.github.gorbin.asne.core.SocialNetworkManager.class.getName());
        // Register for posting results on every social network
        if(socialManager != null) {
            for(com.github.gorbin.asne.core.SocialNetwork sn : socialManager.getInitializedSocialNetworks()) {
                sn.setOnPostingMessageCompleteListener(this);
            }
            updateButton.setOnClickListener(new PostClickListener());
            cancelButton.setOnClickListener(new CancelClickListener());
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must be a AppCompatActivity, or this cast throws.
        this.activity = (android.support.v7.app.AppCompatActivity)activity;
    }
    @Override
    public void onResume() {
        super.onResume();
        // && binds tighter than ||, so this reads as Twitter-and-not-connected, or
        // Facebook-with-a-manager-and-not-connected. The link dialog is shown before this dialog
        // is dismissed.
        if (provider.equals("Twitter") && !isTwitterConnected() || provider.equals("Facebook") && socialManager != null && !(socialManager.getSocialNetwork(networkId).isConnected())) {
            accountLinkDialog.createLinkAccountDialog(activity, networkId, streaming).show();
            dismiss();
        }
    }

    @Override
    public void onPostSuccessfully(int networkId) {


        // Callback from the listener registered on each initialized network in onCreateView. It
        // ignores networkId and only shows a toast.
        Toast.makeText(activity, "Post Successful", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(int networkId, String requestID, String errorMessage, Object data) {
        // Two duplicate-post error texts are matched, one exactly and one as a substring, and both
        // get a short 'already posted' toast. A null message or any other message gets the relink
        // hint.
        if (errorMessage != null && (errorMessage.equals("Duplicate status message") || errorMessage.contains("message - Status is a duplicate.")))
            Toast.makeText(activity, "Message already posted", Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(activity, "Sharing failed. You may need to re link your account in the 'Link Social Accounts' settings option.", Toast.LENGTH_SHORT).show();

    }

    protected class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            dismiss();
        }

    }

    /**
     * Judges only the token stored in AppPreferences, not the active Twitter session that is used
     * for posting.
     */
    private boolean isTwitterConnected() {

        TwitterAuthToken authToken = AppPreferences.getTwitterAuthToken();

        // A missing token, or an expired one, counts as not connected.
        if (authToken == null || authToken.isExpired())
            return false;

        return true;
    }

    protected class PostClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Twitter bypasses the social network manager and posts through the Twitter API
            // client.
            if (networkId == 1) {

                if (!isTwitterConnected()) {
                    Log.v("Not connected", "True");
                    accountLinkDialog.createLinkAccountDialog(activity, networkId, streaming).show();
                    dismiss();

                } else {
                    try {
                        // Builds a client for the active session. An IllegalStateException from
                        // these calls is caught below and shown as the same failure toast.
                        StatusesService statusesService = com.twitter.sdk.android.Twitter.getApiClient(com.twitter.sdk.android.Twitter.getSessionManager()
                                .getActiveSession()).getStatusesService();

                        // The call is asynchronous. Only the message text is sent, all optional
                        // fields are null or false, and success shows nothing.
                        statusesService.update(messageEdit.getText().toString(), null, false, null, null, null, null, null,
                                new com.twitter.sdk.android.core.Callback<com.twitter.sdk.android.core.models.Tweet>() {
                                    @Override
                                    public void success(com.twitter.sdk.android.core.Result<com.twitter.sdk.android.core.models.Tweet> result) {

                                    }

                                    @Override
                                    public void failure(TwitterException e) {

                                            // Duplicate-status failures stay silent. Any other
                                            // failure, including one with no message, shows a
                                            // centered relink toast.
                                            if (e.getMessage() == null || !e.getMessage().contains("message - Status is a duplicate.")) {
                                                Toast t = Toast.makeText(activity, "Post to Twitter failed. You may need to relink in account settings." , Toast.LENGTH_LONG);
                                                t.setGravity(Gravity.CENTER,0,0);
                                                t.show();
                                            }
                                    }
                                });

                    } catch (java.lang.IllegalStateException e) {
                        Toast t = Toast.makeText(activity, "Post to Twitter failed. You may need to relink in account settings." , Toast.LENGTH_LONG);
                        t.setGravity(Gravity.CENTER,0,0);
                        t.show();
                    }
                    // Dismisses right after queueing the tweet, so the callback may run after the
                    // dialog is gone; it toasts through the saved activity.
                    dismiss();
                }

            } else { // other networks post through the social network manager
                // Non-Twitter networks must be connected in the manager; otherwise the
                // link-account dialog replaces this one.
                if (socialManager != null && socialManager.getSocialNetwork(networkId).isConnected()) {

                     if (networkId == 4) {

                         com.github.gorbin.asne.facebook.FacebookSocialNetwork fbNetwork = (com.github.gorbin.asne.facebook.FacebookSocialNetwork) socialManager.getSocialNetwork(networkId);

                         // Posting to Facebook also needs postAllowed() on that network;
                         // otherwise the user is pointed to Account Settings.
                         Boolean postAllowed = fbNetwork.postAllowed();
                         // The bundle carries link, caption and message, and the text is also
                         // passed as the second argument to requestPostLink. The inline listener
                         // only logs the result, so the user sees no toast for the outcome.
                         if (postAllowed) {
                             Bundle b = new Bundle();
                             b.putString("link", shareLink);
                             b.putString("caption", "LiveCast");
                             b.putString("message", messageEdit.getText().toString());
                             Log.v("Fullsharelink", shareLink);
                             socialManager.getSocialNetwork(networkId).requestPostLink(b, messageEdit.getText().toString(), new com.github.gorbin.asne.core.listener.OnPostingCompleteListener() {
                                 @Override
                                 public void onPostSuccessfully(int socialNetworkID) {
                                     Log.v("post","success");

                                 }

                                 @Override
                                 public void onError(int socialNetworkID, String requestID, String errorMessage, Object data) {
                                     Log.v("post",String.valueOf(errorMessage));

                                 }
                             });

                         } else {
                             Toast.makeText(activity, "Not authorized to post to Facebook. Please update post permissions in Account Settings.", Toast.LENGTH_SHORT).show();
                         }
                    } else {
                         // Networks other than Facebook post the plain text with
                         // requestPostMessage.
                         socialManager.getSocialNetwork(networkId).requestPostMessage(messageEdit.getText().toString());
                     }
                    // Dismissed whether or not Facebook allowed posting, so the 'Not authorized'
                    // toast appears as the dialog closes.
                    dismiss();
                } else {
                    accountLinkDialog.createLinkAccountDialog(activity, networkId, streaming).show();
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped along with the view; onCreateView creates a new one each time a view is built.
        accountLinkDialog = null;
    }
}
