/*
 * Stand-in for the channel SDK core's response listener (com.wellaza.sdk.core.collection.BiTagListener).
 */
package com.wellaza.sdk.core.collection;

public interface BiTagListener<T> {
    /** The response, with the tag of the request it answers. */
    void onTagResponse(T response, Object tag);
}
