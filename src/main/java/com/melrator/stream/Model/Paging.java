package com.melrator.stream.Model;

/**
 * Paging details of a feed page; no caller reads them, the feed pages by FeedItemList's
 * topCreated.
 */
public class Paging extends ApiBase {
}
