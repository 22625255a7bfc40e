/*
 * Empty Serializable base; every class extending it becomes serializable through it.
 */
package com.melrator.stream.Model;

import java.io.Serializable;

public class ApiBase implements Serializable{
}
