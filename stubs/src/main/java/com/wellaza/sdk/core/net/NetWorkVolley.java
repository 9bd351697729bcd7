/*
 * Stand-in for the channel SDK core's request queue (com.wellaza.sdk.core.net.NetWorkVolley): one
 * real Volley queue (com.android.volley) on the core's context.
 */
package com.wellaza.sdk.core.net;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.wellaza.sdk.core.DDSDKCore;

public class NetWorkVolley {

    private static NetWorkVolley INSTANCE;

    private final RequestQueue mQueue;

    private NetWorkVolley() {
        mQueue = Volley.newRequestQueue(DDSDKCore.getInstance().getContext());
    }

    public static synchronized NetWorkVolley getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new NetWorkVolley();
        }
        return INSTANCE;
    }

    public void addRquest(Request<?> request) {
        mQueue.add(request);
    }
}
