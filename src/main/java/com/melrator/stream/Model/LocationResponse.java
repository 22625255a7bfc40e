package com.melrator.stream.Model;

/**
 * Data of a "LocationState" or "LocationUpdate" event: where the broadcaster now is.
 */
public class LocationResponse extends ApiBase {

    private String city;
    private String region;
    private String latitude;
    private String longitude;

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    /**
     * Built from city and region as Stream.getStreamLocation builds it; null when both are
     * missing.
     */
    public String getStreamLocation() {
        return Stream.formatLocation(city, region, null);
    }
}
