/*
 * Declares an empty class with no fields or methods.
 */
package com.melrator.stream.Model;

public class Report {
}
