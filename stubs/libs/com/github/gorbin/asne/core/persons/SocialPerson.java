// Stand-in for ASNE, Android Social Networks Extended (com.github.gorbin.asne) written for this
// project (called members only). Sign-in is not rebuilt: see FacebookSocialNetwork.
package com.github.gorbin.asne.core.persons;

public class SocialPerson {
    public String id;
    public String name;
    public String avatarURL;
    public String profileURL;
    public String email;
}
