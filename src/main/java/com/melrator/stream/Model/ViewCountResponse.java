package com.melrator.stream.Model;

/**
 * Data of a "ViewCountUpdate" or "ViewCountState" event: current and unique viewers.
 */
public class ViewCountResponse extends ApiBase {

    private int viewCnt;
    private int uniqueCnt;

    public int getViewCnt() {
        return viewCnt;
    }

    public int getUniqueCnt() {
        return uniqueCnt;
    }
}
