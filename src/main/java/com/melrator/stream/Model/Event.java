package com.melrator.stream.Model;

/**
 * An organised event near the user, with the organization that runs it.
 */
public class Event extends ApiBase {

    private String id;
    private String organizationId;

    public String getId() {
        return id;
    }

    public String getOrganizationId() {
        return organizationId;
    }
}
