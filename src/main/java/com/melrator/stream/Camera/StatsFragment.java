package com.melrator.stream.Camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melrator.stream.Adapter.UserListAdapter2;
import com.melrator.stream.GoPro.GoProActivity;
import com.melrator.stream.Model.StreamStats;
import com.melrator.stream.Model.User;
import com.melrator.stream.R;

import java.util.ArrayList;

/**
 * The stats shown when a broadcast ends: likes, viewers, duration and the users who liked it. The
 * host's controls are hidden while it shows. Closing it brings back a GoPro screen's controls, or
 * the capture screen's pre-stream layout.
 */
public class StatsFragment extends DialogFragment {

    public static StatsFragment newInstance(StreamStats streamStats) {
        StatsFragment fragment = new StatsFragment();
        fragment.setArguments(argumentsFor(streamStats));
        return fragment;
    }

    static Bundle argumentsFor(StreamStats streamStats) {
        Bundle args = new Bundle();
        args.putSerializable("stats", streamStats);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stats, container, false);
        StreamStats stats = (StreamStats) getArguments().getSerializable("stats");
        ((TextView) view.findViewById(R.id.stats_likes)).setText(stats.getLikes());
        ((TextView) view.findViewById(R.id.stats_views)).setText(stats.getViews());
        ((TextView) view.findViewById(R.id.stats_duration)).setText(stats.getDuration());
        ArrayList<User> likeUsers = stats.getLikeUsers() != null ? stats.getLikeUsers() : new ArrayList<User>();
        ArrayList<String> subscriptionIds = stats.getSubscriptionIds() != null ? stats.getSubscriptionIds() : new ArrayList<String>();
        ((ListView) view.findViewById(R.id.stats_like_users)).setAdapter(new UserListAdapter2(
                (AppCompatActivity) getActivity(), R.layout.user_like_container_small, likeUsers, subscriptionIds));
        view.findViewById(R.id.stats_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        if (getActivity() instanceof GoProActivity) {
            ((GoProActivity) getActivity()).setUiHidden(true);
        }
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity instanceof GoProActivity) {
            ((GoProActivity) activity).setUiHidden(false);
        } else if (activity instanceof CaptureBackend) {
            ((CaptureBackend) activity).applyLayoutState(0);
        }
    }
}
