/*
 * Renders a stream's chat messages in a RecyclerView and lets permitted users mute or unmute a
 * message's author. getItemViewType sorts each message into a numeric type from its moderator
 * flag, muted flag, author and the origin mode. onCreateViewHolder then turns that type, together
 * with origin, into one of several row layouts. onBindViewHolder fills the row and attaches
 * listeners: an avatar tap opens a profile dialog that reports back through onBlockChanged, a tap
 * on the message shows a hint toast, and a long press opens a mute dialog from buildMuteDialog.
 * Both paths end in setUserMuted, which sends the request through the chat service.
 */
package com.melrator.stream.Adapter;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Model.ChatMessage;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.User;
import com.melrator.stream.Profile.ProfileDialogFragment;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.DialogHelper;
import com.melrator.stream.Utils.FormatUtils;
import com.melrator.stream.callback.DoneListener;
import com.melrator.stream.callback.ResultCallback;
import com.melrator.stream.transform.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatRecyclerAdapter extends RecyclerView.Adapter<ChatRecyclerAdapter.ChatMessageViewHolder> implements ResultCallback {

    private ArrayList<ChatMessage> messages;
    // Store the context for easy access
    private AppCompatActivity context;
    private Stream stream;
    /**
     * Stays null when nobody is logged in at construction, so getItemViewType then never classes a
     * message as the viewer's own.
     */
    private String currentUserId;
    private int origin; // 0 - not moderator and video is portrait, 1 non-moderator and video is landscape, 2 - moderator

    private DoneListener chatListener;

    /**
     * Holds the last dialog opened by a long press so dismissMuteDialog can close it; each long
     * press replaces it.
     */
    AlertDialog muteDialog;

    /**
     * The logged-in user is read once here; a later login or logout does not change currentUserId.
     */
    public ChatRecyclerAdapter(ArrayList<ChatMessage> mDataset, Stream stream, int origination, DoneListener doneListener, AppCompatActivity context) {
        messages = mDataset;
        this.stream = stream;
        origin = origination;
        this.chatListener = doneListener;
        this.context = context;
        if (AppPreferences.isUserLoggedIn()) {
            currentUserId = AppPreferences.getUser().getId();
        }
    }


    /**
     * This constructor leaves stream unset. setStream must run before onBlockChanged is reached with
     * origin 2, because that path reads stream.getId().
     */
    public ChatRecyclerAdapter(ArrayList<ChatMessage> mDataset, int origination, DoneListener doneListener, AppCompatActivity context) {
        messages = mDataset;
        origin = origination;
        this.chatListener = doneListener;
        this.context = context;
        if (AppPreferences.isUserLoggedIn()) {
            currentUserId = AppPreferences.getUser().getId();
        }

    }

    @Override
    public ChatMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChatMessageViewHolder holder;
        // Types come from getItemViewType: 0 own, 1 other, 2 moderator, 3 muted other, 4
        // transparent, 5 own muted. Types 2, 3 and 5 pick a portrait layout only when origin is 0,
        // and a landscape one otherwise.
        switch (viewType) {
            case 0: // me:
                holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_list_you, parent, false));
                break;
            case 2: // moderator:
                if (origin == 0) { // normal listener
                    holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.chat_list_mod, parent, false));
                }
                else { // moderator or listening landscape
                    holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.chat_list_mod_land, parent, false));
                }
                break;
            case 3: // muting view:
                if (origin == 0) {
                    holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.chat_list_muted, parent, false));
                }
                else {
                    holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.chat_list_muted_land, parent, false));
                }
                break;
            case 4:// transparent chat
                holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_list_transparent, parent, false));
                break;
            case 5: // own muted message
                if (origin == 0) {
                    holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.chat_list_you_muted, parent, false));
                }
                else {
                    holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.chat_list_muted_land, parent, false));
                }
                break;
            // Reached by type 1 and by any value not listed above.
            default:  // other:
                holder = new ChatMessageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.chat_list_other, parent, false));

        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final ChatMessageViewHolder holder, final int position) {

        final ChatMessage chatMessage = messages.get(position);
        holder.username.setText(chatMessage.getUsername());
        // Muted authors have their text replaced with a fixed label, so the original message is
        // not shown in their rows.
        if (!chatMessage.getUserMuted()) {
            holder.message.setText(chatMessage.getMsg());
        }
        else { //user muted
            holder.message.setText("User muted");
        }
        // The message's age is computed against the current clock at bind time, so the label only
        // changes when the row is bound again.
        holder.duration.setText(FormatUtils.formatDuration(chatMessage.getCreated(), System.currentTimeMillis()));

        //Set Avatar
        if (holder.getItemViewType() != 3) {
            // Muted-other rows (type 3) skip this load, so their avatar keeps what the layout
            // gives it, since holders are only reused for rows of the same type.
            Picasso.with(context).load(chatMessage.getProfilePicUrl())
                    .placeholder(R.drawable.icon_profile_default)
                    .transform(new CircleTransform())
                    .into(holder.avatar);
        }

        // Only layouts that contain close_drawer get this listener; it hands control back through
        // the DoneListener given to the constructor.
        if (holder.closeNavDrawer != null) {
            holder.closeNavDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatListener.onDone();
                }
            });
        }

        if (!chatMessage.isModeratorMessage()) {
            //Clicking the avatar opens the profile dialog of the message's author
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The dialog gets a User built only from what the message carries: id, name
                    // and picture URL.
                    User u = new User();
                    u.setId(chatMessage.getUserId());
                    u.setUsername(chatMessage.getUsername());
                    u.setProfilePicUrl(chatMessage.getProfilePicUrl());

                    ProfileDialogFragment profileDialogFragment = DialogHelper.createProfileDialog(u);
                    // Registers this adapter as the result target along with the row's position,
                    // so a block choice made in the dialog comes back to onBlockChanged.
                    profileDialogFragment.setListener(ChatRecyclerAdapter.this, position);
                    profileDialogFragment.show(context.getSupportFragmentManager(), "profileDialogFragment");
                }
            });

            holder.chatContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hint shows only for someone else's message, and only in moderator mode
                    // (origin 2) or when the user has a non-zero role.
                    if ((!chatMessage.getUserId().equals(AppPreferences.getUser().getId())) && (origin == 2 || AppPreferences.getUserRole() != 0))
                    {
                        Toast infoToast;
                        if (!chatMessage.getUserMuted()) {

                            infoToast = Toast.makeText(context, "Long press on the message to mute the user", Toast.LENGTH_LONG);
                        }
                        else {

                            infoToast = Toast.makeText(context, "Long press on the message to unmute the user", Toast.LENGTH_LONG);
                        }
                        View toastView = infoToast.getView();
                        toastView.setBackgroundColor(context.getResources().getColor(R.color.dark_stream_alpha_green));
                        infoToast.setGravity(Gravity.CENTER, 0, 0);
                        infoToast.show();

                    }
                }
            });


            holder.chatContainer.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A non-zero role opens the dialog for any non-moderator message, including
                    // the user's own; mute or unmute follows the author's current muted flag.
                    if (AppPreferences.getUserRole() != 0) { // users with a non-default role can mute
                        if (!chatMessage.getUserMuted()) {
                            muteDialog = buildMuteDialog(chatMessage, true);
                        }
                        else {
                            muteDialog = buildMuteDialog(chatMessage, false);
                        }

                        muteDialog.show();
                    }
                    else {
                        // Here the role is 0, so the role test is false and the dialog opens only
                        // in moderator mode for another user's message.
                        if ((!chatMessage.getUserId().equals(AppPreferences.getUser().getId())) && (origin == 2 || AppPreferences.getUserRole() != 0)) { // moderator origin, not own message
                            if (!chatMessage.getUserMuted()) {
                                muteDialog = buildMuteDialog(chatMessage, true);
                            }
                            else {
                                muteDialog = buildMuteDialog(chatMessage, false);
                            }

                            muteDialog.show();
                        }

                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });
        }


        // measure(0, 0) measures with an unspecified spec to get the timestamp's natural size.
        // Pulling it up by its own height and reserving its width to the right of the username
        // places the time beside the name. For example, a label 40 px tall and 120 px wide gets
        // bottomMargin -40, and the username gets rightMargin 120.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) holder.duration.getLayoutParams();
        holder.duration.measure(0, 0);
        int height = holder.duration.getMeasuredHeight();
        int width = holder.duration.getMeasuredWidth();
        params.bottomMargin = 0 - height;

        ViewGroup.MarginLayoutParams params2 = (ViewGroup.MarginLayoutParams) holder.username.getLayoutParams();
        params2.rightMargin = width;

    }


    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * One holder class serves every chat layout; the ids the layouts share bind to these fields,
     * and closeNavDrawer is optional.
     */
    public static class ChatMessageViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.message_box)
        LinearLayout chatContainer;
        @Bind(R.id.avatar)
        ImageView avatar;
        @Bind(R.id.chat_username)
        TextView username;
        @Bind(R.id.chat_message)
        TextView message;
        @Bind(R.id.message_time)
        TextView duration;
        @Bind(R.id.close_drawer)
        View closeNavDrawer;

        public ChatMessageViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Moderator messages are type 2 whatever else holds. For other messages the muted flag is
     * checked next: 5 if the author is the logged-in user, else 3. Unmuted messages become 4
     * whenever origin is 1 or 2, so own and others' messages look alike there. Only with origin 0
     * are they split into 0 (own) and 1 (other). Example: an unmuted message from the viewer gives
     * 4 with origin 1 and 0 with origin 0.
     */
    @Override
    public int getItemViewType(int position) {
        ChatMessage message = messages.get(position);
        if (!message.isModeratorMessage()) {
            if (message.getUserMuted()) {

                if (currentUserId != null && message.getUserId().equals(currentUserId)) {

                    return 5;
                }
                else {

                    return 3;
                }
            }
            else {

                if (origin == 2 || origin == 1) { // if you are a mod, or you are in landscape mode
                    return 4; // return transparent chat
                }
                else if (currentUserId != null && message.getUserId().equals(currentUserId)) {
                    return 0;// me
                }
                else {
                    return 1;// other
                }
            }

        }
        else { //moderator
            return 2;
        }
    }

    /**
     * Replaces the stream whose id onBlockChanged sends with mute requests; rows are not rebound
     * by this call.
     */
    public void setStream(Stream stream) {
        this.stream = stream;
    }

    @Override
    public void onSubscriptionChanged(boolean subscribed, final int position, String userId) {
    }

    /**
     * Only origin 2 acts on the profile dialog's result. The muted flag decides between mute and
     * unmute, and the stream id comes from the adapter's stream, not from the message.
     */
    @Override
    public void onBlockChanged(boolean muted, int position, String user_id) {
        // moderators
        if (origin == 2) {
            setUserMuted(muted, stream.getId(), user_id);
        }
    }

    /**
     * Only sends the request. The outcome goes to the StreamApiCallbacks callback made for this
     * userId, and neither the message list nor any row is changed here.
     */
    private void setUserMuted(final boolean mute, String streamId, final String userId) {
        if (mute) { // mute
            ServiceClient.getInstance().getChatService()
                    .muteUser(StreamApiCallbacks.getAuthorizationHeader(),
                            streamId,
                            userId,
                            StreamApiCallbacks.muteCallback(userId));
        }
        else { // unmute
            ServiceClient.getInstance().getChatService()
                    .unmuteUser(StreamApiCallbacks.getAuthorizationHeader(),
                            streamId,
                            userId,
                            StreamApiCallbacks.unmuteCallback(userId));

        }
    }

    /**
     * Returns the dialog without showing it, so the caller must show it. The positive button uses
     * the stream id stored on the message, so this path does not depend on the adapter's stream.
     */
    public AlertDialog buildMuteDialog(final ChatMessage chatMessage, final boolean mute) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if (mute) {
            builder.setTitle("Mute " + chatMessage.getUsername() + " from chat?");
            builder.setMessage("This will remove " + chatMessage.getUsername() + " from the chat for this Str.eam.");
            builder.setPositiveButton("Mute", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // positive button
                    setUserMuted(true, chatMessage.getStreamId(), chatMessage.getUserId());
                }
            });
            // Cancel does nothing beyond the dialog closing, since AlertDialog buttons dismiss it
            // by default.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // negative button
                }
            });
        }
        else {
            builder.setTitle("Unmute " + chatMessage.getUsername() + " from chat?");
            builder.setMessage("This will allow " + chatMessage.getUsername() + " to chat on this Str.eam.");
            builder.setPositiveButton("Unmute", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // positive button
                    setUserMuted(false, chatMessage.getStreamId(), chatMessage.getUserId());
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // negative button
                }
            });
        }

        return builder.create();
    }

    /**
     * Does nothing when no long press has built a dialog yet or the last one is already closed.
     */
    public void dismissMuteDialog() {
        if (muteDialog != null) {
            if (muteDialog.isShowing()) {
                muteDialog.dismiss();
            }
        }
    }


}
