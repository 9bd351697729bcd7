/*
 * Stand-in for Facebook's Graph request method (com.facebook.HttpMethod).
 */
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
