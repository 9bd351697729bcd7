/*
 * Relays Unity's forum commands to the shared ObterexNaverHelper and sends each forum event back
 * by UnitySendMessage. One static delegate, built when the class loads, is registered with the
 * helper inside setGameObject, so no forum event reaches Unity through this class before that
 * call. Events without data send an empty string, events carrying numbers send JSON built with
 * JSONObject, and events carrying a string send that string as it is.
 */
package com.obterex.sdk.unity3d;

import com.obterex.sdk.social.naver.ObterexNaverHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge from Unity to ObterexNaverHelper. Forum events return by UnitySendMessage to
 * gameObject.
 */
public class ObterexNaverWrapper {

    private static String gameObject;

    /**
     * The same instance is handed over on every setGameObject call, and each callback reads
     * gameObject when it fires, so renaming the target needs no new delegate.
     */
    private static ObterexNaverHelper.Delegate delegate = new ObterexNaverHelper.Delegate() {
        @Override
        public void onForumSDKShow() {
            // This event has no payload, so the message argument is an empty string.
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnNaverForumShow", "");
        }

        @Override
        public void onForumSDKDismiss() {
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnNaverForumDismiss", "");
        }

        @Override
        public void onForumClickAppSchemeBanner(String appScheme) {
            // The scheme is sent as the raw message text, not wrapped in JSON.
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnNaverForumAppSchemeBanner", appScheme);
        }

        @Override
        public void onForumJoined() {
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnNaverForumJoined", "");
        }

        @Override
        public void onForumPostedArticle(int menuId, int imageCount, int videoCount) {
            try {
                // menuId 4, imageCount 2 and videoCount 0 give a JSON object with those three
                // integer fields, such as {"menuId":4,"imageCount":2,"videoCount":0}.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("menuId", menuId);
                jsonObject.put("imageCount", imageCount);
                jsonObject.put("videoCount", videoCount);
                UnityPlayer.UnitySendMessage(gameObject,
                        "OnNaverForumPostedArticle", jsonObject.toString());
            } catch (JSONException e) {
                // If building the JSON fails, the trace is printed and no message is sent for this
                // event.
                e.printStackTrace();
            }
        }

        @Override
        public void onForumPostedComment(int articleId) {
            try {
                JSONObject jsonObject = new JSONObject();
                // Comments and votes both carry just the article id under the key articleId, each
                // with its own message name.
                jsonObject.put("articleId", articleId);
                UnityPlayer.UnitySendMessage(gameObject,
                        "OnNaverForumPostedComment", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onForumVoted(int articleId) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("articleId", articleId);
                UnityPlayer.UnitySendMessage(gameObject,
                        "OnNaverForumVoted", jsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onForumScreenShot() {
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnNaverForumScreenShot", "");
        }

        @Override
        public void onForumVideo(String videoUri) {
            // The video URI goes out as the raw message text, like the app scheme above.
            UnityPlayer.UnitySendMessage(gameObject,
                    "OnNaverForumVideo", videoUri);
        }
    };

    public static void setGameObject(String gameObjectName) {
        gameObject = gameObjectName;
        // Setting the name also registers the delegate, so forum callbacks start reaching Unity
        // only after this call.
        ObterexNaverHelper.getInstance().setForumDelegate(delegate);
    }

    public static void startNaverForumHome() {
        ObterexNaverHelper.getInstance().startNaverForum();
    }

    public static void publishForum() {
        ObterexNaverHelper.getInstance().publishForum();
    }

    public static void publishForumWithImage(String imageUri) {
        ObterexNaverHelper.getInstance().publishForumWithImage(imageUri);
    }

    public static void publishForumWithVideo(String videoUri) {
        ObterexNaverHelper.getInstance().publishForumWithVideo(videoUri);
    }

}
