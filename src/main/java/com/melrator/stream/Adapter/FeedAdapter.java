/*
 * Shows a SortedList of FeedItem records as cards in a RecyclerView. getItemViewType maps each
 * item's type string, and for streams and clips the size of its nested array, to one of six view
 * types; onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills it
 * and attaches click handlers. Clicks on stream and clip cards and on subscribe buttons go to the
 * StreamCallback listener, while avatars, and the whole card on user rows, open a profile dialog.
 * The dialog reports back through onSubscriptionChanged and onBlockChanged, which update the item
 * and rebind it or ask the listener to refresh. setItems and clear change the shared list in
 * batches.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.SortedList;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Model.Clip;
import com.melrator.stream.Model.FeedItem;
import com.melrator.stream.Model.NestedClip;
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
import com.melrator.stream.transform.BlurTransformation;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Implements ResultCallback so each profile dialog it opens can call back into it with the row
 * position captured at bind time.
 */
public class FeedAdapter extends RecyclerView.Adapter<BaseViewHolder> implements ResultCallback {
    /**
     * Held by reference from the constructor, so the caller and the adapter change the same list;
     * its comparator decides row order, and every position used here indexes into it.
     */
    private SortedList<FeedItem> items;
    /**
     * Must be set before any card is clicked, because the click handlers call it without a null
     * check. Only onBlockChanged tolerates it being null.
     */
    private StreamCallback listener;

    /**
     * Used for Picasso loads, for drawable resources and for the fragment manager that shows
     * profile dialogs; it must be an AppCompatActivity for getSupportFragmentManager.
     */
    private AppCompatActivity context;

    public FeedAdapter(SortedList<FeedItem> myDataset, AppCompatActivity context) {
        this.items = myDataset;
        this.context = context;
    }

    /**
     * Inflates the layout for one of the view types 0 to 5 produced by getItemViewType. Types 1
     * and 2 share feed_list_card with different holders, and type 4 reuses StreamViewHolder on the
     * group layout, so that layout must hold the stream card's ids. Any other type leaves vh null.
     */
    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder vh = null;
        View v;
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_stream_card, parent, false);
                vh = new StreamViewHolder(v);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_list_card, parent, false);
                vh = new SubscribeViewHolder(v);
                break;
            case 2:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_list_card, parent, false);
                vh = new SocialJoinViewHolder(v);
                break;
            case 3:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_clip_card, parent, false);
                vh = new ClipViewHolder(v);
                break;
            case 4:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_stream_group_card, parent, false);
                vh = new StreamViewHolder(v);
                break;
            case 5:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.feed_clip_card_group, parent, false);
                vh = new ClipGroupViewHolder(v);
                break;
            default:
                break;
        }
        return vh;
    }

    /**
     * Fills a holder from the item at position, switching on the holder's view type, which
     * getItemViewType derived from the same item. Every click handler captures position as it was
     * at bind time, so a handler that passes it on refers to the row's place when it was last
     * bound.
     */
    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        final FeedItem item = items.get(position);
        switch (holder.getItemViewType()) {
            case 0:
                // A single stream may arrive either as the item's stream or as the one element of
                // its streams array; getItemViewType only gives type 0 when that array is null or
                // holds at most one entry.
                final Stream stream;
                if (item.getStreams() == null) {
                    stream = item.getStream();
                } else {
                    stream = item.getStreams()[0].getStream();
                }
                StreamViewHolder streamViewHolder = (StreamViewHolder) holder;

                // Username and duration are HTML-escaped before Html.fromHtml, so markup
                // characters in a name show as text while only the bold tag takes effect.
                String title = "<b>" + android.text.TextUtils.htmlEncode(stream.getUsername()) + "</b> stre.amed for " + android.text.TextUtils.htmlEncode(stream.getFormattedShortenedDuration());
                streamViewHolder.titleView.setText(Html.fromHtml(title));
                streamViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onStreamLoaded(stream);
                    }
                });
                // An empty or null location shows the fallback text, the same text
                // getGroupLocation uses for a missing location.
                if (stream.getStreamLocation() != null && stream.getStreamLocation().length() > 0) {
                    streamViewHolder.location.setText(stream.getStreamLocation());
                } else {
                    streamViewHolder.location.setText("Location not available");
                }
                streamViewHolder.views.setText(String.valueOf(stream.getUniqueViewerCount()));
                streamViewHolder.likes.setText(String.valueOf(stream.getLikes()));
                streamViewHolder.time.setText(FormatUtils.timeAgo(item.getCreated()));
                Picasso.with(context).load(stream.getUserProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(streamViewHolder.avatar);
                // The stream carries the streamer's fields but no User, so one is built for the
                // profile dialog. The dialog reports back through onSubscriptionChanged or onBlockChanged with this
                // row's bind-time position.
                streamViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User streamer = new User();
                        streamer.setId(stream.getUserId());
                        streamer.setUsername(stream.getUsername());
                        streamer.setProfilePicUrl(stream.getUserProfilePicUrl());
                        streamer.setIsSessionUserSubscribed(stream.getIsSessionUserSubscribed());
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(streamer);
                        profileDialogFragment.setListener(FeedAdapter.this, position);
                        profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
                break;
            case 1:
                final User subscriber = item.getSubscriber();
                final SubscribeViewHolder subscribeViewHolder = (SubscribeViewHolder) holder;
                subscribeViewHolder.username.setText(subscriber.getUsername());
                // Card and avatar clicks do the same thing: show a profile dialog for the
                // subscriber and register this adapter with the bind-time position.
                subscribeViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(subscriber);
                        profileDialogFragment.setListener(FeedAdapter.this, position);
                        profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
                subscribeViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(subscriber);
                        profileDialogFragment.setListener(FeedAdapter.this, position);
                        profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");

                    }
                });
                // A null flag counts as not subscribed. The flag is copied onto the subscriber
                // User so the profile dialog opened from this row starts with the same state the
                // button shows: the check drawable when subscribed, the plus otherwise.
                if (item.getSessionUserSubscribed() != null && item.getSessionUserSubscribed()) {
                    item.getSubscriber().setIsSessionUserSubscribed(true);
                    subscribeViewHolder.subscribe.setBackground(context.getResources().getDrawable(R.drawable.check_button_shadow));
                } else {
                    item.getSubscriber().setIsSessionUserSubscribed(false);
                    subscribeViewHolder.subscribe.setBackground(context.getResources().getDrawable(R.drawable.plus_button_shadow));
                }
                // The flag is read at click time, not at bind time, so a click after onSubscriptionChanged has
                // updated the item asks for the opposite action. The button does not change its
                // own look here; it redraws when onSubscriptionChanged calls notifyItemChanged.
                subscribeViewHolder.subscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean subscribe;
                        if (item.getSessionUserSubscribed() != null && item.getSessionUserSubscribed()) {
                            subscribe = false;
                        } else {
                            subscribe = true;
                        }
                        listener.onUserUpdated(subscriber, subscribe, position);
                    }
                });
                // Blocked users get no subscribe button at all; View.GONE also removes its space
                // from the layout.
                if (subscriber.getIsSessionUserBlocked()) {
                    subscribeViewHolder.subscribe.setVisibility(View.GONE);
                } else {
                    subscribeViewHolder.subscribe.setVisibility(View.VISIBLE);
                }
                subscribeViewHolder.type.setText(" subscribed to you.");
                subscribeViewHolder.time.setText(FormatUtils.timeAgo(item.getCreated()));
                Picasso.with(context).load(subscriber.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(subscribeViewHolder.avatar);
                Picasso.with(context).load(subscriber.getProfilePicUrl()).placeholder(R.drawable.blurry_card_bg).transform(new BlurTransformation(context)).into(subscribeViewHolder.profileBackground);
                break;
            case 2:
                // Social-join rows mirror subscription rows, but read joiningUser instead of
                // subscriber and show the join text.
                final User joiningUser = item.getJoiningUser();
                final SocialJoinViewHolder socialJoinViewHolder = (SocialJoinViewHolder) holder;
                socialJoinViewHolder.username.setText(joiningUser.getUsername());
                socialJoinViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(joiningUser);
                        profileDialogFragment.setListener(FeedAdapter.this, position);
                        profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
                socialJoinViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(joiningUser);
                        profileDialogFragment.setListener(FeedAdapter.this, position);
                        profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
                // Same rule as the subscription row: a null flag means not subscribed, and the
                // result is copied to joiningUser before any dialog reads it.
                if (item.getSessionUserSubscribed() != null && item.getSessionUserSubscribed()) {
                    joiningUser.setIsSessionUserSubscribed(true);
                    socialJoinViewHolder.subscribe.setBackground(context.getResources().getDrawable(R.drawable.check_button_shadow));
                } else {
                    joiningUser.setIsSessionUserSubscribed(false);
                    socialJoinViewHolder.subscribe.setBackground(context.getResources().getDrawable(R.drawable.plus_button_shadow));
                }
                // Sends the reverse of the item's current flag, with joiningUser and the bind-time
                // position.
                socialJoinViewHolder.subscribe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean subscribe;
                        if (item.getSessionUserSubscribed() != null && item.getSessionUserSubscribed()) {
                            subscribe = false;
                        } else {
                            subscribe = true;
                        }
                        listener.onUserUpdated(joiningUser, subscribe, position);
                    }
                });
                if (joiningUser.getIsSessionUserBlocked()) {
                    socialJoinViewHolder.subscribe.setVisibility(View.GONE);
                } else {
                    socialJoinViewHolder.subscribe.setVisibility(View.VISIBLE);

                }
                socialJoinViewHolder.type.setText(" joined Stre.am");
                socialJoinViewHolder.time.setText(FormatUtils.timeAgo(item.getCreated()));
                Picasso.with(context).load(item.getJoiningUser().getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(socialJoinViewHolder.avatar);
                Picasso.with(context).load(joiningUser.getProfilePicUrl()).placeholder(R.drawable.blurry_card_bg).transform(new BlurTransformation(context)).into(socialJoinViewHolder.profileBackground);
                break;
            case 3:
                // As with streams, a single clip comes either from clip or from the one entry of
                // clips; type 3 is only chosen when clips is null or has at most one entry.
                final Clip c;
                if (item.getClips() == null) {
                    c = item.getClip();
                } else {
                    c = item.getClips()[0].getClip();
                }
                ClipViewHolder clipViewHolder = (ClipViewHolder) holder;
                clipViewHolder.username.setText(item.getUsername());
                // Passes only the clip owner's user id to onReelSelected; the clip itself is not
                // sent.
                clipViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onReelSelected(c.getUserId());
                    }
                });
                clipViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog's User is assembled from the clip's user id and the item's
                        // username and picture, with the subscribed flag set to true.
                        User clipUser = new User();
                        clipUser.setId(c.getUserId());
                        clipUser.setUsername(item.getUsername());
                        clipUser.setProfilePicUrl(item.getProfilePicUrl());
                        clipUser.setIsSessionUserSubscribed(true);
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(clipUser);
                        profileDialogFragment.setListener(FeedAdapter.this, position);
                        profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
                clipViewHolder.type.setText(" uploaded a Clip!");
                clipViewHolder.time.setText(FormatUtils.timeAgo(item.getCreated()));
                Picasso.with(context).load(c.getImageUrl()).placeholder(R.drawable.stream_placeholder).into(clipViewHolder.clipPreview);
                Picasso.with(context).load(item.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(clipViewHolder.avatar);
                // Duration is in milliseconds: 125000 gives 125 s, so 02:05. Minutes wrap at 60
                // and hours are not shown, so 3725000 (1 h 2 min 5 s) also prints 02:05.
                long duration = c.getDuration();
                long second = (duration / 1000) % 60;
                long minute = (duration / (1000 * 60)) % 60;
                clipViewHolder.duration.setText(String.format("%02d:%02d", minute, second));
                break;
            case 4:
                // Clones the array before reversing it, so the item's own streams order is left
                // untouched for later binds and for getItemViewType. After the reversal index 0 is
                // the last element of the original array, and it supplies the name, avatar and
                // dialog user.
                final NestedStream[] nestedStreams = item.getStreams().clone();
                StreamViewHolder streamGroupViewHolder = (StreamViewHolder) holder;

                org.apache.commons.lang3.ArrayUtils.reverse(nestedStreams);

                // Only the username is escaped; the count is an int and needs none. Example: three
                // streams give "stre.amed 3 times" with the number in bold.
                String groupedStreamTitle = "<b>" + android.text.TextUtils.htmlEncode(nestedStreams[0].getStream().getUsername()) + "</b> stre.amed <b>" + nestedStreams.length + "</b> times ";
                streamGroupViewHolder.titleView.setText(Html.fromHtml(groupedStreamTitle));
                Picasso.with(context).load(nestedStreams[0].getStream().getUserProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(streamGroupViewHolder.avatar);

                // Viewer and like totals add each stream's counts: unique viewers of 10, 4 and 0
                // show 14. Because unique counts are summed per stream, one viewer who watched two
                // streams counts twice.
                int viewers = 0;
                int likes = 0;
                for (NestedStream ns : nestedStreams) {
                    viewers += ns.getStream().getUniqueViewerCount();
                    likes += ns.getStream().getLikes();
                }
                // The listener receives the reversed copy, in the same order the card uses.
                streamGroupViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onNestedStreams(nestedStreams);
                    }
                });
                streamGroupViewHolder.views.setText(String.valueOf(viewers));
                streamGroupViewHolder.likes.setText(String.valueOf(likes));
                streamGroupViewHolder.time.setText(FormatUtils.timeAgo(item.getCreated()));
                // The dialog user is built from the first stream of the reversed copy, the same
                // one the title and avatar show.
                streamGroupViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User streamer = new User();
                        streamer.setId(nestedStreams[0].getStream().getUserId());
                        streamer.setUsername(nestedStreams[0].getStream().getUsername());
                        streamer.setProfilePicUrl(nestedStreams[0].getStream().getUserProfilePicUrl());
                        streamer.setIsSessionUserSubscribed(nestedStreams[0].getStream().getIsSessionUserSubscribed());
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(streamer);
                        profileDialogFragment.setListener(FeedAdapter.this, position);
                        profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
                streamGroupViewHolder.location.setText(getGroupLocation(nestedStreams));
                break;
            case 5:
                // Reversed copy as for stream groups; index 0 of the copy drives the reel click,
                // the dialog user id and the front preview.
                final NestedClip[] nestedClips = item.getClips().clone();
                org.apache.commons.lang3.ArrayUtils.reverse(nestedClips);
                ClipGroupViewHolder clipGroupViewHolder = (ClipGroupViewHolder) holder;
                clipGroupViewHolder.username.setText(item.getUsername());
                clipGroupViewHolder.cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onReelSelected(nestedClips[0].getClip().getUserId());
                    }
                });
                clipGroupViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        User clipUser = new User();
                        clipUser.setId(nestedClips[0].getClip().getUserId());
                        clipUser.setUsername(item.getUsername());
                        clipUser.setProfilePicUrl(item.getProfilePicUrl());
                        clipUser.setIsSessionUserSubscribed(true);
                        ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(clipUser);
                        profileDialogFragment.setListener(FeedAdapter.this, position);
                        profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                    }
                });
                // The count is the number of nested clips, always above one here since type 5
                // needs more than one.
                clipGroupViewHolder.type.setText(" uploaded " + Integer.toString(nestedClips.length) + " Clips!");
                clipGroupViewHolder.time.setText(FormatUtils.timeAgo(item.getCreated()));
                Log.v("url", nestedClips[0].getClip().getImageUrl());
                // Only the front preview is loaded; it is resized to 640 by 360 and
                // center-cropped.
                Picasso.with(context).load(nestedClips[0].getClip().getImageUrl()).placeholder(R.drawable.stream_placeholder).resize(640, 360).centerCrop().into(clipGroupViewHolder.clipPreviewFront);
                Picasso.with(context).load(item.getProfilePicUrl()).placeholder(R.drawable.icon_profile_default).transform(new CircleTransform()).into(clipGroupViewHolder.avatar);

                // Group duration sums the clips' milliseconds and formats like a single clip:
                // 60000 + 65000 = 125000 gives 02:05, with whole hours dropped.
                long groupDuration = 0;
                for (NestedClip nestedClip : nestedClips) {
                    groupDuration += nestedClip.getClip().getDuration();
                }

                long groupSeconds = (groupDuration / 1000) % 60;
                long groupMinutes = (groupDuration / (1000 * 60)) % 60;

                clipGroupViewHolder.duration.setText(String.format("%02d:%02d", groupMinutes, groupSeconds));
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Maps an item to its view type: STREAM gives 4 when streams holds more than one entry and 0
     * otherwise, SUBSCRIBE gives 1, SOCIALJOIN gives 2, and CLIP gives 5 for more than one clip
     * and 3 otherwise. Any other string yields -1. A null type would throw NullPointerException,
     * since a string switch dereferences its value.
     */
    @Override
    public int getItemViewType(int position) {
        FeedItem item = items.get(position);
        int type = -1;
        switch (item.getType()) {
            case "STREAM":
                if (item.getStreams() != null && item.getStreams().length > 1) { //Streams group
                    type = 4;

                } else { //Single Stream
                    type = 0;
                }
                break;
            case "SUBSCRIBE":
                type = 1;
                break;
            case "SOCIALJOIN":
                type = 2;
                break;
            case "CLIP":
                if (item.getClips() != null && item.getClips().length > 1) {
                    type = 5;
                } else {
                    type = 3;
                }
                break;
        }
        return type;
    }

    /**
     * Called by a profile dialog with the position captured when it was opened. Only subscription
     * and social-join rows react, and only when the row's user id still equals userId, so a row
     * that has shifted to another user is left alone. Both the item flag, which drives the button
     * and its click, and the User's flag are updated before notifyItemChanged rebinds the row.
     */
    @Override
    public void onSubscriptionChanged(boolean subscribed, int position, String userId) {
        FeedItem item = items.get(position);
        switch (getItemViewType(position)) {
            case 1:
                Log.v("Update sub called", item.getSubscriber().getId() + ", " + userId);
                if (item.getSubscriber().getId().equals(userId)) {
                    item.setSessionUserSubscribed(subscribed);
                    item.getSubscriber().setIsSessionUserSubscribed(subscribed);
                    notifyItemChanged(position);
                }
                break;
            case 2:
                if (item.getJoiningUser().getId().equals(userId)) {
                    item.setSessionUserSubscribed(subscribed);
                    item.getJoiningUser().setIsSessionUserSubscribed(subscribed);
                    notifyItemChanged(position);
                }
                break;
        }
    }

    /**
     * Ignores blocked, position and userId; the listener's onRefreshed is asked to reload rather
     * than one row being patched.
     */
    @Override
    public void onBlockChanged(boolean blocked, int position, String userId) {
        if (listener != null) {
            listener.onRefreshed();
        }
    }

    public void setListener(StreamCallback listener) {
        this.listener = listener;
    }

    /**
     * Returns the location shared by every stream in the group, or "Multiple locations" at the
     * first that differs. Null and empty locations count as "Location not available", so they
     * match each other. Example: A, A, B stops at index 2 with "Multiple locations"; null followed
     * by empty gives "Location not available". With one element the loop never runs and the result
     * is null; onBindViewHolder only calls this for groups of two or more.
     */
    public static String getGroupLocation(NestedStream[] nestedStreams) {
        String location = null;
        String checkValue = nestedStreams[0].getStream().getStreamLocation();

        if (checkValue == null || checkValue.length() == 0) {
            checkValue = "Location not available";
        }

        for (int i = 1; i < nestedStreams.length; i++) {
            location = nestedStreams[i].getStream().getStreamLocation();

            if ((location == null || location.length() == 0)) {
                location = "Location not available";
            }
            if (!location.equals(checkValue)) {
                location = "Multiple locations";
                break;
            }
        }

        // Here location holds the last entry checked, which equals checkValue when no break
        // happened.
        return location;
    }

    public static class StreamViewHolder extends BaseViewHolder {
        @Bind(R.id.title_view)
        TextView titleView;
        @Bind(R.id.timeView)
        TextView time;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.views)
        TextView views;
        @Bind(R.id.likes)
        TextView likes;
        @Bind(R.id.feedBox)
        RelativeLayout feedBox;
        @Bind(R.id.location_text)
        TextView location;
        @Bind(R.id.feedFrame)
        CardView cardView;

        public StreamViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Shares feed_list_card and its ids with SocialJoinViewHolder; ButterKnife fills the fields in
     * the constructor.
     */
    public static class SubscribeViewHolder extends BaseViewHolder {

        @Bind(R.id.title_view)
        TextView username;
        @Bind(R.id.typeView)
        TextView type;
        @Bind(R.id.timeView)
        TextView time;
        @Bind(R.id.subscribeView)
        Button subscribe;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.feed_container)
        RelativeLayout container;
        @Bind(R.id.background_blurred_profile_pic)
        ImageView profileBackground;
        @Bind(R.id.feedFrame)
        CardView cardView;

        public SubscribeViewHolder(View itemView) {
            super(itemView);

            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Unlike the two holders above, this one is an inner class, so each instance keeps a reference
     * to its FeedAdapter.
     */
    public class SocialJoinViewHolder extends BaseViewHolder {

        @Bind(R.id.title_view)
        TextView username;
        @Bind(R.id.typeView)
        TextView type;
        @Bind(R.id.timeView)
        TextView time;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.background_blurred_profile_pic)
        ImageView profileBackground;
        @Bind(R.id.subscribeView)
        Button subscribe;
        @Bind(R.id.feed_container)
        RelativeLayout container;
        @Bind(R.id.feedFrame)
        CardView cardView;

        public SocialJoinViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Inner holder for single-clip cards; ButterKnife fills its fields from feed_clip_card in the
     * constructor.
     */
    public class ClipViewHolder extends BaseViewHolder {
        @Bind(R.id.title_view)
        TextView username;
        @Bind(R.id.typeView)
        TextView type;
        @Bind(R.id.timeView)
        TextView time;
        @Bind(R.id.clip_preview_front)
        ImageView clipPreview;
        @Bind(R.id.header)
        LinearLayout header;
        @Bind(R.id.duration)
        TextView duration;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.feedFrame)
        CardView cardView;

        public ClipViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

        }
    }

    /**
     * Holder for clip-group cards; its card view comes from card1 rather than feedFrame, so
     * feed_clip_card_group must define card1.
     */
    public class ClipGroupViewHolder extends BaseViewHolder {
        @Bind(R.id.title_view)
        TextView username;
        @Bind(R.id.typeView)
        TextView type;
        @Bind(R.id.timeView)
        TextView time;
        @Bind(R.id.clip_preview_front)
        ImageView clipPreviewFront;
        @Bind(R.id.clip_preview_middle)
        ImageView clipPreviewMiddle;
        @Bind(R.id.clip_preview_back)
        ImageView clipPreviewBack;
        @Bind(R.id.clips_layout)
        FrameLayout clipsLayout;
        @Bind(R.id.duration)
        TextView duration;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.card1)
        CardView cardView;

        public ClipGroupViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Adds every item inside one batch, so the SortedList sends merged change notifications at
     * endBatchedUpdates instead of one per add. Each add places the item by the list's comparator,
     * and an item the list judges the same as an existing one replaces it rather than adding a
     * row.
     */
    public void setItems(List<FeedItem> items) {
        this.items.beginBatchedUpdates();
        for (FeedItem item : items) {
            this.items.add(item);
        }
        this.items.endBatchedUpdates();
    }

    /**
     * Removes rows from the end inside one batch; taking the last index each time avoids shifting
     * the remaining items. An empty list skips the loop.
     */
    public void clear() {
        this.items.beginBatchedUpdates();
        while (items.size() > 0) {
            this.items.removeItemAt(items.size() - 1);
        }
        this.items.endBatchedUpdates();
    }
}
