/*
 * Stand-in for Facebook's Graph request (com.facebook.GraphRequest): a request that the Facebook
 * stand-in's social graph (StandinGraph) answers on the main looper, as the real SDK answers there.
 * Paths: me, me/friends, me/invitable_friends.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {

    public static final String FIELDS_PARAM = "fields";

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private Bundle parameters;
    private Callback callback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
                        Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
        return new GraphRequest(accessToken, graphPath, null, HttpMethod.GET, callback);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET,
                response -> callback.onCompleted(response.getJSONObject(), response));
    }

    public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
        return new GraphRequest(accessToken, "me/friends", null, HttpMethod.GET,
                response -> callback.onCompleted(
                        response.getJSONObject() == null ? null : response.getJSONObject().optJSONArray("data"),
                        response));
    }

    public Bundle getParameters() {
        return parameters;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    String getGraphPath() {
        return graphPath;
    }

    public void executeAsync() {
        executeBatchAsync(new GraphRequestBatch(this));
    }

    /**
     * Returns nothing and answers the whole batch on the main looper. The real SDK returns a
     * GraphRequestAsyncTask, sends the batch off the main thread and only calls back on it.
     */
    public static void executeBatchAsync(final GraphRequestBatch batch) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (GraphRequest request : batch.requests) {
                GraphResponse response = request.answer();
                if (request.callback != null) {
                    request.callback.onCompleted(response);
                }
            }
        });
    }

    private GraphResponse answer() {
        // POST and DELETE always get error 100 here, where the real SDK sends them.
        if (httpMethod != HttpMethod.GET) {
            return new GraphResponse(this, null, new FacebookRequestError(100, "Unsupported " + httpMethod + " request"));
        }
        try {
            return new GraphResponse(this, StandinGraph.answer(accessToken, graphPath, parameters), null);
        } catch (StandinGraph.GraphError e) {
            return new GraphResponse(this, null, new FacebookRequestError(e.code, e.getMessage()));
        }
    }
}
