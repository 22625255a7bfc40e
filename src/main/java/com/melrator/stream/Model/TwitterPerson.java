package com.melrator.stream.Model;

import com.github.gorbin.asne.core.persons.SocialPerson;

/**
 * A Twitter profile in the social networks' person form, with Twitter's location and screen name.
 */
public class TwitterPerson extends SocialPerson {

    public String location;
    public String screenName;
}
