package com.melrator.stream.Common;

/**
 * Log tags; callers pass toString(), the constant's name, as the tag.
 */
public enum LogLevel {
    VERBOSE,
    DEBUG,
    ERROR
}
