/*
 * Headless retained fragment that opens a server-sent event feed for one stream and turns its
 * events into UI updates and bus posts. onCreate unwraps the stream and prepares a background
 * thread that onResume starts once; the thread builds the feed URL, adds a bearer header when a
 * token exists, and connects. The nested listener parses each event with Gson, changes the
 * interaction fragment's shared chat and like lists under their own locks, and posts UI calls
 * through a main-looper handler. release, called from onDestroy, closes the feed and coordinates
 * with the thread's post-connect check through the fragment's lock.
 */
package com.melrator.stream.Bus.sse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.melrator.stream.Api.ApiUrls;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Bus.Otto.Events.NotifyChatEvent;
import com.melrator.stream.GoPro.GoProActivity;
import com.melrator.stream.GoPro.GoProInteractionFragment;
import com.melrator.stream.Model.ChatMessage;
import com.melrator.stream.Model.ChatMessageUpdate;
import com.melrator.stream.Model.LikeCountResponse;
import com.melrator.stream.Model.LikeStateResponse;
import com.melrator.stream.Model.LocationResponse;
import com.melrator.stream.Model.MuteResponseEvent;
import com.melrator.stream.Model.MuteStateResponseEvent;
import com.melrator.stream.Model.OAuthTokenResponse;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.StreamStateEvent;
import com.melrator.stream.Model.StreamTerminatedEvent;
import com.melrator.stream.Model.User;
import com.melrator.stream.Model.ViewCountResponse;
import com.melrator.stream.Utils.DeviceIdUtils;
import com.melrator.stream.Utils.AppPreferences;

import tylerjroach.com.eventsource_android.MessageEvent;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.parceler.Parcels;

public class SseEventFragment extends Fragment {

    /**
     * Unwrapped from the STREAM argument in onCreate; its id is part of every feed path the thread
     * builds.
     */
    private Stream stream;
    /**
     * Set on the first onResume so the thread is started once; calling start on the same Thread
     * again would throw IllegalThreadStateException.
     */
    private Boolean started = false;
    /**
     * True between onResume and onPause.
     */
    public boolean resumed = false;
    /**
     * When true, the thread builds a viewer path; it starts false.
     */
    private boolean viewerMode = false;
    private URI streamUri;
    private String streamPath;
    /**
     * Created in onCreate and started in onResume; release sets it to null, which the thread
     * checks after connecting to decide whether to close the source it just opened.
     */
    private Thread sseThread;
    /**
     * Written by the feed thread and cleared by release; null until the thread stores it and again
     * after release.
     */
    private tylerjroach.com.eventsource_android.EventSource eventSource;
    private SseEventListener sseListener;
    /**
     * Assigned in onAttach, which runs before onCreate, so onCreate can cast it and the thread can
     * use it to read the device id.
     */
    private AppCompatActivity activity;

    public SseEventFragment() {}

    /**
     * Wraps the stream with Parceler under the STREAM key, the key onCreate reads back, so it
     * travels in the fragment's arguments.
     */
    public static SseEventFragment newInstance(Stream stream) {
        SseEventFragment fragment = new SseEventFragment();

        Bundle args = new Bundle();
        args.putParcelable("STREAM", Parcels.wrap(stream));
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance survives configuration changes, so onCreate, the thread and the feed
        // are not rebuilt on rotation and onDestroy does not run then.
        setRetainInstance(true);

        // Arguments exist when the fragment is created through newInstance; without them the
        // stream stays null.
        if (getArguments() != null) {
            stream = Parcels.unwrap(getArguments().getParcelable("STREAM"));
        }

        // The host must be the activity type that exposes getInteractionFragment, or this cast
        // throws ClassCastException; the interaction fragment is captured once, here.
        sseListener = new SseEventListener(this, ((GoProActivity)activity).getInteractionFragment());

        // URL building and connecting run on this thread, which is created here but only started
        // from onResume.
        sseThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isLoggedIn = AppPreferences.isUserLoggedIn();
                    // Only used in the first branch below, for logged-out viewers.
                    String deviceId = DeviceIdUtils.deviceUuidString(activity);

                    // Example with stream id 42: a logged-out viewer with device id d1 gets
                    // /v1/event-feed/stream/42?viewer=true&viewerId=d1, a logged-in viewer or one
                    // without a device id gets ?viewer=true, and a non-viewer gets the bare path.
                    if (viewerMode && !isLoggedIn && deviceId != null)
                    {
                        streamPath = ApiUrls.buildUrl("/v1/event-feed/stream/" + stream.getId() + "?viewer=true&viewerId=" + deviceId);
                    }
                    else if (viewerMode)
                    {
                        streamPath = ApiUrls.buildUrl("/v1/event-feed/stream/" + stream.getId() + "?viewer=true");
                    }
                    else
                    {
                        streamPath = ApiUrls.buildUrl("/v1/event-feed/stream/" + stream.getId());
                    }

                    // The Authorization header is added only when a token with a non-null access
                    // token is stored; otherwise the feed connects without it.
                    OAuthTokenResponse token = AppPreferences.getOAuthToken();
                    Map<String, String> extraHeaderParameters = new HashMap<>();
                    if(token != null && token.getAccessToken() != null) {
                        extraHeaderParameters.put("Authorization", "Bearer " + token.getAccessToken());
                    }

                    // A malformed path makes new URI throw before anything is stored or connected,
                    // leaving eventSource null.
                    tylerjroach.com.eventsource_android.EventSource source = new tylerjroach.com.eventsource_android.EventSource(new URI(streamPath), sseListener, extraHeaderParameters);
                    eventSource = source;
                    source.connect();
                    // A release that ran before the feed was stored could not close it.
                    synchronized (SseEventFragment.this) {
                        // release nulls sseThread under this same lock, so a null here means
                        // release has already run.
                        if (sseThread == null) {
                            source.close();
                        }
                    }
                } catch (URISyntaxException ex) {
                    // Only URISyntaxException is caught; it is logged and no feed is opened.
                    Log.v("eventsource error", "True");
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns no view; the fragment exists only to own the feed.
        return null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        resumed = true;

        if(!started)
        {
            // started stays true across pauses, so later resumes leave the running feed alone.
            sseThread.start();
            started = true;
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The feed is closed on destroy rather than in onPause or onStop, so events keep arriving
        // while the fragment is paused.
        release();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The Context parameter is cast to AppCompatActivity; any other host throws
        // ClassCastException.
        this.activity = (AppCompatActivity) activity;
    }

    /**
     * Runs under the fragment's lock, the one the feed thread takes after connecting, so a source
     * stored before that check is closed by one side or the other. Calling it again only reassigns
     * nulls.
     */
    public synchronized void release()
    {
        if(eventSource != null)
        {
            eventSource.close();

            eventSource = null;
        }

        sseListener = null;
        streamUri = null;

        if(sseThread != null)
        {
            // Interrupting does not close the feed by itself; nulling the reference below is what
            // the thread's post-connect check reads.
            sseThread.interrupt();
        }

        sseThread = null;
    }

    /**
     * Unlike release, closes the feed but keeps the reference, listener and thread; the listener
     * calls it for a non-resumable end.
     */
    public void disconnect() {
        if(eventSource != null) {
            eventSource.close();
        }
    }

    // Handles the event feed and forwards updates to the interaction fragment and the bus
    private static class SseEventListener implements tylerjroach.com.eventsource_android.EventSourceHandler {

        /**
         * Replaced by each MutedChatState snapshot; the Chat case checks it to mark older messages
         * from muted users.
         */
        private ArrayList<String> mutedUserIds;
        /**
         * Taken when the listener is built in onCreate, before the thread connects; messages
         * created earlier are treated as history.
         */
        private long connectedAt;
        private WeakReference<SseEventFragment> fragmentRef;
        private WeakReference<GoProInteractionFragment> interactionFragmentRef;
        private Handler mainHandler;
        /**
         * Cached from the stored user at construction and compared with user ids in like and mute
         * events.
         */
        private String loggedInUserId = "";

        public SseEventListener(SseEventFragment sseFragment, GoProInteractionFragment interactionFragment) {
            fragmentRef = new WeakReference<>(sseFragment);
            interactionFragmentRef = new WeakReference<>(interactionFragment);

            initialize();
        }

        private void initialize() {
            connectedAt = System.currentTimeMillis();
            mutedUserIds = new ArrayList<>();
            // AppPreferences.getUser() must return a user here, or this throws
            // NullPointerException while onCreate builds the listener.
            loggedInUserId = AppPreferences.getUser().getId();
            // Handler on the main looper, so UI calls from every case are posted to the main
            // thread whatever thread delivers events.
            mainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onConnect() {
            Log.v("SSE Connected", "True");
        }

        /**
         * Chooses a case by event name and parses message.data with Gson into that case's type;
         * names not listed fall to default and are ignored.
         */
        @Override
        public void onMessage(String event, MessageEvent message) {
            timber.log.Timber.v(event);
            timber.log.Timber.v(message.data);

            Gson gson = new Gson();

            // If the interaction fragment has been collected, the chat and like cases do nothing
            // while the bus-only cases still run.
            GoProInteractionFragment interactionFragment = null;
            if(interactionFragmentRef != null) {
                interactionFragment = interactionFragmentRef.get();
            }

            ArrayList<ChatMessage> chatMessages = null;
            ArrayList<User> likeUsers = null;
            if(interactionFragment != null) {
                // These are the interaction fragment's own lists; the cases below change them in
                // place under each list's lock.
                chatMessages = interactionFragment.getChatMessages();
                likeUsers = interactionFragment.getLikeUsers();
            }

            switch(event) {
                case "Chat":
                    if(interactionFragment != null) {
                        final GoProInteractionFragment interactionFragment2 = interactionFragment;


                        ChatMessageUpdate chatMessageUpdate = gson.fromJson(message.data, ChatMessageUpdate.class);

                        final ChatMessage chatMessage = chatMessageUpdate.getChat();
                        // The muted mark from the snapshot list applies only to messages created
                        // before connectedAt.
                        if(chatMessage.getCreated() < connectedAt &&
                                mutedUserIds.contains(chatMessage.getUserId()))
                        {
                            chatMessage.setUserMuted(true);
                        }

                        boolean itemReplaced = false;
                        // syncronize access
                        synchronized (chatMessages) {
                            // The lock is the list object itself, so readers that synchronize on
                            // the same list see the add, trim and sort as one step.
                            chatMessages.add(chatMessage);

                            // cap at 100
                            if (chatMessages.size() > 100) {
                                // Trims index 0 before the new message is sorted in: with 100
                                // stored, the 101st arrival drops the current first entry, the
                                // size returns to 100 and itemReplaced becomes true.
                                chatMessages.remove(0);
                                itemReplaced = true;
                            }

                            // Ascending by created time, so late arrivals land in time order;
                            // Collections.sort is stable, so equal times keep their order.
                            Collections.sort(chatMessages, new Comparator<ChatMessage>() {
                                    public int compare(ChatMessage c1, ChatMessage c2) {
                                        return c1.getCreated() < c2.getCreated() ? -1 :
                                                c1.getCreated() > c2.getCreated() ? 1 :
                                                        0;
                                    }
                            });
                        }

                        // Reason 0 for the logged-in user's own message, even an old one; reason 1
                        // flagged postedBeforeLoading for others' history; plain reason 1 for
                        // others' new messages.
                        final NotifyChatEvent chatEvent;
                        if(chatMessage.getUserId().equals(AppPreferences.getUser().getId()))
                        {
                            chatEvent = new NotifyChatEvent(0);
                        }
                        else if(chatMessage.getCreated() < connectedAt) //not a new chat message, posted before we loaded
                        {
                            chatEvent = new NotifyChatEvent(1, true);
                        }
                        else
                        {
                            chatEvent = new NotifyChatEvent(1);
                        }
                        chatEvent.setItemReplaced(itemReplaced);
                        // The update runs on the main looper; the final copy of the fragment lets
                        // the runnable capture it.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(interactionFragment2 != null) {
                                    interactionFragment2.notifyChatUpdate(chatEvent);
                                }
                            }
                        });
                    }
                    break;
                // Update and snapshot share one payload type and both replace the displayed
                // totals.
                case "ViewCountUpdate":
                case "ViewCountState":
                    if(interactionFragment != null) {
                        final GoProInteractionFragment interactionFragment2 = interactionFragment;

                        ViewCountResponse viewCountResponse = gson.fromJson(message.data, ViewCountResponse.class);
                        final int viewCountTotal = viewCountResponse.getViewCnt();
                        final int uniqueViewCountTotal = viewCountResponse.getUniqueCnt();

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(interactionFragment2 != null) {
                                    interactionFragment2.updateViewCounts(viewCountTotal, uniqueViewCountTotal);
                                }
                            }
                        });
                    }
                    break;
                case "LikeUpdate":
                    // Also needs the like list, since the list is changed below.
                    if(interactionFragment != null && likeUsers != null) {
                        final GoProInteractionFragment interactionFragment2 = interactionFragment;

                        // update like user list if current user liked / disliked
                        final LikeCountResponse likeCountResponse = gson.fromJson(message.data, LikeCountResponse.class);

                        if(likeCountResponse.getUserId().equals(loggedInUserId)) {
                            if(likeCountResponse.getAction().equals("liked")) {
                                Boolean.valueOf(true);
                            } else if(likeCountResponse.getAction().equals("neutral") || likeCountResponse.getAction().equals("disliked")) {
                                Boolean.valueOf(false);
                            }
                        }

                        // User built from the event's fields; the subscribed flag defaults to
                        // false when the event leaves it out.
                        User likeUser = new User();
                        likeUser.setId(likeCountResponse.getUserId());
                        likeUser.setUsername(likeCountResponse.getUsername());
                        likeUser.setProfilePicUrl(likeCountResponse.getProfilePicUrl());
                        boolean subscribed = false;
                        if( likeCountResponse.getIsSessionUserSubscribed() != null ) {
                            subscribed = likeCountResponse.getIsSessionUserSubscribed();
                        }

                        likeUser.setIsSessionUserSubscribed(subscribed);

                        synchronized (likeUsers) {
                            // liked appends even when that id is already listed; any other action,
                            // such as neutral or disliked, removes every entry with the id.
                            if(likeCountResponse.getAction().equals("liked")) {
                                likeUsers.add(likeUser);
                            } else {
                                // Removal goes through the iterator; removing via the list inside
                                // this loop would throw ConcurrentModificationException.
                                Iterator<User> i = likeUsers.iterator();
                                while(i.hasNext()) {
                                    if(i.next().getId().equals(likeCountResponse.getUserId())) {
                                        i.remove();
                                    }
                                }
                            }
                        }

                        // The displayed count comes from the event, not from the size of the like
                        // list.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(interactionFragment2 != null) {
                                    interactionFragment2.updateLikes(likeCountResponse.getLikeCnt());
                                }
                            }
                        });
                    }
                    break;
                case "LikeState":
                    if(interactionFragment != null && likeUsers != null) {
                        final LikeStateResponse likeStateResponse = gson.fromJson(message.data, LikeStateResponse.class);

                        final GoProInteractionFragment interactionFragment2 = interactionFragment;
                        // Replaces the list with the snapshot, so a repeated LikeState does not
                        // add the same users again.
                        synchronized(likeUsers) {
                            likeUsers.clear();
                            for(int i = 0; i < likeStateResponse.getLikeUsers().length; i++) {
                                if(likeStateResponse.getLikeUsers()[i].getId().equals(loggedInUserId))
                                {
                                }

                                likeUsers.add(likeStateResponse.getLikeUsers()[i]);
                            }
                        }

                        // As in LikeUpdate, the count shown is the snapshot's own count.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(interactionFragment2 != null) {
                                    interactionFragment2.updateLikes(likeStateResponse.getLikeCnt());
                                }
                            }
                        });
                    }
                    break;
                // Flags every cached message from the muted or unmuted user, then asks the
                // fragment to redraw with reason 3.
                case "MuteChat":
                    if(interactionFragment != null && chatMessages != null) {
                        MuteResponseEvent muteResponseEvent = gson.fromJson(message.data, MuteResponseEvent.class);
                        Boolean loggedInUserMute = null;
                        synchronized(chatMessages) {
                            for (Iterator<ChatMessage> i = chatMessages.iterator(); i.hasNext();) {
                                ChatMessage chat = i.next();
                                if(chat.getUserId().equals(muteResponseEvent.getUserId())) {
                                    if(muteResponseEvent.getMuted()) {
                                        chat.setUserMuted(true);
                                    } else{
                                        chat.setUserMuted(false);
                                    }
                                }

                            }
                        }
                        // loggedInUserMute is set only when the event concerns the logged-in
                        // user; only then is the event posted below.
                        if(muteResponseEvent.getUserId().equals(AppPreferences.getUser().getId())) {
                            if (muteResponseEvent.getMuted()) {
                                loggedInUserMute = true;
                            } else {
                                loggedInUserMute = false;
                            }
                        }

                        final GoProInteractionFragment interactionFragment2 = interactionFragment;
                        // The redraw is posted for every MuteChat, whoever the affected user is.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(interactionFragment2 != null) {
                                    interactionFragment2.notifyChatUpdate(new NotifyChatEvent(3));
                                }
                            }
                        });

                        if(loggedInUserMute != null) {
                            // Posted from this thread; MainThreadBus hands the delivery to the
                            // main thread when needed.
                            OttoBusProvider.getInstance().post(muteResponseEvent);
                        }
                    }

                    break;
                // Runs even without the interaction fragment, since it changes only listener state
                // and posts to the bus.
                case "MutedChatState":
                    MuteStateResponseEvent muteStateResponseEvent = gson.fromJson(message.data, MuteStateResponseEvent.class);

                    boolean loggedInUserMuted = false;
                    final MuteResponseEvent muteEvent = new MuteResponseEvent();
                    // Copies the array into a new list. Example: muted users a and b with
                    // logged-in user b makes the list [a, b] and posts muteEvent for b with muted
                    // true.
                    mutedUserIds = new ArrayList<>(Arrays.asList(muteStateResponseEvent.getMutedUsers()));
                    for(int i = 0; i < muteStateResponseEvent.getMutedUsers().length; i++) {
                        if(muteStateResponseEvent.getMutedUsers()[i].equals(loggedInUserId)) {
                            loggedInUserMuted = true;
                            muteEvent.setUserId(muteStateResponseEvent.getMutedUsers()[i]);
                            muteEvent.setMuted(true);
                        }
                    }

                    // No event is posted when the logged-in user is not in the snapshot.
                    if(loggedInUserMuted) {
                        OttoBusProvider.getInstance().post(muteEvent);
                    }

                    break;
                // A non-resumable end closes the feed through disconnect and a resumable one
                // leaves it open; the event is posted to the bus either way.
                case "StreamTerminated":
                    StreamTerminatedEvent streamTerminatedEvent = gson.fromJson(message.data, StreamTerminatedEvent.class);
                    SseEventFragment sseFragment = fragmentRef.get();
                    if(!streamTerminatedEvent.isResumable() && sseFragment != null)
                    {
                        sseFragment.disconnect();
                    }
                    OttoBusProvider.getInstance().post(streamTerminatedEvent);
                    break;
                // Snapshot and update share one type and are forwarded to the bus unchanged.
                case "LocationState":
                    LocationResponse locationStateEvent = gson.fromJson(message.data, LocationResponse.class);
                    OttoBusProvider.getInstance().post(locationStateEvent);
                    break;

                case "LocationUpdate":
                    LocationResponse locationUpdateEvent = gson.fromJson(message.data, LocationResponse.class);
                    OttoBusProvider.getInstance().post(locationUpdateEvent);
                    break;

                // StreamState and StreamStateUpdate both forward a StreamStateEvent to the bus.
                case "StreamState":
                    StreamStateEvent streamStateEvent = gson.fromJson(message.data, StreamStateEvent.class);
                    OttoBusProvider.getInstance().post(streamStateEvent);
                    break;

                case "StreamStateUpdate":
                    StreamStateEvent streamStateUpdateEvent = gson.fromJson(message.data, StreamStateEvent.class);
                    OttoBusProvider.getInstance().post(streamStateUpdateEvent);
                default:
                    break;
            }
        }

        @Override
        public void onError(Throwable t) {
            // Only logs; String.valueOf turns a null message into the text null.
            Log.e("ERROR", String.valueOf(t.getMessage()));
        }

        @Override
        public void onClosed(boolean willReconnect) {
            Log.v("SSE Closed", "reconnect? " + willReconnect);
            // mainHandler is assigned only in initialize, so after a final close the handler stays null.
            if(!willReconnect) {
                mainHandler = null;
            }
        }
    }

}
