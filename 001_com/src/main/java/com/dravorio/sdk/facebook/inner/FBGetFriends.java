/*
 * Fetches the logged-in user's Facebook friends, with each friend's name and avatar URL, and hands
 * the list to a listener. getFriends stores the listener, makes sure the shared Facebook state is
 * set up, and asks the base class for a token that holds the friends permission. The base class
 * then calls handleLoginFinish, which starts an asynchronous Graph request whose callback parses
 * the list. Codes are 0 for success, 41005 for a Graph error and 41007 when the permission was not
 * granted, plus any login code from the base class.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.dravorio.sdk.facebook.PZFacebookHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBGetFriends extends FBBase {
    /**
     * Holds only the latest listener, so a second getFriends call before the first finishes sends
     * both results to the second listener.
     */
    private PZFacebookHelper.FBFriendListener mFBFriendListener;

    private FBGetFriends() { }

    /**
     * The holder class creates the instance the first time getInstance runs, and class
     * initialization makes that creation happen once.
     */
    private static class FBGetFriendsHolder {
        private static FBGetFriends INSTANCE = new FBGetFriends();
    }

    public static FBGetFriends getInstance() {
        return FBGetFriendsHolder.INSTANCE;
    }

    public void getFriends(Activity activity, PZFacebookHelper.FBFriendListener listener) {
        mFBFriendListener = listener;

        if (initialized) {
            // Requests the friends permission without forcing a re-login, so a cached token that
            // already has it skips the login screen.
            super.acquireValidAccessToken(activity, true, false);
        } else {
            super.initialize(activity);
            super.acquireValidAccessToken(activity, true, false);
        }
    }

    @Override
    protected void handleLoginFinish(int errcode, String errmsg, AccessToken token) {
        // On any failure, the base class's code and message pass straight through with no list.
        if (errcode == 0 && token != null) {
            pickFriends();
        } else {
            mFBFriendListener.onFriends(errcode, errmsg, null);
        }
    }

    /**
     * 取朋友列表
     */
    private void pickFriends() {
        // Reads the current token again instead of using the argument; the user can decline
        // user_friends on the login screen even when it was requested.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // 判断是否有朋友权限
        if (!accessToken.getPermissions().contains("user_friends")) {
            if (mFBFriendListener != null)
                mFBFriendListener.onFriends(41007, "Facebook: Permission denied", null);
        } else {
            GraphRequest request = GraphRequest.newGraphPathRequest(accessToken, "me/friends", null);
            Set<String> fields = new HashSet<>();
            // With the default 50x50 size the fields are name and picture.width(50).height(50);
            // because they are held in a set, their order when joined is not fixed.
            String[] requiredFields = new String[]{"name", String.format(Locale.getDefault(), "picture.width(%d).height(%d)", avatarWidth, avatarHeight)};
            fields.addAll(Arrays.asList(requiredFields));

            Bundle parameters = request.getParameters();
            parameters.putString("fields", TextUtils.join(",", fields));
            request.setParameters(parameters);

            request.setCallback(requestCallback);

            GraphRequestBatch batch = new GraphRequestBatch(request);
            GraphRequest.executeBatchAsync(batch);
        }
    }

    private GraphRequest.Callback requestCallback = new GraphRequest.Callback() {
        @Override
        public void onCompleted(GraphResponse graphResponse) {
            Log.d(FBGetFriends.TAG, "pick friends=" + graphResponse.toString());

            if (graphResponse.getError() == null) { // 成功
                List<PZFacebookHelper.FBFriendInfo> friendsList = null;

                JSONObject jsonObject = graphResponse.getJSONObject();
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                // Without a data array the listener still gets code 0, but with a null list rather
                // than an empty one.
                if (jsonArray != null) {
                    friendsList = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = (JSONObject) jsonArray.opt(i);

                        try {
                            PZFacebookHelper.FBFriendInfo friend = new PZFacebookHelper.FBFriendInfo();
                            friend.setId(obj.optString("id"));
                            friend.setName(obj.optString("name"));

                            // For a friend with no picture, optString returns an empty string,
                            // which JSONObject rejects; the catch below then skips just that
                            // friend.
                            JSONObject picture = new JSONObject(obj.optString("picture"));
                            JSONObject pictureData = new JSONObject(picture.optString("data"));
                            friend.setAvatar(pictureData.optString("url"));

                            friendsList.add(friend);
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }

                if (mFBFriendListener != null)
                    mFBFriendListener.onFriends(0, "Acquire friends successful !", friendsList);
            } else { // 失败
                Log.d(FBGetFriends.TAG, "pickMe failed, error=" + graphResponse.getError());

                if (mFBFriendListener != null)
                    mFBFriendListener.onFriends(41005, graphResponse.getError().getErrorMessage(), null);
            }
        }
    };
}
