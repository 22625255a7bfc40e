/*
 * Feeds a RecyclerView that shows a profile page: row 0 is a caller-supplied header view, row 1 is
 * a profile summary built from a User, and each later row is a card for one Stream.
 * getItemViewType picks a type per position, onCreateViewHolder turns that type into the matching
 * holder, and onBindViewHolder fills it, shifting the position by two to index the stream list.
 * Clicks go to a StreamActionCallback set through setListener; with no listener they do nothing.
 * setUser swaps the user, marks it as updated and rebinds every row.
 */
package com.melrator.stream.Adapter;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.Adapter.UserRecyclerAdapter.BaseViewHolder;
import com.melrator.stream.callback.StreamActionCallback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ProfileRecyclerAdapterWithHeaders extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * Kept as passed in, not copied, and getItemCount reads its size on each call, so the caller's
     * later changes show after a notify call.
     */
    private ArrayList<Stream> streams;
    private User user;
    private View headerView;

    private AppCompatActivity context;
    /**
     * Computed once in the constructor and not refreshed by setUser; it decides whether the
     * blocked count and the empty-bio prompt appear.
     */
    private boolean isOwnProfile;
    /**
     * Read once at construction, so a login that happens while this adapter lives still sends
     * subscription clicks to the login dialog.
     */
    private boolean isLoggedIn;
    private StreamActionCallback listener;
    /**
     * Starts false and becomes true on the first setUser call; it is passed to every formatCompact
     * call for the profile counts.
     */
    private boolean userUpdated = false;

    public ProfileRecyclerAdapterWithHeaders(AppCompatActivity context, User user, ArrayList<Stream> streams, View headerView) {
        inflater = LayoutInflater.from(context);
        this.streams = streams;
        this.user = user;
        this.headerView = headerView;
        this.context = context;

        // A user with no id counts as the viewer's own profile; otherwise the stored session user
        // must have a non-null id equal to this user's id.
        if (user.getId() != null) {
            isOwnProfile = (AppPreferences.getUser().getId() != null && AppPreferences.getUser().getId().equals(user.getId()));
        } else {
            isOwnProfile = true;
        }
        isLoggedIn = AppPreferences.isUserLoggedIn();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 reuses the single headerView given to the constructor instead of inflating; only
        // position 0 returns that type. The other two types are layout ids, matching
        // getItemViewType.
        if (viewType == 0) {
            return new ProfileHeaderViewHolder(headerView);
        } else if (viewType == R.layout.profile_header) {
            View profileView = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_header, parent, false);
            return new ProfileViewHolder(profileView);
        } else {
            View streamView = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_card_layout, parent, false);
            return new StreamViewHolder(streamView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder u, int pos) {
        // the first two rows are the header view and the profile header
        final int position = pos - 2;
        if (isHeader(pos)) {
            return;
        }
        if (isProfileHeader(pos)) {
            final ProfileViewHolder viewHolder = (ProfileViewHolder) u;

            // A null blocked flag counts as not blocked. When blocked, the counts show dashes, the
            // bio is emptied and this pass attaches no click listeners.
            if (user.getIsSessionUserBlocked() != null && user.getIsSessionUserBlocked()) {
                //user blocked
                viewHolder.subscribed.setText("-");
                viewHolder.subscribers.setText("-");
                viewHolder.streams.setText("-");
                viewHolder.bio.setText("");
            } else {
                viewHolder.subscribed.setText(FormatUtils.formatCompact(user.getSubscribedToCount(), userUpdated));
                viewHolder.subscribers.setText(FormatUtils.formatCompact(user.getSubscribedByCount(), userUpdated));
                viewHolder.streams.setText(FormatUtils.formatCompact(user.getTotalStreamsCreated(), userUpdated));
                if (isOwnProfile) {
                    viewHolder.blockedLayout.setVisibility(View.VISIBLE);
                    viewHolder.blockedCount.setText(FormatUtils.formatCompact(user.getBlockedCount(), userUpdated));
                } else {
                    viewHolder.blockedLayout.setVisibility(View.GONE);
                }
                // Calls onUnfollow on the listener; it is attached even when the row is GONE,
                // where it cannot receive clicks.
                viewHolder.blockedLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onUnfollow();
                        }
                    }
                });

                viewHolder.subscribed.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With a listener set, a logged-in viewer opens subscriptions and a
                        // logged-out one gets the login/signup dialog; with no listener the click
                        // is ignored. The subscribers count below follows the same rule but calls
                        // onFollow.
                        if (listener != null && isLoggedIn) {
                            listener.onSubscriptionsClicked();
                        } else {
                            if (listener != null) {
                                DialogHelper.showLoginSignupDialog(ProfileRecyclerAdapterWithHeaders.this.context);
                            }
                        }
                    }
                });

                viewHolder.subscribers.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null && isLoggedIn) {
                            listener.onFollow();
                        } else {
                            if (listener != null) {
                                DialogHelper.showLoginSignupDialog(ProfileRecyclerAdapterWithHeaders.this.context);
                            }
                        }
                    }
                });

                // A null or empty bio shows a prompt on one's own profile and hides the view
                // otherwise; a non-empty bio has each newline turned into a space, so "a\nb" shows
                // as "a b".
                if (TextUtils.isEmpty(user.getAboutMe())) {
                    if (isOwnProfile) {
                        viewHolder.bio.setText("Tell us something about yourself!");
                        viewHolder.bio.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.bio.setText("");
                        viewHolder.bio.setVisibility(View.GONE);
                    }
                } else {
                    String bioText = user.getAboutMe().replaceAll("\n", " ");
                    viewHolder.bio.setText(bioText);
                    viewHolder.bio.setVisibility(View.VISIBLE);
                }
            }
        } else {
            final StreamViewHolder streamViewHolder = (StreamViewHolder) u;

            // Row 2 maps to streams.get(0), row 3 to streams.get(1), and so on; rows 0 and 1
            // return or branch off before reaching here.
            final Stream stream = streams.get(position);

            // Stream cards here never show the location or avatar views; the stream's location
            // goes into the username view instead, or the not_sharing_location string when it is
            // null or empty.
            streamViewHolder.location.setVisibility(View.GONE);
            streamViewHolder.avatar.setVisibility(View.GONE);

            streamViewHolder.likes.setText(String.format("%d", stream.getLikes()));
            streamViewHolder.viewers.setText(String.format("%d", stream.getViewerCount()));

            String streamLocation = stream.getStreamLocation();
            if (streamLocation != null && streamLocation.length() > 0) {
                streamViewHolder.username.setText(streamLocation);
            } else {
                streamViewHolder.username.setText(R.string.not_sharing_location);
            }
            if (TextUtils.isEmpty(stream.getTitle())) {
                streamViewHolder.title.setText("");
                streamViewHolder.title.setVisibility(View.GONE);
            } else {
                streamViewHolder.title.setVisibility(View.VISIBLE);
                streamViewHolder.title.setText(stream.getTitle());
            }

            // NO_CACHE makes Picasso skip its memory cache both when reading and when storing, so
            // each bind reloads the thumbnail; fit and centerCrop scale it to the view's measured
            // size.
            Picasso.with(this.context).load(stream.getThumbUrl()).placeholder(R.drawable.stream_placeholder).memoryPolicy(MemoryPolicy.NO_CACHE).fit().centerCrop().into(streamViewHolder.thumbView);

            // Captures this row's stream, so each bind gives a recycled card a listener for its
            // new item.
            streamViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onStreamSelected(stream);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Two fixed rows come before the streams: 0 streams gives 2 rows, 5 streams gives 7.
        return streams.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gives 0, position 1 gives the profile_header id and every other position
        // gives the stream_card_layout id, matching the branches of onCreateViewHolder.
        return position == 0 ? 0 : (position == 1 ? R.layout.profile_header : R.layout.stream_card_layout);
    }

    public boolean isHeader(int position) {
        return position == 0;
    }

    public boolean isProfileHeader(int position) {
        return position == 1;
    }

    public void setListener(StreamActionCallback listener) {
        this.listener = listener;
    }

    /**
     * Rebinds all rows, not just the profile row; isOwnProfile keeps the value computed for the
     * constructor's user.
     */
    public void setUser(User user) {
        this.user = user;
        userUpdated = true;
        notifyDataSetChanged();
    }

    /**
     * ButterKnife.bind fills the annotated fields from the view passed to the constructor, which
     * must contain every bound id.
     */
    public static class ProfileViewHolder extends BaseViewHolder {
        @Bind(R.id.numSubscribed)
        TextView subscribed;
        @Bind(R.id.numSubscribers)
        TextView subscribers;
        @Bind(R.id.blocked_layout)
        LinearLayout blockedLayout;
        @Bind(R.id.blocked_count)
        TextView blockedCount;
        @Bind(R.id.profileNumStreams)
        TextView streams;
        @Bind(R.id.value_bio)
        TextView bio;

        public ProfileViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    public static class StreamViewHolder extends BaseViewHolder {
        @Bind(R.id.locationView)
        TextView location;
        @Bind(R.id.viewers_text)
        TextView viewers;
        @Bind(R.id.likes_text)
        TextView likes;
        @Bind(R.id.stream_title)
        TextView title;
        @Bind(R.id.thumbView)
        ImageView thumbView;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.usernameView)
        TextView username;
        @Bind(R.id.stream_card_view)
        CardView container;

        public StreamViewHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }
    }

    /**
     * Wraps the caller's header view without bound fields; onBindViewHolder returns early for it.
     */
    static class ProfileHeaderViewHolder extends RecyclerView.ViewHolder {
        public ProfileHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }
}
