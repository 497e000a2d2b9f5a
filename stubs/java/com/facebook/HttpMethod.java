/*
 * Stand-in for the Facebook SDK's HTTP method; the Graph service is not rebuilt.
 */
package com.facebook;

public enum HttpMethod { GET, POST, DELETE }
