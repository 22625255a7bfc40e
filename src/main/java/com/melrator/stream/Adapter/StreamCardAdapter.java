/*
 * Renders a list of Stream objects as cards in a RecyclerView. onCreateViewHolder inflates the
 * card layout and caches its child views in a StreamViewHolder; onBindViewHolder fills the texts,
 * loads the thumbnail (blurred when the stream is flagged potentially explicit) and the circular
 * avatar with Picasso, and attaches click listeners. Tapping the avatar opens a profile dialog.
 * The first tap on a flagged card clears the flag and rebinds that card, while a tap on an
 * unflagged card calls the optional ReloadListener and then requests the stream through the shared
 * ServiceClient.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.User;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.callback2.ReloadListener;
import com.melrator.stream.transform.BlurTransformation;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.grantland.widget.AutofitTextView;

public class StreamCardAdapter extends RecyclerView.Adapter {
    /**
     * Kept as the caller's list reference; getItemCount and bindViewHolder read it, and the card
     * click listener changes the explicit flag on its Stream elements.
     */
    private ArrayList<Stream> streams;
    private AppCompatActivity context;
    /**
     * Null until setListener is called; the card click checks for null before calling onReload.
     */
    private ReloadListener loadingListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder returns a StreamViewHolder for every view
        // type.
        bindViewHolder((StreamViewHolder) viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored, so every item uses the same card layout.
        return createStreamViewHolder(parent, viewType);
    }

    public StreamCardAdapter(ArrayList<Stream> myDataset, AppCompatActivity context) {
        this.streams = myDataset;
        this.context = context;
    }

    /**
     * Looks up the card's child views by id once per inflated view, so binding a reused view needs
     * no further findViewById calls.
     */
    public static class StreamViewHolder extends RecyclerView.ViewHolder {
        protected CardView cardView;
        protected RelativeLayout cardLayout;
        protected TextView usernameText;
        protected TextView likesText;
        protected TextView viewersText;
        protected ImageView thumbImage;
        protected ImageView avatarImage;
        protected TextView locationText;
        protected AutofitTextView titleText;
        protected TextView explicitWarningText;
        protected ImageView verifiedBadge;

        public StreamViewHolder(View v) {
            super(v);
            this.cardLayout = (RelativeLayout) v.findViewById(R.id.relative_card);
            this.usernameText = (TextView) v.findViewById(R.id.usernameView);
            this.likesText = (TextView) v.findViewById(R.id.likes_text);
            this.viewersText = (TextView) v.findViewById(R.id.viewers_text);
            this.thumbImage = (ImageView) v.findViewById(R.id.thumbView);
            this.avatarImage = (ImageView) v.findViewById(R.id.avatar);
            this.locationText = (TextView) v.findViewById(R.id.locationView);
            this.titleText = (AutofitTextView) v.findViewById(R.id.stream_title);
            this.explicitWarningText = (TextView) v.findViewById(R.id.potentially_explicit);
            this.verifiedBadge = (ImageView) v.findViewById(R.id.verified_badge);
            this.cardView = (CardView) v.findViewById(R.id.stream_card_view);
        }
    }

    public StreamCardAdapter.StreamViewHolder createStreamViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the view itself; passing parent
        // still applies its layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.stream_card_layout, parent, false);
        StreamCardAdapter.StreamViewHolder vh = new StreamCardAdapter.StreamViewHolder(v);
        return vh;
    }

    /**
     * position is final because the card click listener captures it to rebind this same item after
     * clearing the explicit flag.
     */
    public void bindViewHolder(StreamViewHolder holder, final int position) {
        final Stream stream = streams.get(position);

        holder.usernameText.setText(stream.getUsername());
        // Formatting to a String sends the count to setText as text; TextView.setText(int) would
        // treat an int as a resource id.
        holder.likesText.setText(String.format("%d", stream.getLikes()));
        holder.viewersText.setText(String.format("%d", stream.getViewerCount()));

        String streamLocation = stream.getStreamLocation();
        // Views are reused, so visibility is set in both branches; a null or empty location uses
        // GONE so the view takes no space.
        if (streamLocation != null && streamLocation.length() > 0) {
            holder.locationText.setVisibility(View.VISIBLE);
            holder.locationText.setText(streamLocation);
        } else {
            holder.locationText.setVisibility(View.GONE);
        }

        // For an unflagged stream the warning is hidden, the title is shown only when non-empty,
        // and the thumbnail loads without blur.
        if (!stream.isPotentiallyExplicit()) {
            holder.explicitWarningText.setVisibility(View.GONE);

            if (TextUtils.isEmpty(stream.getTitle())) {
                // Clearing the text as well as hiding it keeps a reused view from holding the
                // previous stream's title.
                holder.titleText.setText("");
                holder.titleText.setVisibility(View.GONE);
            } else {
                holder.titleText.setVisibility(View.VISIBLE);
                holder.titleText.setText(stream.getTitle());
            }

            // get the thumbnail for the card and set it on the view, using the thumbnail placeholder file
            Picasso
                    .with(this.context)
                    .load(stream.getThumbUrl())
                    .placeholder(R.drawable.stream_placeholder)
                    .skipMemoryCache()
                    .fit()
                    .centerCrop()
                    .into(holder.thumbImage);

        } else {
            // Html.fromHtml renders the b tag as bold and the br tag as a line break in the
            // TextView.
            Spanned explicitWarning =  Html.fromHtml("<b>Warning:</b> the community has reported that this broadcast may contain explicit content. <br> (Tap to continue)");
            holder.explicitWarningText.setText(explicitWarning);
            holder.explicitWarningText.setVisibility(View.VISIBLE);
            // The title is hidden whatever its content, so the warning takes its place on the
            // card.
            holder.titleText.setVisibility(View.GONE);

            // Same request as the unflagged branch plus a BlurTransformation with radius 25F, so
            // the thumbnail shows blurred under the warning.
            Picasso
                    .with(this.context)
                    .load(stream.getThumbUrl())
                    .placeholder(R.drawable.stream_placeholder)
                    .skipMemoryCache()
                    .fit()
                    .centerCrop()
                    .transform(new BlurTransformation(this.context, 25F))
                    .into(holder.thumbImage);
        }

        // get the profile picture for the big circular image and set it on the view
        Picasso
                .with(this.context)
                .load(stream.getUserProfilePicUrl())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(holder.avatarImage);

        // add click listener to the user image so that a profile dialog opens
        holder.avatarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a User from only the id, name and picture URL the stream already holds;
                // no user lookup is made before the dialog opens.
                User u = new User();
                u.setId(stream.getUserId());
                u.setUsername(stream.getUsername());
                u.setProfilePicUrl(stream.getUserProfilePicUrl());
                ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(u);
                profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
            }
        });

        // add click listener to the stream layout so that we can either join the stream or remove the explicit content warning
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap only reveals the card: the flag is cleared on the shared Stream,
                // and notifyItemChanged reruns bindViewHolder, which then takes the unflagged
                // branch (no blur, title shown). The next tap joins.
                if (stream.isPotentiallyExplicit()) {
                    stream.setPotentiallyExplicit(false);
                    notifyItemChanged(position);
                } else {
                    // The listener is told before the request is sent; the response is handled by
                    // the callback from StreamApiCallbacks.getStreamCallback.
                    if (loadingListener != null) {
                        loadingListener.onReload();
                    }

                    ServiceClient
                            .getInstance()
                            .getStreamService()
                            .getStream(StreamApiCallbacks.getAuthorizationHeader(), stream.getId(), StreamApiCallbacks.getStreamCallback());
                }
            }
        });

        // Set on every bind because a reused view may still show the badge from a verified stream.
        holder.verifiedBadge.setVisibility(stream.isAccountVerified() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, so changes to the list appear only after a notify call.
        return streams.size();
    }

    public void setListener(ReloadListener listener) {
        this.loadingListener = listener;
    }
}
