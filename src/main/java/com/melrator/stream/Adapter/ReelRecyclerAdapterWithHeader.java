/*
 * Feeds a grid of reels to a RecyclerView: position 0 is a blank header and each later position
 * shows one Reel, indexed one lower. For each reel it loads the avatar and the first clip's image
 * as circles, sums duration, likes and views over all clips, and starts a spinning ring animation.
 * Tapping the reel opens ClipPlayback with its clips and owner, and tapping the avatar opens a
 * profile dialog built from the reel's user fields.
 */
package com.melrator.stream.Adapter;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Model.Clip;
import com.melrator.stream.Model.Reel;
import com.melrator.stream.Model.User;
import com.melrator.stream.Playback.ClipPlayback;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;

import org.parceler.Parcels;

public class ReelRecyclerAdapterWithHeader extends RecyclerView.Adapter {

    /**
     * Kept as given by the caller; getItemCount adds one row for the header.
     */
    private ArrayList<Reel> reels;

    private AppCompatActivity context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder u, int position) {
        // Every holder made by createReelViewHolder is a ReelHeaderViewHolder, so this cast holds;
        // header rows are filtered out inside bindViewHolder.
        bindViewHolder((ReelHeaderViewHolder) u, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createReelViewHolder(parent, viewType);
    }

    public static class ReelHeaderViewHolder extends RecyclerView.ViewHolder {
        public ReelHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Extends the header holder so both row kinds share one static type in bindViewHolder.
     */
    public static class ReelViewHolder extends ReelHeaderViewHolder {
        @Bind(R.id.reel_username)
        TextView username;
        @Bind(R.id.reel_preview)
        ImageView preview;
        @Bind(R.id.reel_ring)
        ImageView reelRing;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.reel_container)
        RelativeLayout container;
        @Bind(R.id.reel_time)
        TextView time;
        @Bind(R.id.reel_watch_count)
        TextView reelWatchCount;
        @Bind(R.id.reel_like_count)
        TextView reelLikeCount;

        public ReelViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    public ReelRecyclerAdapterWithHeader(ArrayList<Reel> myDataset, AppCompatActivity context) {
        reels = myDataset;
        this.context = context;
    }

    public ReelHeaderViewHolder createReelViewHolder(ViewGroup parent, int viewType) {
        ReelHeaderViewHolder viewHolder;
        // Type 0, which getItemViewType returns only for position 0, inflates the blank header;
        // any other type gets a reel grid item.
        if (viewType == 0) {
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gridview_blank_header, parent, false);
            viewHolder = new ReelHeaderViewHolder(headerView);
        }else{
            View screenLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.reel_grid_item, parent, false);
            viewHolder = new ReelViewHolder(screenLayout);
        }
        return viewHolder;
    }

    public void bindViewHolder(ReelHeaderViewHolder u, int pos) {
        final int position = pos;
        if (isHeaderPosition(position)) {
            return;
        }
        ReelViewHolder holder = (ReelViewHolder) u;

        // Skips the header: position 1 shows reels.get(0), position 2 shows reels.get(1).
        final Reel reel = reels.get(position - 1);

        Picasso.with(context).load(reel.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(holder.avatar);

        // The preview reads clips[0], so each reel needs at least one clip to bind.
        Picasso.with(context).load(reel.getClips()[0].getImageUrl()).placeholder(R.drawable.circle_black).transform(new CircleTransform()).resize(200, 200).into(holder.preview);

        holder.username.setText(reel.getUsername());

        //Calculate Reel Duration and Set
        long milliseconds = 0;
        long viewCount = 0;
        long likeCount = 0;
        for (Clip c : reel.getClips()) {
            milliseconds += c.getDuration();
            likeCount += c.getLikeCount();
            viewCount += c.getViewCount();
        }
        // Hours are dropped: 125000 ms gives 2 min 5 s, shown as "02:05", and 3725000 ms (1 h 2
        // min 5 s) also shows as "02:05".
        long seconds = (milliseconds / 1000) % 60;
        long minutes = (milliseconds / 60000) % 60;
        holder.time.setText(String.format("%02d:%02d", minutes, seconds));

        //Create and set animation rotation indicator
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDuration(20000);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        holder.reelRing.startAnimation(rotateAnimation);

        //Create clip playback click listener
        holder.container.setOnClickListener(new ClipPlaybackClickListener(reel.getUserId(), reel.getUsername(), reel.getProfilePicUrl(), reel.getClips()));

        //Add avatar click listener to profile dialog
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets a User built only from the reel's id, username and picture URL,
                // not a fully loaded profile.
                User profile = new User();
                profile.setUsername(reel.getUsername());
                profile.setId(reel.getUserId());
                profile.setProfilePicUrl(reel.getProfilePicUrl());

                ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(profile);
                profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
            }
        });

        //Set like and watch counts
        holder.reelLikeCount.setText(FormatUtils.formatCompactLong(likeCount));
        holder.reelWatchCount.setText(FormatUtils.formatCompactLong(viewCount));

    }

    @Override
    public int getItemViewType(int position) {
        return isHeaderPosition(position) ? 0 : 1;
    }

    public boolean isHeaderPosition(int position) {
        return position == 0;
    }

    /**
     * Non-static so it can use the adapter's context; it holds the reel's clip array and a User
     * made from the owner's id, name and picture at bind time.
     */
    public class ClipPlaybackClickListener implements View.OnClickListener {

        private Clip[] clips;

        private User user;

        public ClipPlaybackClickListener(String reelUserId, String reelUsername, String profilePicUrl, Clip[] clipsArray) {
            this.clips = clipsArray;
            user = new User();
            user.setUsername(reelUsername);
            user.setId(reelUserId);
            user.setProfilePicUrl(profilePicUrl);
        }

        @Override
        public void onClick(View view) {
            //Convert array into arraylist
            ArrayList<Clip> clipArrayList = new ArrayList<>(Arrays.asList(clips));

            //Create and start playback intent
            Intent i = new Intent(context, ClipPlayback.class);
            // The clips and the owner go under the keys "clips" and "user"; the owner is wrapped
            // with Parceler so it can travel in the Intent.
            i.putExtra("clips", clipArrayList);
            i.putExtra("user", Parcels.wrap(user));
            context.startActivity(i);
        }


    }

    @Override
    public int getItemCount() {
        // One header row plus one row per reel, so an empty list still yields the header.
        return reels.size() + 1;
    }
}
