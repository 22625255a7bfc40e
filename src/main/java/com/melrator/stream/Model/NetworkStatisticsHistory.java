/*
 * Keeps the five most recent NetworkStatistic samples in fixed slots and derives two connectivity
 * flags from them. Each push shifts every slot one step older, drops the oldest, stores the new
 * sample in the newest slot, then recomputes the flags. The flags are forced false while not
 * recording and for the first five pushes of a recording. After that, the recent flag reflects
 * only the newest sample and the long flag reflects the three newest slots. Shifted samples are
 * copied with clone(), while the incoming sample is kept as the same reference.
 */
package com.melrator.stream.Model;

public class NetworkStatisticsHistory{

    private NetworkStatistic networkStatisticTenSecondsAgo;
    private NetworkStatistic networkStatisticEightSecondsAgo;
    private NetworkStatistic networkStatisticSixSecondsAgo;
    private NetworkStatistic networkStatisticFourSecondsAgo;
    private NetworkStatistic networkStatisticTwoSecondsAgo;
    /**
     * Boxed flags, initialised to false so the getters return false before the first push.
     */
    private Boolean recentConnectivityIssues = false;
    private Boolean longConnectivityIssues = false;
    /**
     * Counts pushes since recording began; any push with isRecording false resets it to 0.
     */
    private Integer recordingCount = 0;


    public void push(NetworkStatistic newNetworkStatistic, Boolean isRecording){

        if (!isRecording) {
            recordingCount = 0;
        }

        // Shift the history by one slot before storing the newest sample
        if (networkStatisticEightSecondsAgo != null) {
            // Shifting starts at the oldest slot so each value is copied before it is overwritten;
            // a null source slot leaves the older slot unchanged rather than clearing it.
            networkStatisticTenSecondsAgo = networkStatisticEightSecondsAgo.clone();
        }
        if (networkStatisticSixSecondsAgo != null) {
            networkStatisticEightSecondsAgo = networkStatisticSixSecondsAgo.clone();
        }
        if (networkStatisticFourSecondsAgo != null) {
            networkStatisticSixSecondsAgo = networkStatisticFourSecondsAgo.clone();
        }
        if (networkStatisticTwoSecondsAgo != null) {
            networkStatisticFourSecondsAgo = networkStatisticTwoSecondsAgo.clone();
        }
        // The new sample is kept by reference; it is cloned only when a later push shifts it into
        // an older slot.
        networkStatisticTwoSecondsAgo = newNetworkStatistic;


        if (!isRecording) {
            recordingCount = 0;
            recentConnectivityIssues = false;
            longConnectivityIssues = false;
        } else {
            // Counts 0 to 4 take this branch, so five pushes are ignored: a recording that starts
            // at count 0 evaluates samples first on its sixth push, when the count is 5.
            if (isRecording && recordingCount < 5) {
                // Ignore the first samples of a recording
                recentConnectivityIssues = false;
                longConnectivityIssues = false;
                recordingCount++;
            } else {
                // Depends on the newest sample alone.
                recentConnectivityIssues = newNetworkStatistic.isConnectionImpaired();
                // True if any of the three newest slots is impaired; three pushes of non-null
                // samples fill those slots, which happens within the five ignored pushes.
                longConnectivityIssues = networkStatisticTwoSecondsAgo.isConnectionImpaired()
                        || networkStatisticFourSecondsAgo.isConnectionImpaired()
                        || networkStatisticSixSecondsAgo.isConnectionImpaired() ? true : false;
                recordingCount++;
            }
        }
    }

    public NetworkStatistic getNetworkStatisticTenSecondsAgo() {
        return networkStatisticTenSecondsAgo;
    }

    public Boolean hasRecentConnectivityIssues() {
        return recentConnectivityIssues;
    }

    /**
     * Overwrites the flag directly; the next push recomputes it whatever is set here.
     */
    public void setRecentConnectivityIssues(Boolean recentConnectivityIssues) {
        this.recentConnectivityIssues = recentConnectivityIssues;
    }

    public Boolean hasLongConnectivityIssues() {
        return longConnectivityIssues;
    }

    public void setLongConnectivityIssues(Boolean longConnectivityIssues) {
        this.longConnectivityIssues = longConnectivityIssues;
    }

    /**
     * A slot set here is what the next push clones as it shifts the history.
     */
    public void setNetworkStatisticTenSecondsAgo(NetworkStatistic networkStatisticTenSecondsAgo) {
        this.networkStatisticTenSecondsAgo = networkStatisticTenSecondsAgo;
    }

    public NetworkStatistic getNetworkStatisticEightSecondsAgo() {
        return networkStatisticEightSecondsAgo;
    }

    public void setNetworkStatisticEightSecondsAgo(NetworkStatistic networkStatisticEightSecondsAgo) {
        this.networkStatisticEightSecondsAgo = networkStatisticEightSecondsAgo;
    }

    public NetworkStatistic getNetworkStatisticSixSecondsAgo() {
        return networkStatisticSixSecondsAgo;
    }

    public void setNetworkStatisticSixSecondsAgo(NetworkStatistic networkStatisticSixSecondsAgo) {
        this.networkStatisticSixSecondsAgo = networkStatisticSixSecondsAgo;
    }

    public NetworkStatistic getNetworkStatisticFourSecondsAgo() {
        return networkStatisticFourSecondsAgo;
    }

    public void setNetworkStatisticFourSecondsAgo(NetworkStatistic networkStatisticFourSecondsAgo) {
        this.networkStatisticFourSecondsAgo = networkStatisticFourSecondsAgo;
    }

    public NetworkStatistic getNetworkStatisticTwoSecondsAgo() {
        return networkStatisticTwoSecondsAgo;
    }

    public void setNetworkStatisticTwoSecondsAgo(NetworkStatistic networkStatisticTwoSecondsAgo) {
        this.networkStatisticTwoSecondsAgo = networkStatisticTwoSecondsAgo;
    }
}
