/*
 * Handles a share request by posting to Twitter, posting a link to Facebook and optionally
 * restreaming, each decided independently from flags in the ShareMessage. A tag built from the
 * stream's username and short id feeds both the tweet text and the shared link. When a network is
 * not requested or not linked, a link-account dialog is offered if dialogHelper is set. An
 * IllegalStateException on the Twitter path and Facebook posting errors are reported with toasts
 * through the context field.
 */
package com.melrator.stream.share;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.Toast;

import com.github.gorbin.asne.core.SocialNetworkManager;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Model.ShareMessage;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.SocialNetworkUtils;
import com.melrator.stream.callback.ShareCallback;
import com.twitter.sdk.android.core.services.StatusesService;

public class ShareActivity extends AppCompatActivity implements ShareCallback {

    protected DialogHelper dialogHelper;
    /**
     * Toasts use this field, so it has to be assigned before onShare runs.
     */
    protected Context context;
    public SocialNetworkManager socialNetworkManager;

    private String streamTag;
    private String liveTweetText;
    private String shareUrl;

    @Override
    public void onShare(ShareMessage shareMessage) {

        Stream stream = shareMessage.getStream();
        String typedMessage = shareMessage.getTypedMessage();

        // The tag joins the username and short id with a hash, and both the live tweet text and
        // the share link end with it.
        this.streamTag = stream.getUsername() + "#" + stream.getShortId();
        this.liveTweetText = "\ud83d\udd34 [LIVE] on #streamwithadot https://stre.am/" + this.streamTag;
        this.shareUrl = "https://stre.am/" + this.streamTag;

        // TWITTER
        if (shareMessage.isShareToTwitter() && SocialNetworkUtils.hasValidTwitterSession()) {
            try {
                // Setup client (don't do this in a loop!)
                StatusesService statusesService = com.twitter.sdk.android.Twitter.getApiClient(com.twitter.sdk.android.Twitter.getSessionManager().getActiveSession()).getStatusesService();

                // This branch needs both the tweet id and its author's username to rebuild the
                // status link; the retweet path also requires the id to be numeric text.
                if (shareMessage.getTweetId() != null && shareMessage.getTweetUsername() != null) {
                    // A quote tweet is posted when the user typed something or owns the stream;
                    // otherwise the tweet is retweeted. Example: with no typed text on the user's
                    // own stream, the message is just the tweet link, because trimming removes the
                    // leading space.
                    if ((typedMessage != null && typedMessage.length() > 0) || AppPreferences.getUser().getId().equals(shareMessage.getStream().getUserId())) {
                        String quotedTweetLink = String.format("https://twitter.com/%s/status/%s", shareMessage.getTweetUsername(), shareMessage.getTweetId());
                        String tweetMessage = (typedMessage != null ? typedMessage : "") + " " + quotedTweetLink;
                        tweetMessage = tweetMessage.trim();
                        statusesService.update(tweetMessage, null, false, null, null, null, null, null, StreamApiCallbacks.postToTwitterCallback());
                    } else {
                        // If no comment, simply retweet
                        statusesService.retweet(Long.parseLong(shareMessage.getTweetId()), true, StreamApiCallbacks.postToTwitterCallback());
                    }
                } else if (shareMessage.getTypedMessage() != null && shareMessage.getTypedMessage().length() > 0) {
                    // Tweet as typed message and include LIVE stream url
                    String tweetMessage = shareMessage.getTypedMessage() + " " + this.liveTweetText;
                    statusesService.update(tweetMessage, null, false, null, null, null, null, null, StreamApiCallbacks.postToTwitterCallback());
                } else {
                    // Tweet with stream title and link
                    String tweetMessage;
                    // An empty or missing title falls back to the same live text used for typed
                    // messages.
                    if (stream.getTitle() != null && stream.getTitle().length() > 0) {
                        tweetMessage = "\ud83d\udd34 [LIVE] \"" + stream.getTitle() + "\" on #streamwithadot https://stre.am/" + this.streamTag;
                    } else {
                        tweetMessage = this.liveTweetText;
                    }
                    statusesService.update(tweetMessage, null, false, null, null, null, null, null, StreamApiCallbacks.postToTwitterCallback());
                }
            } catch(IllegalStateException e) {
                // An IllegalStateException raised by the Twitter client setup or calls becomes a
                // toast asking the user to relink.
                Toast ToastMsg = Toast.makeText(context, "Post to Twitter failed. You may need to relink in account settings.", Toast.LENGTH_LONG);
                ToastMsg.setGravity(Gravity.CENTER, 0, 0);
                ToastMsg.show();
            }
        } else {
            // Reached whenever Twitter sharing was not requested or no valid session exists; this
            // branch passes 1 as the network value.
            if (dialogHelper != null) {
                dialogHelper.createLinkAccountDialog(this, 1, shareMessage.isLoggedInUserStreaming()).show();
            }
        }

        // FACEBOOK
        if (shareMessage.isShareToFacebook() && isFacebookConnected()) {
            // The network registered under ID 4 is cast to the Facebook implementation;
            // isFacebookConnected checks the same ID.
            com.github.gorbin.asne.facebook.FacebookSocialNetwork fbNetwork = (com.github.gorbin.asne.facebook.FacebookSocialNetwork) socialNetworkManager.getSocialNetwork(4);
            Boolean postAllowed = fbNetwork.postAllowed();
            if (postAllowed) {
                Bundle params = new Bundle();
                params.putString("link", this.shareUrl);
                params.putString("caption", "Stre.am");
                // The message parameter is added only for non-empty typed text, while the link and
                // caption are always sent.
                if (shareMessage.getTypedMessage() != null && shareMessage.getTypedMessage().length() > 0) {
                    params.putString("message", shareMessage.getTypedMessage());
                }
                fbNetwork.requestPostLink(params, shareMessage.getTypedMessage(), new com.github.gorbin.asne.core.listener.OnPostingCompleteListener() {
                    @Override
                    public void onPostSuccessfully(int requestId) { }
                    @Override
                    public void onError(final int socialNetworkID, final String requestID, final String errorMessage, Object errObject) {
                        // A duplicate-status error is not reported, so reposting the same text
                        // stays silent. Any other error, including one with no message, shows a
                        // toast.
                        if (errorMessage == null || !errorMessage.equals("Duplicate status message")) {
                            Toast.makeText(ShareActivity.this.context, "Sharing failed. You may need to re link your account in the 'Link Social Accounts' settings option.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else {
                Toast.makeText(context, "Not authorized to post to Facebook. Please update post permissions in Account Settings.", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (dialogHelper != null) {
                dialogHelper.createLinkAccountDialog(this, 4, shareMessage.isLoggedInUserStreaming()).show();
            }
        }

        // Restreaming does not depend on the social network outcomes and sends the authorization
        // header with the stream id.
        if (shareMessage.isShareToStream()) {
            ServiceClient.getInstance().getStreamService().restream(
                    StreamApiCallbacks.getAuthorizationHeader(),
                    stream.getId(),
                    StreamApiCallbacks.restreamCallback()
            );
        }
    }

    /**
     * Returns false when socialNetworkManager is null. If several entries match, the last one checked
     * decides the result.
     */
    private boolean isFacebookConnected() {
        if (this.socialNetworkManager == null) {
            return false;
        }

        boolean isConnected = false;
        for (com.github.gorbin.asne.core.SocialNetwork socialNetwork : this.socialNetworkManager.getInitializedSocialNetworks()) {
            if (socialNetwork.getID() == 4) {
                isConnected = socialNetwork.isConnected();
            }
        }

        return isConnected;
    }
}
