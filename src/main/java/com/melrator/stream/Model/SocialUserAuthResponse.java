/*
 * Pairs a SocialTokenResponse with a SocialUser; it implements Serializable directly rather than
 * extending ApiBase, so it is not an ApiBase.
 */
package com.melrator.stream.Model;

import java.io.Serializable;

public class SocialUserAuthResponse implements Serializable {
    private SocialTokenResponse socialTokenResponse;
    private SocialUser socialUser;

    public SocialTokenResponse getSocialTokenResponse() {
        return socialTokenResponse;
    }

    public void setSocialTokenResponse(SocialTokenResponse socialTokenResponse) {
        this.socialTokenResponse = socialTokenResponse;
    }

    public SocialUser getSocialUser() {
        return socialUser;
    }

    public void setSocialUser(SocialUser socialUser) {
        this.socialUser = socialUser;
    }
}
