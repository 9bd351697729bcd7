/*
 * Stand-in for Facebook's game request dialog (com.facebook.share.widget.GameRequestDialog): the
 * user of the Facebook stand-in's graph sends the request to the ids given, or else to the friends
 * the filter offers (StandinGraph.requests); with no user, or nobody to send it to, the dialog is
 * cancelled. The result comes back through the activity's onActivityResult to the callback
 * registered on the CallbackManager.
 */
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.StandinGraph;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.model.GameRequestContent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {

    public static final class Result {
        private final String requestId;
        private final List<String> recipients;

        Result(String requestId, List<String> recipients) {
            this.requestId = requestId;
            this.recipients = recipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return recipients;
        }
    }

    private final Activity activity;
    private CallbackManager callbackManager;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.GAME_REQUEST_CODE,
                CallbackManagerImpl.handler(callback));
    }

    public void show(GameRequestContent content) {
        JSONObject request = StandinGraph.request(content.getTitle(), content.getMessage(), content.getData(),
                content.getFilters() == null ? null : content.getFilters().name(), content.getTo());
        Result result = null;
        if (request != null) {
            List<String> recipients = new ArrayList<>();
            JSONArray to = request.optJSONArray("to");
            for (int i = 0; i < to.length(); i++) {
                recipients.add(to.optString(i));
            }
            result = new Result(request.optString("id"), recipients);
        }
        CallbackManagerImpl.deliver(activity, callbackManager, CallbackManagerImpl.GAME_REQUEST_CODE, result);
    }
}
