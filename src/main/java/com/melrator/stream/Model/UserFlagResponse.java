package com.melrator.stream.Model;

/**
 * Result of reporting a user; no caller reads it.
 */
public class UserFlagResponse extends ApiBase {
}
