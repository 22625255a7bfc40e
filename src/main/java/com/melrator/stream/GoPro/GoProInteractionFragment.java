/*
 * Drives the overlay shown over a live stream: a chat drawer, like and viewer counters, an
 * elapsed-time label, a sliding details panel and a share button. The stream comes from the
 * arguments written by newInstance. Incoming data reaches the @Subscribe methods through the Otto
 * bus only while the fragment is registered, between onResume and onPause. Outgoing chat posts and
 * the subscription-id request go through ServiceClient. A one-second timer runs from onCreate to
 * onDestroy, and a 15-second chat refresh loop runs from onResume to onPause. Other code fills the
 * chat and like lists returned by getChatMessages and getLikeUsers, then calls notifyChatUpdate,
 * updateLikes or updateViewCounts. buildStreamStats gathers the final counters.
 */
package com.melrator.stream.GoPro;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.readystatesoftware.viewbadger.BadgeView;
import com.github.gorbin.asne.core.SocialNetworkManager;
import com.melrator.stream.Adapter.ChatRecyclerAdapter;
import com.melrator.stream.Adapter.UserListAdapter2;
import com.melrator.stream.ApiRetrofit.Service.UserService;
import com.melrator.stream.ApiRetrofit.ServiceClient;
import com.melrator.stream.ApiRetrofit.StreamApiCallbacks;
import com.melrator.stream.Bus.Otto.Events.NotifyChatEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Camera.ActionEditText;
import com.melrator.stream.Common.ApiConfig;
import com.melrator.stream.Model.ChatMessage;
import com.melrator.stream.Model.ChatMessageInput;
import com.melrator.stream.Model.ChatResponse;
import com.melrator.stream.Model.MuteResponse;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.StreamStats;
import com.melrator.stream.Model.SubscriptionIdsList;
import com.melrator.stream.Model.UnmuteResponse;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.WatchStats;
import com.melrator.stream.R;
import com.melrator.stream.Utils.AppPreferences;
import com.melrator.stream.Utils.SocialDialogFragment;
import com.melrator.stream.Views.CircularProgressView;
import com.melrator.stream.Views.ResizeAnimation;
import com.melrator.stream.callback.DoneListener;
import com.melrator.stream.callback2.LoadMoreListener;
import com.melrator.stream.callback2.LoadMoreScrollListener;
import com.squareup.otto.Subscribe;
import com.tylerjroach.floatingexpandableactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class GoProInteractionFragment extends Fragment implements DoneListener, LoadMoreListener {

    @Bind (R.id.chat_recycler)
    RecyclerView chatRecyclerView;

    @Bind (R.id.view_likes_container_listview)
    ListView viewLikesContainerListView;
    @Bind (R.id.viewers_text)
    TextView viewersText;
    @Bind (R.id.likes_text)
    TextView likesText;
    @Bind (R.id.chat_edit_text)
    ActionEditText chatEditText;
    @Bind (R.id.submit_message)
    ImageButton sendChat;
    @Bind (R.id.send_loading)
    CircularProgressView sendProgress;
    @Bind (R.id.button_chat_floating)
    FloatingActionButton chatButton;
    @Bind (R.id.chat_badge)
    View chatBadgeView;
    @Bind (R.id.drawer_layout)
    DrawerLayout drawerLayout;
    @Bind (R.id.timer_text)
    TextView timerView;
    @Bind (R.id.button_share)
    FloatingActionButton buttonShare;
    @Bind (R.id.live_bar)
    LinearLayout liveBar;

    @Bind (R.id.box_details)
    LinearLayout detailsBox;
    @Bind (R.id.details_title)
    TextView detailsTitle;
    @Bind (R.id.details_likes)
    TextView detailLikes;
    @Bind (R.id.watch_current)
    TextView currentViewers;
    @Bind (R.id.watch_total)
    TextView totalViewers;
    @Bind (R.id.details_location)
    TextView location;

    /**
     * Read from the arguments in onCreate and dereferenced in onCreateView, postChat and
     * shareOnClick, so the fragment must be created through newInstance or it fails on first use.
     */
    private Stream stream;
    private AppCompatActivity activity;
    private View rootView;
    private UserListAdapter2 likesAdapter;
    private ChatRecyclerAdapter chatAdapter;
    private ArrayList<ChatMessage> chatMessages;
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * Lets onResume request subscription ids only once per fragment instance.
     */
    private boolean needsSubscriptionFetch = true;

    //timer
    private Handler timerHandler;
    private Runnable timerRunnable;
    /**
     * Advanced 1000 ms per timer tick and reset only in onDestroy. buildStreamStats uses it as the
     * minimum-length check.
     */
    private long elapsedMillis;

    //unread chat badge
    private BadgeView unreadBadge;
    private boolean slidOpen;

    protected LinearLayoutManager layoutManager;
    protected Dialog dialog;
    /**
     * Driven by onAtBottomChanged. While true, every chat update scrolls to the newest
     * message.
     */
    protected boolean autoScroll = true;
    /**
     * Counts chat events with reason 1 that arrive while the drawer is closed. It is reset only
     * when the drawer opens.
     */
    protected int unreadCount = 0;
    protected WatchStats watchStats;
    protected ArrayList<User> likeUsers;
    protected LoadMoreScrollListener chatScrollListener;

    private SocialNetworkManager socialNetworkManager;
    private ArrayList<String> subscriptionIds;


    @OnClick (R.id.submit_message)
    void postChat() {
        // The text is trimmed, so input of only spaces sends nothing. Input "  hi " is sent as
        // "hi". The send button stays hidden and the spinner shown until onChatPostResponse
        // restores them.
        String chatMessage = chatEditText.getText().toString().trim();
        if (chatMessage.length() > 0) {
            ChatMessageInput chatMessageInput = new ChatMessageInput();
            chatMessageInput.setMsg(chatMessage);
            sendChat.setVisibility(View.GONE);
            sendProgress.setVisibility(View.VISIBLE);
            ServiceClient.getInstance().getChatService().postChatMessage(StreamApiCallbacks.getAuthorizationHeader(), stream.getId(), chatMessageInput, StreamApiCallbacks.chatCallback());
        }
        // The box is cleared whether or not anything was sent.
        chatEditText.setText("");
    }

    @OnClick (R.id.button_chat_floating)
    void chatOnClick() {
        // The details panel locks the drawer closed, so it is hidden here first (set straight to
        // INVISIBLE, with no animation) and the drawer is unlocked before being toggled.
        if (detailsVisible) {
            detailsVisible = false;
            detailsBox.setVisibility(View.INVISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            onDone();
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
            chatButton.setSelected(true);
        }
    }


    @OnClick (R.id.button_share)
    void shareOnClick() {
        //launch stream social dialog fragment
        Stream s = new Stream();
        s.setTweetId(null);
        s.setTweetUsername(AppPreferences.getUser().getUsername());
        s.setId(stream.getId());
        s.setShortId(stream.getShortId());
        s.setUserId(AppPreferences.getUser().getId());
        SocialDialogFragment.newInstance(s, true).show(getFragmentManager(), "SocialDialogFragment");
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The stream travels in the arguments Bundle under "stream" and must be Serializable; onCreate
     * reads it back from there.
     */
    public static GoProInteractionFragment newInstance(Stream stream) {
        GoProInteractionFragment fragment = new GoProInteractionFragment();
        Bundle args = new Bundle();
        args.putSerializable("stream", stream);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatMessages = new ArrayList<>();
        likeUsers = new ArrayList<>();
        subscriptionIds = new ArrayList<>();
        watchStats = new WatchStats();
        Bundle args = getArguments();
        if (args != null) {
            stream = (Stream) args.getSerializable("stream");
        }
        timerHandler = new Handler();
        // Each tick queues the next one before doing anything else, so the loop continues even if
        // formatting fails. The Date is formatted in UTC so the count is shown without a local
        // zone offset. For example, 61000 ms shows as "01:01", and from 3600000 ms the format
        // becomes HH:mm:ss.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                timerHandler.postDelayed(timerRunnable, 1000);
                elapsedMillis = elapsedMillis + 1000;
                SimpleDateFormat formatter;
                Date date = new Date(elapsedMillis);
                TimeZone tz = TimeZone.getTimeZone("UTC");
                if (elapsedMillis >= 1000 * 60 * 60) {
                    formatter = new SimpleDateFormat("HH:mm:ss");
                } else {
                    formatter = new SimpleDateFormat("mm:ss");
                }

                formatter.setTimeZone(tz);
                String timeFormatted = formatter.format(date);
                // Ticks keep counting while the fragment is hidden or detached, but the label
                // changes only when the fragment is added and visible. Until then the label lags
                // behind elapsedMillis.
                if (isAdded() && isVisible()) {
                    timerView.setText(timeFormatted);
                }
            }
        };

        // The timer starts before any view exists. The first tick runs later through the handler,
        // and the isVisible check keeps it away from unbound views.
        startTimer();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gopro_interaction, container, false);
        ButterKnife.bind(this, rootView);


        // Looks up an existing SocialNetworkManager fragment by tag, so a recreated view reuses it
        // instead of adding a second one. The cast below requires the host to be GoProActivity.
        socialNetworkManager = (SocialNetworkManager) activity.getSupportFragmentManager().findFragmentByTag("SOCIAL_NETWORK_TAG");

        if (socialNetworkManager == null) {
            socialNetworkManager = new SocialNetworkManager();

            com.github.gorbin.asne.facebook.FacebookSocialNetwork fbNetwork = new com.github.gorbin.asne.facebook.FacebookSocialNetwork(socialNetworkManager, activity, ApiConfig.FACEBOOK_PERMISSIONS);
            socialNetworkManager.addSocialNetwork(fbNetwork);

            activity.getSupportFragmentManager().beginTransaction().add(socialNetworkManager, "SOCIAL_NETWORK_TAG").commit();
        }

        ((GoProActivity) activity).socialNetworkManager = socialNetworkManager;




        // The badge is attached to chatBadgeView and stays hidden until an unread chat event shows
        // it.
        unreadBadge = new BadgeView(activity, chatBadgeView);
        unreadBadge.setTextColor(getResources().getColor(R.color.white));
        unreadBadge.setText(Integer.toString(unreadCount));
        unreadBadge.setBadgeBackgroundColor(getResources().getColor(R.color.stream_green));
        unreadBadge.hide();

        chatAdapter = new ChatRecyclerAdapter(chatMessages, 2, this, activity);
        chatAdapter.setStream(stream);
        chatRecyclerView.setAdapter(chatAdapter);

        layoutManager = new LinearLayoutManager(activity);
        // stackFromEnd fills the list from the bottom, so the newest messages sit next to the
        // input box.
        layoutManager.setStackFromEnd(true);
        chatRecyclerView.setLayoutManager(layoutManager);

        // The listener reports the at-bottom state through onAtBottomChanged, which sets autoScroll.
        chatScrollListener = new LoadMoreScrollListener(chatRecyclerView, layoutManager);
        chatScrollListener.setLoadMoreListener(this);
        chatRecyclerView.addOnScrollListener(chatScrollListener);

        // Location is shown only when it is non-empty and the user's publish-location preference
        // is on.
        if (stream.getStreamLocation() != null && stream.getStreamLocation().length() > 0 && AppPreferences.getPublishLocation()) {
            location.setText(stream.getStreamLocation());
        }

        if (stream.getTitle() != null && stream.getTitle().length() > 0) {
            detailsTitle.setText(stream.getTitle());
        } else {
            detailsTitle.setText("Details");
        }

        // A transparent scrim leaves the stream visible behind the open drawer. DrawerListener
        // keeps the chat button selection and the badge in step with the drawer.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.setDrawerListener(new DrawerListener());

        return rootView;
    }

    /**
     * Calls refreshChat every 15 s, with the first call 15 s after resume. Each call makes a new
     * Handler and Runnable, so stopRefresh must run between two starts; onPause provides that.
     */
    protected void startRefresh() {
        autoScroll = true;
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                refreshChat();
                refreshHandler.postDelayed(refreshRunnable, 15000);
            }
        };
        refreshHandler = new Handler();
        refreshHandler.postDelayed(refreshRunnable, 15000);

        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * Cancels the pending refresh, dismisses the adapter's mute dialog, closes the drawer and
     * locks it closed, so the chat cannot be opened while paused.
     */
    protected void stopRefresh() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
        refreshHandler = null;
        refreshRunnable = null;
        if (chatAdapter != null) {
            chatAdapter.dismissMuteDialog();
        }
        onDone();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onResume() {
        super.onResume();
        OttoBusProvider.register(this);
        // The flag is cleared before the request is made, so a failed request is not retried on a
        // later resume.
        if (needsSubscriptionFetch) {
            needsSubscriptionFetch = false;
            UserService userService = ServiceClient.getInstance().getUserService();
            String authorization = StreamApiCallbacks.getAuthorizationHeader();
            String userId = AppPreferences.getUser().getId();
            new StreamApiCallbacks();
            userService.getSubscriptionIds(authorization, userId, StreamApiCallbacks.busCallback());
        }
        startRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.unregister(this);
        stopRefresh();
    }

    @Subscribe
    public void onStatsUpdated(WatchStats watchStats) {
        // Viewer count goes to both viewersText and currentViewers, unique count to totalViewers,
        // and like count to likesText and detailLikes.
        if (watchStats != null) {
            Log.v("Updating stats", "True");
            viewersText.setText(Integer.toString(watchStats.getViewCnt()));
            likesText.setText(Integer.toString(watchStats.getLikeCnt()));
            detailLikes.setText(Integer.toString(watchStats.getLikeCnt()));
            currentViewers.setText(Integer.toString(watchStats.getViewCnt()));
            totalViewers.setText(Integer.toString(watchStats.getUniqueCnt()));
        }
    }

    @Subscribe
    public void notifyChatUpdate(NotifyChatEvent notifyChatEvent) {
        try {
            // Locks on chatMessages because the same list is handed out by getChatMessages.
            synchronized (chatMessages) {
                if (chatAdapter != null) {
                    //record first visible position
                    int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                    View v = layoutManager.getChildAt(0);
                    // When an item was replaced and the first visible position is above 0, the top
                    // offset of the first child is captured before the refresh. The list then
                    // scrolls to that position minus one at the same offset. For example, position
                    // 5 at top -12 leads to a scroll to position 4 at -12.
                    if (notifyChatEvent.isItemReplaced() && firstVisiblePosition > 0 && v != null) {
                        int offsetTop = v.getTop();
                        chatAdapter.notifyDataSetChanged();
                        if (firstVisiblePosition - 1 >= 0 && chatAdapter.getItemCount() > 0) {
                            layoutManager.scrollToPositionWithOffset(firstVisiblePosition - 1, offsetTop);
                        }
                    } else {
                        chatAdapter.notifyDataSetChanged();
                    }
                }
                // Reason 0 always scrolls to the newest message. Any other reason scrolls only
                // while autoScroll is set.
                if (notifyChatEvent.getReason() == 0 || autoScroll) {
                    layoutManager.smoothScrollToPosition(chatRecyclerView, null, chatMessages.size() - 1);
                }
                if (notifyChatEvent.getReason() == 1 && !drawerLayout.isDrawerOpen(Gravity.START)) {
                    unreadCount = unreadCount + 1;
                    unreadBadge.setText(Integer.toString(unreadCount));
                    unreadBadge.show();
                }
            }
        } catch (Exception ex) {
            Log.e("GoProInteraction", "Chat update handling failed", ex);
        }
    }

    @Subscribe
    public void onMuteResponse(MuteResponse muteResponse) {
        if (muteResponse.getSuccess()) {
            Toast.makeText(activity, "User mute successful", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Failed to mute user. Please try again", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onUnmuteResponse(UnmuteResponse unmuteResponse) {
        if (unmuteResponse.getSuccess()) {
            Toast.makeText(activity, "Unmuted user", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Failed to unmute user. Please try again", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onChatPostResponse(ChatResponse chatResponse) {
        // The send button comes back on both success and failure; only failure shows a toast.
        sendChat.setVisibility(View.VISIBLE);
        sendProgress.setVisibility(View.GONE);
        if (!chatResponse.getSuccess()) {
            Toast.makeText(activity, "Message failed to post", Toast.LENGTH_SHORT).show();
        }
    }

    public void refreshChat() {
        // With an empty list it does nothing, so the periodic refresh only redraws existing rows.
        if (chatAdapter != null && chatMessages.size() > 0) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be an AppCompatActivity, and onCreateView also casts it to GoProActivity. Any other host
        // fails with ClassCastException.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses a showing dialog along with the view, so it does not outlive the view
        // hierarchy.
        rootView = null;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is stopped only here, not in onPause, and elapsedMillis goes back to 0.
        chatMessages.clear();
        timerHandler.removeCallbacks(timerRunnable);
        elapsedMillis = 0;
    }

    @Override
    public void onAtBottomChanged(boolean continuous) {
        // Called by LoadMoreScrollListener. It turns auto-scrolling off while the user reads older
        // messages and on again at the bottom.
        autoScroll = continuous;
    }

    @Override
    public void onDone() {
        // Also reachable through DoneListener from the chat adapter, which receives this fragment.
        hideKeyboard(activity, drawerLayout);
        drawerLayout.closeDrawer(Gravity.LEFT);
        chatButton.setSelected(false);
    }

    void startTimer() {
        timerHandler.post(timerRunnable);
    }

    /**
     * Open and close callbacks reset the badge. The slide and idle callbacks together catch drags
     * that settle open without a separate opened callback.
     */
    protected class DrawerListener implements DrawerLayout.DrawerListener {

        @Override
        public void onDrawerClosed(View drawerView) {
            chatButton.setSelected(false);
            unreadBadge.setText("");
            unreadBadge.hide();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            unreadCount = 0;
            chatButton.setSelected(true);
            unreadBadge.setText("");
            unreadBadge.hide();
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // With the 0.2 threshold, an offset of 0.3 sets slidOpen and 0.2 or less clears it.
            // onDrawerStateChanged reads it once the drawer is idle.
            if (slideOffset > .2f && !slidOpen) {
                slidOpen = true;
            } else if (slideOffset <= .2f && slidOpen) {
                slidOpen = false;
            }
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            switch (newState) {
                case DrawerLayout.STATE_IDLE:
                    // Settling past the threshold counts as opened, doing the same reset as
                    // onDrawerOpened.
                    if (slidOpen) {
                        unreadCount = 0;
                        chatButton.setSelected(true);
                        unreadBadge.setText("");
                        unreadBadge.hide();
                    } else {
                        chatButton.setSelected(false);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    //EXTRA DETAILS CONTENT HANDLING
    @OnClick (R.id.live_bar)
    void liveBarOnClick() {
        toggleDetails();
    }

    private boolean detailsVisible;
    private boolean animating;

    public void toggleDetails() {
        // While a resize runs, further taps are ignored until onAnimationEnd clears animating.
        if (!animating) {
            animating = true;
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenHeight = metrics.heightPixels;
            // The panel's full height is the screen height minus the live bar. For example, 1920
            // px minus 120 px gives 1800 px.
            int likesContainerHeight = screenHeight - liveBar.getHeight();
            // Read from the view's real visibility, because chatOnClick may have hidden the box
            // without going through this method.
            detailsVisible = detailsBox.getVisibility() == View.VISIBLE;
            if (detailsVisible) {
                detailsVisible = false;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                // Collapsing ends in GONE and unlocks the drawer; expanding locks the drawer
                // closed so chat and details never show together.
                animateDetails(detailsBox, 1, likesContainerHeight, 300, View.VISIBLE, View.GONE);
            } else {
                detailsVisible = true;
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                animateDetails(detailsBox, 0, likesContainerHeight, 300, View.VISIBLE, View.VISIBLE);
            }
        }
    }

    /**
     * The view is set to startVisibility when the animation starts and to endVisibility when it
     * ends, which is also when the animating guard is released.
     */
    protected void animateDetails(final View v, int direction, int wh, int duration, final int startVisibility, final int endVisibility) {
        ResizeAnimation anim = new ResizeAnimation(v, duration, direction);
        // directions 0 and 1 resize the height, any other the width
        if (direction == 0 || direction == 1) {
            anim.setStartHeight(wh);
        } else {
            anim.setStartWidth(wh);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(startVisibility);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                v.setVisibility(endVisibility);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        v.startAnimation(anim);
    }

    public ArrayList<ChatMessage> getChatMessages() {
        return chatMessages;
    }

    /**
     * Updates the count in watchStats and calls onStatsUpdated directly rather than through the
     * bus. The likes adapter exists only after subscription ids arrive, so before that only the
     * counters change.
     */
    public void updateLikes(int likeCount) {
        if (watchStats != null) {
            watchStats.setLikeCnt(likeCount);
            onStatsUpdated(watchStats);
        }
        // Locks on likeUsers because other code fills that list through getLikeUsers.
        synchronized (likeUsers) {
            if (likesAdapter != null) {
                likesAdapter.notifyDataSetChanged();
            }
        }
    }

    public ArrayList<User> getLikeUsers() {
        return likeUsers;
    }

    public void updateViewCounts(int viewCountTotal, int uniqueViewCountTotal) {
        if (watchStats != null) {
            watchStats.setViewCnt(viewCountTotal);
            watchStats.setUniqueCnt(uniqueViewCountTotal);
            // Refreshes all five counter labels, not just the two view counts.
            onStatsUpdated(watchStats);
        }
    }

    public StreamStats buildStreamStats() {
        //Don't take stats if stream is too short (< 3 seconds)
        StreamStats streamStats = null;
        // Returns null when the stream ran under 3000 ms. The views entry is the unique count, and
        // duration is the timer label text, such as "01:01", which can lag if the fragment was not
        // visible. The likeUsers and subscriptionIds lists are passed as they are.
        if (elapsedMillis >= 3000) {
            streamStats = new StreamStats();
            streamStats.setLikes(Integer.toString(watchStats.getLikeCnt()));
            streamStats.setViews(Integer.toString(watchStats.getUniqueCnt()));
            streamStats.setDuration(timerView.getText().toString());
            streamStats.setLikeUsers(likeUsers);
            streamStats.setSubscriptionIds(subscriptionIds);
        }
        return streamStats;
    }

    @Subscribe
    public void onSubscriptionIdsReceived(SubscriptionIdsList subscriptionIdsList) {
        // Ids are appended with no duplicate check, and each event replaces the likes adapter with
        // a new one over the same lists.
        for (String id : subscriptionIdsList.getSubscribedTo()) {
            subscriptionIds.add(id);
        }
        likesAdapter = new UserListAdapter2(activity, R.layout.user_like_container_small, likeUsers, subscriptionIds);
        viewLikesContainerListView.setAdapter(likesAdapter);
    }
}
