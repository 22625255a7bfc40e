package com.melrator.stream.Model;

/**
 * Result of restreaming a stream; no caller reads it.
 */
public class RestreamResponse extends ApiBase {
}
