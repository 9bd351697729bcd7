/*
 * Stand-in for Facebook's share dialog (com.facebook.share.widget.ShareDialog): the user of the
 * Facebook stand-in's graph posts the content (StandinGraph.posts); with no user set up the dialog
 * is cancelled. The result comes back through the activity's onActivityResult to the callback
 * registered on the CallbackManager.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.StandinGraph;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import org.json.JSONException;

public class ShareDialog {

    private final Activity activity;
    private CallbackManager callbackManager;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // Any content type counts as showable here; the real SDK answers per type, by whether the
        // Facebook app or a web fallback can show it.
        return contentType != null;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
                CallbackManagerImpl.handler(callback));
    }

    public void show(ShareContent content) {
        Object payload;
        try {
            String postId = StandinGraph.post(content.toPost());
            payload = postId == null ? null : new Sharer.Result(postId);
        } catch (JSONException e) {
            payload = new FacebookException("Cannot share: " + e.getMessage());
        }
        CallbackManagerImpl.deliver(activity, callbackManager, CallbackManagerImpl.SHARE_REQUEST_CODE, payload);
    }
}
