/*
 * Opens a server-sent event feed for one stream on a background thread and routes each named event
 * either to the playback chat and video fragments or to the capture activity, depending on which
 * activity the fragment is attached to. The fragment has no view and is retained across
 * configuration changes. It starts its worker thread on the first resume and closes the connection
 * through release when the activity finishes, or stops without a configuration change.
 * SseEventHandler parses each event's JSON with Gson, edits the shared chat and viewer lists under
 * their own locks and posts UI updates to the main looper. It forwards state, location, mute and
 * termination events to the Otto bus.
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
import com.melrator.stream.Camera.CaptureActivity;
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
import com.melrator.stream.Playback.ChatFragment;
import com.melrator.stream.Playback.PlaybackActivity;
import com.melrator.stream.Playback.VideoFragment;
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SseEventFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */

public class SseEventFragment2 extends Fragment {

    /**
     * Receives every event from the event source; release sets it to null, but the open
     * EventSource keeps its own reference until it is closed.
     */
    private SseEventHandler handler;
    private AppCompatActivity activity;
    private URI uri;
    /**
     * Guards thread.start(): a Thread can be started only once, so later resumes of the retained
     * fragment must not start it again.
     */
    private Boolean started = false;
    /**
     * Public flag set in onResume and cleared in onPause so other code can tell whether the
     * fragment is in the foreground.
     */
    public boolean resumed = false;
    private Stream stream;
    /**
     * True only when the attached activity is a PlaybackActivity; it selects the viewer form of
     * the feed URL.
     */
    private boolean playback = false;
    private String streamUrl;
    /**
     * Worker that opens the connection; release sets it to null, which the worker checks before
     * connecting.
     */
    private Thread thread;

    private tylerjroach.com.eventsource_android.EventSource eventSource;
    /**
     * Set once release has run from onPause or onStop, so onStop and onDestroy do not run it a
     * second time.
     */
    private boolean finished = false;

    public SseEventFragment2() {
        // Required empty public constructor
    }

    /**
     * The stream is wrapped with Parceler under the "STREAM" key and unwrapped again in onCreate,
     * so it survives the fragment being recreated from its arguments.
     */
    public static SseEventFragment2 newInstance(Stream stream) {
        SseEventFragment2 fragment = new SseEventFragment2();
        Bundle args = new Bundle();
        args.putParcelable("STREAM", Parcels.wrap(stream));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps onCreate from running again on a configuration change, so
        // the same thread, handler and connection stay in use.
        this.setRetainInstance(true);

        if (getArguments() != null) {
            stream = Parcels.unwrap(getArguments().getParcelable("STREAM"));
        }

        // onAttach runs before onCreate, so activity is already set here; any activity that is not
        // a PlaybackActivity is cast to CaptureActivity.
        if (activity instanceof PlaybackActivity) {
            playback = true;
            handler = new SseEventHandler(this, (((PlaybackActivity)activity).getChatFragment()), (((PlaybackActivity)activity).getVideoFragment()));
        } else {
            handler = new SseEventHandler(this, (CaptureActivity) activity);
        }

        // Created here but started only in onResume; building the URL and connecting stay off the
        // main thread.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean isLoggedIn = AppPreferences.isUserLoggedIn();
                    String deviceId = DeviceIdUtils.deviceUuidString(activity);

                    // Three URL forms: a logged-out viewer whose device id is known gets
                    // "?viewer=true&viewerId=<id>", other viewers get "?viewer=true", and the
                    // capture side gets the bare path. For example, a logged-in viewer of stream
                    // "abc" requests "/v1/event-feed/stream/abc?viewer=true".
                    if (playback && !isLoggedIn && deviceId != null) {
                        streamUrl = ApiUrls.buildUrl("/v1/event-feed/stream/" + stream.getId() + "?viewer=true&viewerId=" + deviceId);
                    } else if (playback) {
                        streamUrl = ApiUrls.buildUrl("/v1/event-feed/stream/" + stream.getId() + "?viewer=true");
                    } else {
                        streamUrl = ApiUrls.buildUrl("/v1/event-feed/stream/" + stream.getId());
                    }

                    OAuthTokenResponse token = AppPreferences.getOAuthToken();
                    Map<String, String> extraHeaderParameters = new HashMap<>();

                    // The Authorization header is sent only when a token with a non-null access
                    // token is stored; otherwise the feed is opened with no extra headers.
                    if (token != null && token.getAccessToken() != null) {
                        extraHeaderParameters.put("Authorization", "Bearer " + token.getAccessToken());
                    }

                    // This block and release lock the same monitor, so release waits until
                    // connect() returns before it closes the source.
                    synchronized (SseEventFragment2.this) {
                        // A release that already ran leaves thread null, and then nothing is opened.
                        if (thread == null) {
                            return;
                        }
                        eventSource = new tylerjroach.com.eventsource_android.EventSource(new URI(streamUrl), handler, extraHeaderParameters);
                        eventSource.connect();
                    }
                } catch (URISyntaxException e) {
                    // A malformed URL is only logged; no source is opened and the worker thread
                    // ends.
                    Log.v("eventsource error", "True");
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null makes this a headless fragment that only holds the connection.
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The worker starts on the first resume only; later resumes only set the resumed flag.
        if (!started) {
            thread.start();
            started = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Releases only when the activity is really finishing. A pause during a configuration
        // change keeps the connection for the retained instance.
        if (activity.isFinishing() && !activity.isChangingConfigurations()) {
            finished = true;
            release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping without a configuration change also releases. Setting finished first keeps
        // onDestroy from releasing again.
        if (!getActivity().isChangingConfigurations() && !finished) {
            finished = true;
            release();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Last chance to release when neither onPause nor onStop did; it does not set finished.
        if (!finished) {
            release();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The context is cast directly to AppCompatActivity, so the fragment must be attached to
        // one.
        this.activity = (AppCompatActivity) activity;
    }

    /**
     * Synchronized on the fragment, like the worker's connect step. Nulling thread here is what
     * makes a worker that has not connected yet return without opening a source.
     */
    private synchronized void release() {
        if (eventSource != null) {
            eventSource.close();
            eventSource = null;
        }
        handler = null;
        uri = null;
        // Interrupting stops a worker that is still blocked before it takes the lock.
        if (thread != null) {
            thread.interrupt();
        }
        thread = null;
    }

    /**
     * Closes the source but, unlike release, leaves the fields in place; it is called when a
     * stream ends for good.
     */
    public void stop() {
        if (eventSource != null) {
            eventSource.close();
        }
    }

    /**
     * Static, and holds only weak references to the fragment and UI targets, so the event source
     * does not keep them alive; each reference may read as null once its target is collected.
     */
    private static class SseEventHandler implements tylerjroach.com.eventsource_android.EventSourceHandler {

        private WeakReference<SseEventFragment2> fragmentRef;
        private WeakReference<CaptureActivity> captureActivityRef;
        private WeakReference<ChatFragment> chatFragmentRef;
        private WeakReference<VideoFragment> videoFragmentRef;
        /**
         * Construction time of the handler; chat messages created before it are treated as history
         * in the Chat case.
         */
        private long startTime;
        /**
         * Ids from the latest MutedChatState event; they are applied only to chat messages created
         * before startTime.
         */
        private ArrayList<String> mutedUserIds;
        private String loggedInUserId = "";
        /**
         * Main-looper Handler through which every UI update is posted.
         */
        private Handler handler;

        public SseEventHandler(SseEventFragment2 sseEventFragment2, CaptureActivity captureActivity) {
            fragmentRef = new WeakReference<>(sseEventFragment2);
            captureActivityRef = new WeakReference<>(captureActivity);
            initialize();
        }

        public SseEventHandler(SseEventFragment2 sseEventFragment2, ChatFragment chatFragment, VideoFragment videoFragment) {
            fragmentRef = new WeakReference<>(sseEventFragment2);
            chatFragmentRef = new WeakReference<>(chatFragment);
            videoFragmentRef = new WeakReference<>(videoFragment);
            initialize();
        }

        private void initialize(){
            startTime = System.currentTimeMillis();
            mutedUserIds = new ArrayList<>();
            // AppPreferences.getUser() must return a user here, because getId() is called on its
            // result directly.
            loggedInUserId = AppPreferences.getUser().getId();
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void onConnect() {
            Log.v("SSE Connected", "True");
        }

        @Override
        public void onMessage(String event, MessageEvent message) {
            timber.log.Timber.v(event);
            timber.log.Timber.v(message.data);
            // A new Gson is built for each message; event names that match no case are parsed by
            // none of the branches below.
            Gson gson = new Gson();
            ChatFragment chatFragment = chatFragmentRef != null ? chatFragmentRef.get() : null;
            VideoFragment videoFragment = videoFragmentRef != null ? videoFragmentRef.get() : null;
            CaptureActivity captureActivity = captureActivityRef != null ? captureActivityRef.get() : null;
            ArrayList<ChatMessage> items =  chatFragment != null ? chatFragment.getMessages() : null;
            ArrayList<User> viewers = videoFragment != null ? videoFragment.getViewers() : null;

            // In capture mode the chat and viewer lists come from the capture activity and replace
            // the fragment lists, which are null there because only the capture constructor set
            // its reference.
            if (captureActivity != null){
                items = captureActivity.isFacebookConnected();
                viewers = captureActivity.createAudioEncoder();
            }

            // Copies used inside the posted Runnables.
            ChatFragment finalChatFragment = chatFragment;
            CaptureActivity finalCaptureActivity = captureActivity;
            VideoFragment finalVideoFragment = videoFragment;
            switch (event) {
                case "LikeState": {
                    // Needs a viewer list and at least one live target; without them the event is
                    // dropped unparsed.
                    if ((videoFragment != null && viewers != null) || (captureActivity != null && viewers != null)) {
                        LikeStateResponse response = gson.fromJson(message.data, LikeStateResponse.class);
                        boolean loggedInUserLiked = false;
                        // The viewer list is shared with the UI side, so it is rebuilt under its
                        // own lock. The list is replaced by the event's like users, and the flag
                        // is set if any of them has the logged-in id.
                        synchronized (viewers) {
                            viewers.clear();
                            for (int i = 0; i < response.getLikeUsers().length; i++) {
                                if (response.getLikeUsers()[i].getId().equals(loggedInUserId)) {
                                    loggedInUserLiked = true;
                                }
                                viewers.add(response.getLikeUsers()[i]);
                            }
                        }

                        final boolean finalLoggedInUserLiked = loggedInUserLiked;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalVideoFragment != null)
                                    finalVideoFragment.updateLikes(response.getLikeCnt(), finalLoggedInUserLiked);

                                if (finalCaptureActivity != null)
                                    finalCaptureActivity.updateLikeCount(response.getLikeCnt());
                            }
                        });

                    }
                    break;
                }
                case "MutedChatState": {
                    boolean loggedInUserMuted = false;
                    MuteResponseEvent muteEvent = new MuteResponseEvent();
                    MuteStateResponseEvent muteResponse = gson.fromJson(message.data, MuteStateResponseEvent.class);
                    // Replaces the whole muted list on every state event. The logged-in user's
                    // mute is posted to the bus only when their id is in it.
                    mutedUserIds = new ArrayList<>(Arrays.asList(muteResponse.getMutedUsers()));
                    for (int i = 0; i < muteResponse.getMutedUsers().length; i++) {
                        if (muteResponse.getMutedUsers()[i].equals(loggedInUserId)) {
                            loggedInUserMuted = true;
                            muteEvent.setUserId(muteResponse.getMutedUsers()[i]);
                            muteEvent.setMuted(true);
                        }
                    }
                    if (loggedInUserMuted) {
                        OttoBusProvider.getInstance().post(muteEvent);
                    }

                    break;
                }
                case "LikeUpdate": {
                    if ((videoFragment != null && viewers != null) || (captureActivity != null && viewers != null)) {
                        LikeCountResponse response = gson.fromJson(message.data, LikeCountResponse.class);
                        // Stays null unless the event is about the logged-in user: "liked" gives
                        // true, "neutral" or "disliked" give false, and any other action leaves it
                        // null.
                        Boolean userLiked = null;
                        if (response.getUserId().equals(loggedInUserId)) {
                            if (response.getAction().equals("liked"))
                                userLiked = true;
                            else if (response.getAction().equals("neutral") || response.getAction().equals("disliked"))
                                userLiked = false;
                        }

                        User user = new User();
                        user.setId(response.getUserId());
                        user.setUsername(response.getUsername());
                        user.setProfilePicUrl(response.getProfilePicUrl());
                        boolean subscribed = false;
                        if (response.getIsSessionUserSubscribed() != null)
                            subscribed = response.getIsSessionUserSubscribed();
                        user.setIsSessionUserSubscribed(subscribed);
                        synchronized (viewers) {
                            // A "liked" action appends a User built from the event. Every other
                            // action removes all entries whose id matches the event's user.
                            if (response.getAction().equals("liked")) {
                                viewers.add(user);
                            } else {
                                for (Iterator<User> i = viewers.iterator(); i.hasNext(); ) {
                                    User viewer = i.next();

                                    if (viewer.getId().equals(response.getUserId())) {
                                        i.remove();
                                    }
                                }

                            }
                        }

                        final Boolean finalUserLiked = userLiked;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalVideoFragment != null)
                                    finalVideoFragment.updateLikes(response.getLikeCnt(), finalUserLiked);

                                if (finalCaptureActivity != null)
                                    finalCaptureActivity.updateLikeCount(response.getLikeCnt());
                            }
                        });

                    }

                    break;
                }
                case "ViewCountUpdate":
                case "ViewCountState":
                {
                    // View count updates and view count states share this handler; the totals are
                    // read here and handed to the main thread as final locals.
                    if (videoFragment != null || captureActivity != null) {
                        ViewCountResponse response = gson.fromJson(message.data, ViewCountResponse.class);
                        final int viewCountTotal = response.getViewCnt();
                        final int uniqueViewCountTotal = response.getUniqueCnt();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalVideoFragment != null)
                                    finalVideoFragment.updateViewCounts(viewCountTotal, uniqueViewCountTotal);

                                if (finalCaptureActivity != null)
                                    finalCaptureActivity.updateViewCounts(viewCountTotal, uniqueViewCountTotal);
                            }
                        });
                    }

                    break;
                }
                case "Chat": {
                    if ((chatFragment != null && items != null) || (captureActivity != null && items != null)) {
                        ChatMessageUpdate messageUpdate = gson.fromJson(message.data, ChatMessageUpdate.class);
                        ChatMessage chatMessage = messageUpdate.getChat();

                        // Only history messages, those created before startTime, are marked from
                        // the muted list; newer ones keep the flag they arrived with.
                        if (chatMessage.getCreated() < startTime) {
                            if (mutedUserIds.contains(chatMessage.getUserId())) {
                                chatMessage.setUserMuted(true);
                            }
                        }

                        boolean itemReplaced = false;
                        synchronized (items) {
                            items.add(chatMessage);
                            // The list is capped at 100 messages. For example, a list of 100 gets
                            // its 101st message, the entry at index 0 is dropped to bring it back
                            // to 100, and itemReplaced becomes true. If the list was sorted
                            // before, index 0 is its oldest message.
                            if (items.size() > 100) {
                                items.remove(0);
                                itemReplaced = true;
                            }
                            // Re-sorts by creation time ascending, so a message that arrives late
                            // is placed by its timestamp and not at the end.
                            Collections.sort(items, new Comparator<ChatMessage>() {
                                @Override
                                public int compare(ChatMessage p1, ChatMessage p2) {
                                    if (p1.getCreated() < p2.getCreated())
                                        return -1;
                                    else if (p1.getCreated() > p2.getCreated())
                                        return 1;
                                    else
                                        return 0;
                                }
                            });
                        }

                        final boolean finalItemReplaced = itemReplaced;
                        NotifyChatEvent event1;
                        // Three kinds of notify event: the logged-in user's own message gets
                        // NotifyChatEvent(0), a message from before startTime gets
                        // NotifyChatEvent(1, true), and any other gets NotifyChatEvent(1). Each
                        // one carries whether the list was trimmed.
                        if (chatMessage.getUserId().equals(AppPreferences.getUser().getId()))
                            event1 = new NotifyChatEvent(0);
                        else if (chatMessage.getCreated() < startTime) {
                            event1 = new NotifyChatEvent(1, true);
                        } else {
                            event1 = new NotifyChatEvent(1);
                        }
                        event1.setItemReplaced(finalItemReplaced);

                        final NotifyChatEvent finalEvent1 = event1;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalChatFragment != null)
                                    finalChatFragment.handleNotifyChat(finalEvent1);

                                if (finalCaptureActivity != null)
                                    finalCaptureActivity.notifyChatUpdate(finalEvent1);
                            }
                        });
                    }
                    break;
                }
                case "MuteChat": {

                    if ((chatFragment != null && items != null) || (captureActivity != null && items != null)) {
                        MuteResponseEvent response = gson.fromJson(message.data, MuteResponseEvent.class);

                        // Every message in the list from the event's user takes the event's muted
                        // value, under the list's lock.
                        Boolean loggedInUserMute = null;
                        synchronized (items) {
                            for (Iterator<ChatMessage> itr = items.iterator(); itr.hasNext(); ) {
                                ChatMessage message1 = itr.next();
                                if (message1.getUserId().equals(response.getUserId())) {
                                    if (response.getMuted()) {
                                        message1.setUserMuted(true);
                                    } else {
                                        message1.setUserMuted(false);
                                    }
                                }
                            }
                        }
                        // The event's own user id decides the logged-in user's mute, with or
                        // without a message of theirs in the list; only then is it posted.
                        if (response.getUserId().equals(AppPreferences.getUser().getId())) {
                            if (response.getMuted()) {
                                loggedInUserMute = true;
                            } else {
                                loggedInUserMute = false;
                            }
                        }

                        // Both UI targets get NotifyChatEvent(3) after a mute change, even if no
                        // message in the list matched.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (finalChatFragment != null)
                                    finalChatFragment.handleNotifyChat(new NotifyChatEvent(3));

                                if (finalCaptureActivity != null)
                                    finalCaptureActivity.notifyChatUpdate(new NotifyChatEvent(3));
                            }
                        });

                        if (loggedInUserMute != null) {
                            OttoBusProvider.getInstance().post(response);
                        }

                    }
                    break;
                }
                // Stream state, state updates, location state and location updates are parsed and
                // posted to the Otto bus with no target checks.
                case "StreamState": {
                    StreamStateEvent response = gson.fromJson(message.data, StreamStateEvent.class);
                    OttoBusProvider.getInstance().post(response);
                    break;
                }
                case "StreamStateUpdate":{
                    StreamStateEvent response = gson.fromJson(message.data, StreamStateEvent.class);
                    OttoBusProvider.getInstance().post(response);
                    break;
                }
                case "LocationState": {
                    LocationResponse response = gson.fromJson(message.data, LocationResponse.class);
                    OttoBusProvider.getInstance().post(response);
                    break;
                }
                case "LocationUpdate": {
                    LocationResponse response = gson.fromJson(message.data, LocationResponse.class);
                    OttoBusProvider.getInstance().post(response);
                    break;
                }
                // A termination that cannot be resumed closes the source through stop(), if the
                // fragment is still reachable. The event is posted to the bus in either case.
                case "StreamTerminated":{
                    StreamTerminatedEvent response = gson.fromJson(message.data, StreamTerminatedEvent.class);
                    SseEventFragment2 sseFragment = fragmentRef.get();
                    if(!response.isResumable() && sseFragment != null) {
                        sseFragment.stop();
                    }
                    OttoBusProvider.getInstance().post(response);
                    break;
                }
            }
        }

        @Override
        public void onError(Throwable t) {
            // String.valueOf keeps the log call working when the throwable has no message; it logs
            // "null" instead.
            Log.e("ERROR", String.valueOf(t.getMessage()), t);
        }

        @Override
        public void onClosed(boolean willReconnect) {
            // Logged on every close, including closes after which the library reconnects.
            Log.v("SSE Closed", "reconnect? " + willReconnect);
            // After a close with no reconnect the main-thread handler is dropped, so no further
            // posts are made through it.
            if (!willReconnect) {
                handler = null;
            }
        }
    }

}
