/*
 * Returns a new list holding only the feed items whose type is one of six known values, in their
 * original order, while the caller's list stays unmodified.
 */
package com.melrator.stream.Utils;

import com.melrator.stream.Model.FeedItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeedItemFilter
{
    public static ArrayList<FeedItem> filterFeedItems(List<FeedItem> feedArray)
    {
        ArrayList<FeedItem> feedArrayList = new ArrayList<>(feedArray);
        Iterator<FeedItem> iter = feedArrayList.iterator();

        while (iter.hasNext())
        {
            FeedItem item = iter.next();
            if(!item.getType().equals("STREAM")
                    && !item.getType().equals("SUBSCRIBE")
                    && !item.getType().equals("SOCIALJOIN")
                    && !item.getType().equals("CLIP")
                    && !item.getType().equals("STREAM_GROUP")
                    && !item.getType().equals("CLIP_GROUP"))
            {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // calling remove on the list mid-loop would raise.
                iter.remove();
            }
        }

        return feedArrayList;
    }
}
