package com.melrator.stream.Model;

/**
 * Body that creates a stream. Latitude and longitude are empty text when the location is not
 * shared.
 */
public class CreateStreamInput extends ApiBase {

    private String userId;
    private String username;
    private String title;
    private String aspectRatio;
    private String latitude;
    private String longitude;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }
}
