/*
 * Shows NestedStream entries as feed cards in a RecyclerView, each with streamer name, duration,
 * location, view and like counts, age and a round avatar. Tapping a card hands its Stream to the
 * StreamCallback. Tapping the avatar opens a profile dialog that reports subscription changes back
 * through onSubscriptionChanged, which updates that item and redraws its row.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Model.NestedStream;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.User;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.callback.ResultCallback;
import com.melrator.stream.callback.StreamCallback;
import com.melrator.stream.Adapter.UserRecyclerAdapter.BaseViewHolder;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ExpandedFeedAdapter extends RecyclerView.Adapter<BaseViewHolder> implements ResultCallback {
    /**
     * The caller's list itself, not a copy; positions index straight into it, so changes to it
     * need a matching notify call.
     */
    private List<NestedStream> items;

    /**
     * Set through setStreamListener; the card click calls it without a null check, so it must be
     * set before cards can be tapped.
     */
    private StreamCallback streamListener;
    /**
     * An AppCompatActivity because the avatar click needs its support FragmentManager to show the
     * dialog.
     */
    private AppCompatActivity context;

    public ExpandedFeedAdapter(List<NestedStream> myDataset, AppCompatActivity context){
        items = myDataset;
        this.context = context;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feed_stream_card, parent, false);
        // getItemViewType returns 1 for every position, so every row gets this holder type, which
        // the cast in onBindViewHolder relies on.
        StreamViewHolder vh = new StreamViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        NestedStream item = items.get(position);
        final Stream stream = item.getStream();

        StreamViewHolder streamViewHolder = (StreamViewHolder)holder;
        // The dialog reports this bound position back to onSubscriptionChanged, so it must still point at the
        // same item when the dialog answers.
        final int _pos = position;
        // For username "ann" this yields "ann stre.amed for " followed by the stream's shortened
        // duration text.
        String title = stream.getUsername() + " stre.amed for " + stream.getFormattedShortenedDuration();
        streamViewHolder.titleView.setText(title);
        // Listeners are set again on each bind so a recycled card acts on the stream it now shows.
        streamViewHolder.feedBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                streamListener.onStreamLoaded(stream);
            }
        });
        // Both branches set the text, so a recycled card never keeps the previous location; null
        // and empty both get the fallback.
        if (stream.getStreamLocation() != null && stream.getStreamLocation().length() > 0) {
            streamViewHolder.location.setText(stream.getStreamLocation());
        } else {
            streamViewHolder.location.setText("Location not available");
        }
        streamViewHolder.views.setText(String.valueOf(stream.getUniqueViewerCount()));
        streamViewHolder.likes.setText(String.valueOf(stream.getLikes()));
        streamViewHolder.time.setText(FormatUtils.timeAgo(item.getCreated()));
        // Loading into a recycled ImageView replaces any pending Picasso request for it.
        Picasso.with(context)
                .load(stream.getUserProfilePicUrl())
                .placeholder(R.drawable.icon_profile_default)
                .transform(new CircleTransform())
                .into(streamViewHolder.avatar);
        streamViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets a fresh User built from the streamer fields, including the
                // current subscription flag.
                User streamer = new User();
                streamer.setId(stream.getUserId());
                streamer.setUsername(stream.getUsername());
                streamer.setProfilePicUrl(stream.getUserProfilePicUrl());
                streamer.setIsSessionUserSubscribed(stream.getIsSessionUserSubscribed());

                ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(streamer);
                profileDialogFragment.setListener(ExpandedFeedAdapter.this, _pos);
                profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
            }
        });
    }

    @Override
    public void onSubscriptionChanged(boolean result, int list_position, String user_id) {
        NestedStream item = items.get(list_position);
        item.getStream().setIsSessionUserSubscribed(result);
        notifyItemChanged(list_position);
    }

    @Override
    public void onBlockChanged(boolean result, int list_position, String user_id) {

    }

    /**
     * Fields are package-private because the generated ViewBinder assigns them directly.
     */
    public static class StreamViewHolder extends BaseViewHolder {
        @Bind(R.id.title_view) TextView titleView;
        @Bind(R.id.timeView) TextView time;
        @Bind(R.id.avatar) ImageView avatar;
        @Bind(R.id.views) TextView views;
        @Bind(R.id.likes) TextView likes;
        @Bind(R.id.feedBox) RelativeLayout feedBox;
        @Bind(R.id.location_text) TextView location;

        public StreamViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    public void setStreamListener(StreamCallback listener) {
        this.streamListener = listener;
    }
}
