package com.melrator.stream.Model;

import java.util.ArrayList;

/**
 * Query for the accounts of a user's friends on one provider: the provider, the friends' ids on
 * it and the page wanted.
 */
public class Social extends ApiBase {

    private String socialProvider;
    private ArrayList<String> socialIds;
    private int offset;
    private int limit;

    public void setSocialProvider(String socialProvider) {
        this.socialProvider = socialProvider;
    }

    public void setSocialIds(ArrayList<String> socialIds) {
        this.socialIds = socialIds;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
