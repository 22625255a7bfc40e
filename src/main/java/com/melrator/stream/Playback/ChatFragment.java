/*
 * Shows a stream's chat messages in a RecyclerView and keeps that view in step with a shared
 * message list. newInstance stores the Stream in the arguments, and onCreate unwraps it and
 * creates the list. onCreateView then builds the layout manager, scroll listener and adapter
 * around that list. While the fragment is started, a Handler repeats a refresh every 15 seconds,
 * and while it is resumed, it is registered on the Otto bus for mute and unmute responses.
 * handleNotifyChat, refreshAdapter and scrollToBottom lock the messages list before they touch it.
 */
package com.melrator.stream.Playback;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.melrator.stream.Adapter.ChatRecyclerAdapter;
import com.melrator.stream.Bus.Otto.Events.NotifyChatEvent;
import com.melrator.stream.Bus.Otto.Events.StreamUpdateEvent;
import com.melrator.stream.Bus.Otto.OttoBusProvider;
import com.melrator.stream.Model.ChatMessage;
import com.melrator.stream.Model.MuteResponse;
import com.melrator.stream.Model.Stream;
import com.melrator.stream.Model.UnmuteResponse;
import com.melrator.stream.R;
import com.melrator.stream.callback2.LoadMoreListener;
import com.melrator.stream.callback2.LoadMoreScrollListener;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.parceler.Parcels;

public class ChatFragment extends Fragment implements LoadMoreListener {

    /**
     * Set in onAttach; used as the layout manager's context, as adapter arguments and as the toast
     * context.
     */
    private AppCompatActivity host;
    protected Stream stream; // corresponding stream associated with the messages
    private ChatRecyclerAdapter adapter;
    private View rootView;
    /**
     * The adapter is given this same list, so changes made through getMessages show only after
     * handleNotifyChat or refreshAdapter calls notifyDataSetChanged.
     */
    protected ArrayList<ChatMessage> messages; // our ArrayList of ChatMessages the adapter's bound to
    @Bind (R.id.chat_recycler) RecyclerView chatRecyclerView;
    private LinearLayoutManager layoutManager; // LayoutManager variable
    private LoadMoreScrollListener scrollListener;
    private Handler handler;
    private Runnable refreshRunnable;
    /**
     * Starts true, so new messages scroll into view until the scroll listener first reports that
     * the list is not at the bottom.
     */
    private boolean continuous = true; // updated through the scroll listener callback

    // constructor

    public ChatFragment() {
        super();
    }

    /**
     * Wraps the Stream with Parceler under the key "STREAM", which onCreate reads back, so both
     * places must use the same key.
     */
    public static ChatFragment newInstance(Stream stream) {
        ChatFragment fragment = new ChatFragment();

        Bundle args = new Bundle();
        args.putParcelable("STREAM", Parcels.wrap(stream));
        fragment.setArguments(args);
        return fragment;
    }

    // initial callbacks

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The attaching context must be an AppCompatActivity, or this cast throws ClassCastException.
        host = (AppCompatActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true); // retain this fragment across activity recreation

        // Because the instance is retained, onCreate runs once, so this list and the stream
        // survive activity recreation while the views are rebuilt.
        messages = new ArrayList<ChatMessage>();
        if (getArguments() != null) {
            this.stream = Parcels.unwrap(getArguments().getParcelable("STREAM"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        ButterKnife.bind(this, rootView);

        // set up adapter and recycler
        this.layoutManager = new LinearLayoutManager(host);

        // set layout manager for recycler
        if (getLayoutType() != 0) {
            this.layoutManager.setStackFromEnd(true);
        }
        else {
            this.layoutManager.setStackFromEnd(false);
        }

        // setLoadMoreListener(this) routes the listener's callbacks, including onAtBottomChanged,
        // to this fragment.
        this.scrollListener = new LoadMoreScrollListener(chatRecyclerView, layoutManager);
        this.scrollListener.setLoadMoreListener(this);

        chatRecyclerView.setLayoutManager(layoutManager);

        // bind chatRecyclerView with adapter
        adapter = new ChatRecyclerAdapter(this.messages, this.stream, getLayoutType(), (PlaybackActivity)host, host);
        chatRecyclerView.setAdapter(adapter);
        chatRecyclerView.addOnScrollListener(scrollListener);

        handler = new Handler();
        // Each run refreshes the adapter and posts itself again 15000 ms later, forming a loop
        // that continues until its callbacks are removed.
        refreshRunnable = new Runnable() {

            @Override
            public void run() {
                refreshAdapter();
                handler.postDelayed(refreshRunnable, 15 * 1000);
            }
        };
        handler.postDelayed(refreshRunnable, 15 * 1000);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing before posting keeps only one pending copy; otherwise the post in onCreateView
        // plus this one would run two overlapping loops.
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, 15 * 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause means bus events reach the fragment only
        // while it is resumed.
        OttoBusProvider.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        OttoBusProvider.unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the loop. onStart posts it again when the fragment becomes visible.
        if (handler != null)
            handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the adapter null, handleNotifyChat and refreshAdapter skip their notify calls until
        // a new view is created.
        this.adapter = null;
        this.rootView = null;
    }

    // chat updating

    public void handleNotifyChat(NotifyChatEvent event) {

        // notify chat adapter that data has changed.
        // lock chat object to make sure we don't change its size while handling it

        try {
            synchronized (this.messages) {

                if (this.adapter != null) {
                    // Saves the first visible position and its pixel offset so that the view can
                    // be put back after the full rebind.
                    int topPos = this.layoutManager.findFirstVisibleItemPosition();
                    View topView = this.layoutManager.getChildAt(0);

                    // When an item was replaced below the first row, the view is returned to one
                    // row earlier at the same offset; for example, topPos 5 with top -20 scrolls
                    // to position 4 at offset -20.
                    if (event.isItemReplaced() && topPos > 0 && topView != null) {
                        int top = topView.getTop();
                        this.adapter.notifyDataSetChanged();

                        if (topPos - 1 >= 0 && this.adapter.getItemCount() > 0) {
                            this.layoutManager.scrollToPositionWithOffset(topPos - 1, top);
                        }
                    } else {
                        this.adapter.notifyDataSetChanged();
                    }
                }

                // determine if the chat should scroll to its last message
                if (event.getReason() == 0 ||
                        (event.getReason() == 1 && event.getPostedBeforeLoading()) ||
                        this.continuous) {

                    // if this message was posted before this user's screen started loading, we want to scroll to the bottom and show this to them.
                    this.layoutManager.smoothScrollToPosition(this.chatRecyclerView, null, messages.size() - 1);
                }
            }

            // if reason for broadcasted message was 1 then tell playback to update its views accordingly.
            if (event.getReason() == 1) {
                // Posted after the lock is released, so bus subscribers run without holding the
                // messages list.
                OttoBusProvider.getInstance().post(new StreamUpdateEvent(7));
            }
        }
        catch (Exception ex) {
            // Any exception is logged and dropped, so a failed update leaves the list as it was
            // shown.
            Log.e("error", ex.getMessage());
        }
    }

    @Subscribe
    public void onMuteResponse(MuteResponse event) {
        if (event.getSuccess()) {
            Toast.makeText(this.host, "User mute successful", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.host, "Failed to mute user. Please try again", Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onUnmuteResponse(UnmuteResponse event) {
        if (event.getSuccess()) {
            Toast.makeText(this.host, "Unmuted user", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this.host, "Failed to unmute user. Please try again", Toast.LENGTH_LONG).show();
        }
    }

    public void refreshAdapter() {
        synchronized (this.messages) {
            // Does nothing when no view exists (adapter null) or when there are no messages yet.
            if (adapter != null && this.messages.size() > 0) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // helper
    private int getLayoutType() {

        // Portrait in a PlaybackActivity gives 0, landscape in a PlaybackActivity gives 1, and any
        // other host gives 2 whatever the orientation.
        int type = 1;

        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
                this.host instanceof PlaybackActivity) {
            type = 0;
        }
        else if (!(this.host instanceof PlaybackActivity)) {
            type = 2;
        }
        return type;
    }

    @Override
    public void onAtBottomChanged(boolean atBottom) {
        // Mirrors the scroll listener's at-bottom state, which decides whether new messages scroll
        // to the bottom.
        this.continuous = atBottom;
    }

    // getters and setters

    public ArrayList<ChatMessage> getMessages() {
        // Returns the live list that the adapter shows; the fragment's own readers synchronize on
        // this object.
        return this.messages;
    }

    public void scrollToBottom() {
        synchronized (this.messages) {
            // Does nothing before onCreateView has bound the recycler; unlike handleNotifyChat, it
            // jumps without animating.
            if (this.chatRecyclerView != null && this.layoutManager != null) {
                this.layoutManager.scrollToPosition(this.messages.size() - 1);
            }
        }
    }
}
