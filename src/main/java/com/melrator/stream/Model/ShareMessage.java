/*
 * Describes a share request built through ShareMessage.Builder, which collects share-target flags,
 * tweet details, a typed message and a Stream through chained calls. build() passes the builder to
 * the private constructor, which copies each value into the new message. The private constructor
 * leaves the builder as the only way to create one, and the message exposes getters only. Any
 * builder value never set keeps its default: false for the flags, null for the strings and the
 * Stream.
 */
package com.melrator.stream.Model;

public class ShareMessage {
    private boolean shareToTwitter;
    private boolean shareToFacebook;
    private boolean shareToStream;
    private boolean isLoggedInUserStreaming;
    private String tweetUsername;
    private String tweetId;
    private String typedMessage;
    private Stream stream;

    /**
     * Copies every builder field at construction, so later calls on the same Builder do not change
     * messages already built.
     */
    private ShareMessage(Builder builder) {
        shareToTwitter = builder.shareToTwitter;
        shareToFacebook = builder.shareToFacebook;
        shareToStream = builder.shareToStream;
        isLoggedInUserStreaming = builder.isLoggedInUserStreaming;
        tweetUsername = builder.tweetUsername;
        tweetId = builder.tweetId;
        typedMessage = builder.typedMessage;
        stream = builder.stream;
    }

    public boolean isShareToTwitter() {
        return shareToTwitter;
    }

    public boolean isShareToFacebook() {
        return shareToFacebook;
    }

    public boolean isShareToStream() {
        return shareToStream;
    }

    public boolean isLoggedInUserStreaming() {
        return isLoggedInUserStreaming;
    }

    public String getTweetUsername() {
        return tweetUsername;
    }

    public String getTweetId() {
        return tweetId;
    }

    public String getTypedMessage() {
        return typedMessage;
    }

    public Stream getStream() {
        return stream;
    }

    /**
     * Each setter returns this so calls can be chained; calling build() more than once gives
     * separate messages that share the same Stream reference.
     */
    public static class Builder {
        private boolean shareToTwitter;
        private boolean shareToFacebook;
        private boolean shareToStream;
        private boolean isLoggedInUserStreaming;
        private String tweetUsername;
        private String tweetId;
        private String typedMessage;
        private Stream stream;

        /**
         * Builder method names drop the To used by the getters, for example shareTwitter sets what
         * isShareToTwitter returns.
         */
        public Builder shareTwitter(boolean shareToTwitter) {
            this.shareToTwitter = shareToTwitter;
            return this;
        }

        public Builder shareFacebook(boolean shareToFacebook) {
            this.shareToFacebook = shareToFacebook;
            return this;
        }

        public Builder shareStream(boolean shareToStream) {
            this.shareToStream = shareToStream;
            return this;
        }

        public Builder tweetUsername(String tweetUsername) {
            this.tweetUsername = tweetUsername;
            return this;
        }

        public Builder tweetId(String tweetId) {
            this.tweetId = tweetId;
            return this;
        }

        public Builder loggedInUserStreaming(boolean isLoggedInUserStreaming) {
            this.isLoggedInUserStreaming = isLoggedInUserStreaming;
            return this;
        }

        public Builder typedMessage(String typedMessage) {
            this.typedMessage = typedMessage;
            return this;
        }

        public Builder stream(Stream stream) {
            this.stream = stream;
            return this;
        }

        /**
         * For example, new Builder().shareTwitter(true).typedMessage("hi").build() gives
         * isShareToTwitter() true and getTypedMessage() "hi", with false or null for every other
         * getter.
         */
        public ShareMessage build() {
            return new ShareMessage(this);
        }
    }
}
