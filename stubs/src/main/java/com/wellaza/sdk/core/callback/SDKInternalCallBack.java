/*
 * Stand-in for the channel SDK core's plug-in callbacks (com.wellaza.sdk.core.callback.SDKInternalCallBack).
 */
package com.wellaza.sdk.core.callback;

public interface SDKInternalCallBack {

    interface LoginCallBack {
        /** loginParam is the plug-in's own login parameters. */
        void succeed(Object loginParam, String msg);
    }
}
