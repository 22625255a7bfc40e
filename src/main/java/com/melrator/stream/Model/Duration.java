/*
 * A plain holder. No setter carries values over between units or checks ranges, so a caller that
 * sets seconds to 90 gets seconds 90, not 1 minute 30 seconds.
 */
package com.melrator.stream.Model;

/**
 * A span split into units; every value starts at 0.
 */
public class Duration extends ApiBase {

    private long days;
    private long hours;
    private long minutes;
    private long seconds;

    public long getDays() {
        return days;
    }

    public void setDays(long days) {
        this.days = days;
    }

    public long getHours() {
        return hours;
    }

    public void setHours(long hours) {
        this.hours = hours;
    }

    public long getMinutes() {
        return minutes;
    }

    public void setMinutes(long minutes) {
        this.minutes = minutes;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }
}
