/*
 * Stand-in for the channel SDK core's response listener (com.wellaza.sdk.core.collection.BiTagListener).
 */
package com.wellaza.sdk.core.collection;

public interface BiTagListener<T> {
    /** bag is the request's tag. */
    void onTagResponse(T response, Object bag);
}
