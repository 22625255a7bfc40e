package com.melrator.stream.Model;

/**
 * One two-second sample of the upload connection: whether it kept up with the stream.
 */
public class NetworkStatistic implements Cloneable {

    private final boolean connectionImpaired;

    public NetworkStatistic(boolean connectionImpaired) {
        this.connectionImpaired = connectionImpaired;
    }

    public boolean isConnectionImpaired() {
        return connectionImpaired;
    }

    @Override
    public NetworkStatistic clone() {
        try {
            return (NetworkStatistic) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
