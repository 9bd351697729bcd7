/*
 * Bridges Unity calls to ObterexFacebookHelper and reports each asynchronous result back with
 * UnityPlayer.UnitySendMessage on the game object set by setGameObject. Each asynchronous call
 * creates a fresh listener whose success and error branches map onto a pair of OnFacebook message
 * names. Payloads are usually JSON, built by string concatenation or taken from ObterexError. The
 * two friend-list calls reshape the raw friend array on a background thread and post the result
 * back through a Handler on the current Activity's main looper. logEvent and logPurchase return
 * nothing to Unity, and logPurchase turns an optional JSON parameter string into a String map.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.social.SocialUser;
import com.obterex.sdk.social.facebook.ObterexFacebookHelper;
import com.obterex.sdk.social.facebook.listeners.OnFacebookAskPermissionListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetGameFriendsListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookGetUserDataListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookSendGameRequestListener;
import com.obterex.sdk.social.facebook.listeners.OnFacebookShareListener;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexFacebookWrapper {
    /**
     * Unity GameObject that receives every message. It is read when a callback fires, not when the
     * request is made.
     */
    private static String gameObject;

    private static OnFacebookShareListener shareListener = new OnFacebookShareListener() {
        @Override
        public void onSuccess(String postId) {
            String message = "{\"post_id\": \"" + postId + "\"}";
            UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);
        }

        @Override
        public void onError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
        }
    };

    /**
     * Only stores the name and captures no Activity; the current Activity is looked up later, when
     * a friend list arrives.
     */
    public static void setGameObject(String gameObjectName) {
        gameObject = gameObjectName;
    }

    /**
     * Synchronous check answered directly; no message is sent.
     */
    public static boolean hasFriendsPermission() {
        return ObterexFacebookHelper.getInstance().hasFriendsPermission();
    }

    public static void askFriendsPermission() {
        ObterexFacebookHelper.getInstance().askFriendsPermission(new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                // Permission results are reported as the bare strings "true" or "false" on a
                // single message name, so the error detail is dropped.
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskFriendsPermission", "true");
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskFriendsPermission", "false");
            }
        });
    }

    public static boolean hasPublishPermission() {
        return ObterexFacebookHelper.getInstance().hasPublishPermission();
    }

    public static void askPublishPermission() {
        ObterexFacebookHelper.getInstance().askPublishPermission(new OnFacebookAskPermissionListener() {
            @Override
            public void onSuccess() {
                // Uses the same true/false convention as askFriendsPermission, under the publish
                // message name.
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPublishPermission", "true");
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookAskPublishPermission", "false");
            }
        });
    }

    public static void getUserData() {
        ObterexFacebookHelper.getInstance().getUserData(new OnFacebookGetUserDataListener() {
            @Override
            public void onSuccess(SocialUser user) {
                // The payload is the user object serialized by SocialUser.toJson.
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetUserDataSuccess", user.toJson().toString());
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetUserDataError", error.toJsonString());
            }
        });
    }

    public static void getGameFriends() {
        ObterexFacebookHelper.getInstance().getGameFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(JSONArray friends) {
                // The Handler is bound to the current Activity's main looper, so parsing runs on
                // the worker thread while the message to Unity is sent from the main thread.
                final Activity currentActivity = ContextUtils.getCurrentActivity();
                final Handler handler = new Handler(currentActivity.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty friend array counts as failure and is reported with
                        // FacebookGetFriendsDataFailed, the same error as a parse failure.
                        if (friends.length() > 0) {
                            try {
                                final JSONArray friendsJsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject oneFriend = friends.optJSONObject(i);
                                    // The picture field is read as text and reparsed twice,
                                    // picture → data → url. For example,
                                    // {"id":"1","name":"A","picture":{"data":{"url":"u"}}} becomes
                                    // {"id":"1","name":"A","pic":"u"}.
                                    String pictureData = oneFriend.getString("picture");
                                    String dataString = new JSONObject(pictureData).getString("data");
                                    String pictureUrl = new JSONObject(dataString).getString("url");
                                    HashMap<String, String> oneFriendMap = new HashMap<String, String>();
                                    // id and name are required. A missing one throws
                                    // JSONException, and the whole list is reported as an error,
                                    // not just that friend.
                                    oneFriendMap.put("id", oneFriend.getString("id"));
                                    oneFriendMap.put("name", oneFriend.getString("name"));
                                    oneFriendMap.put("pic", pictureUrl);
                                    // gender is optional and is copied only when present.
                                    if (oneFriend.has("gender")) {
                                        oneFriendMap.put("gender", oneFriend.getString("gender"));
                                    }
                                    JSONObject oneFriendsJsonObj = new JSONObject(oneFriendMap);
                                    friendsJsonArray.put(oneFriendsJsonObj);
                                }
                                // The result is posted to the main looper rather than sent from
                                // the worker thread.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsSuccess", friendsJsonArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError",
                                                ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                    }
                                });
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError",
                                            ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                }
                            });
                        }
                    }
                }).start();

            }

            @Override
            public void onError(ObterexError error) {
                // Errors from the helper are forwarded directly, without the thread hop used on
                // success.
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsError", error.toJsonString());
            }
        });
    }

    public static void getFpUsersByFBFriends() {
        ObterexFacebookHelper.getInstance().getFpUsersFromFbFriends(new ObterexFacebookHelper.onFbFriendsGetFpids() {
            @Override
            public void onSuccess(JSONArray fpUsers) {
                Log.e("suiyi", "fpuser:" + fpUsers.toString());
                // The array of fpid users from the helper is forwarded as-is, without reshaping.
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsFpid", fpUsers.toString());
            }

            @Override
            public void onFail(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameFriendsFpidError", error.toJsonString());
            }
        });
    }

    /**
     * Uses the same reshaping, empty-list rule and thread hop as getGameFriends, but reports under
     * the InvitableFriends message names so that Unity receives the two lists separately.
     */
    public static void getGameInvitableFriends() {
        ObterexFacebookHelper.getInstance().getGameInvitableFriends(new OnFacebookGetGameFriendsListener() {
            @Override
            public void onSuccess(JSONArray friends) {
                final Activity currentActivity = ContextUtils.getCurrentActivity();
                final Handler handler = new Handler(currentActivity.getMainLooper());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (friends.length() > 0) {
                            try {
                                final JSONArray friendsJsonArray = new JSONArray();
                                for (int i = 0; i < friends.length(); i++) {
                                    JSONObject oneFriend = friends.optJSONObject(i);
                                    String pictureData = oneFriend.getString("picture");
                                    String dataString = new JSONObject(pictureData).getString("data");
                                    String pictureUrl = new JSONObject(dataString).getString("url");
                                    HashMap<String, String> oneFriendMap = new HashMap<String, String>();
                                    oneFriendMap.put("id", oneFriend.getString("id"));
                                    oneFriendMap.put("name", oneFriend.getString("name"));
                                    oneFriendMap.put("pic", pictureUrl);
                                    if (oneFriend.has("gender")) {
                                        oneFriendMap.put("gender", oneFriend.getString("gender"));
                                    }
                                    JSONObject oneFriendsJsonObj = new JSONObject(oneFriendMap);
                                    friendsJsonArray.put(oneFriendsJsonObj);
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsSuccess", friendsJsonArray.toString());
                                    }
                                });
                            } catch (JSONException e) {
                                // Unlike in getGameFriends, the parse failure is also printed
                                // before the error is posted.
                                e.printStackTrace();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError",
                                                ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                    }
                                });
                            }
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError",
                                            ObterexError.FacebookGetFriendsDataFailed.toJsonString());
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookGetGameInvitableFriendsError", error.toJsonString());
            }
        });
    }

    public static void sendGameRequest(String message) {
        ObterexFacebookHelper.getInstance().sendGameRequest(message, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> recipients) {
                // Recipients become the platform_ids array; for example, request r1 sent to a and
                // b yields {"request_id": "r1","platform_ids":["a","b"]}.
                JSONArray jsonArray = new JSONArray(recipients);
                String message = "{\"request_id\": \"" + requestId + "\",\"platform_ids\":" + jsonArray.toString() + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestError", error.toJsonString());
            }
        });
    }

    /**
     * Targets one platform id. Its results share the OnFacebookSendGameRequest message names with
     * sendGameRequest, so Unity receives both the same way.
     */
    public static void sendGameRequestWithPlatformId(String platformId, String message) {
        ObterexFacebookHelper.getInstance().sendGameRequest(platformId, message, new OnFacebookSendGameRequestListener() {
            @Override
            public void onSuccess(String requestId, List<String> recipients) {
                JSONArray jsonArray = new JSONArray(recipients);
                String message = "{\"request_id\": \"" + requestId + "\",\"platform_ids\":" + jsonArray.toString() + "}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookSendGameRequestError", error.toJsonString());
            }
        });
    }

    public static void shareLink(String contentTitle, String contentDescription, String contentUrl, String imageUrl) {
        ObterexFacebookHelper.getInstance().shareLink(contentTitle, contentDescription, contentUrl, imageUrl, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                // The payload wraps the post id, for example {"post_id": "123"}. Link and image
                // shares report under the same two message names.
                String message = "{\"post_id\": \"" + postId + "\"}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
            }
        });
    }

    public static void shareImage(String contentTitle, String contentDescription, String contentUrl, String imagePath) {
        ObterexFacebookHelper.getInstance().shareImage(contentTitle, imagePath, new OnFacebookShareListener() {
            @Override
            public void onSuccess(String postId) {
                String message = "{\"post_id\": \"" + postId + "\"}";
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareSuccess", message);
            }

            @Override
            public void onError(ObterexError error) {
                UnityPlayer.UnitySendMessage(gameObject, "OnFacebookShareError", error.toJsonString());
            }
        });
    }

    public static void shareOpenGraphStory(String appNameSpace, String action, String storyType,
                                           String title, String description, String url, String imageUrl) {
        // Open Graph shares report under their own OpenGraphStory message names, separate from
        // link and image shares.
        ObterexFacebookHelper.getInstance().shareOpenGraphStory(appNameSpace, action, storyType,
                title, description, url, imageUrl, new OnFacebookShareListener() {
                    @Override
                    public void onSuccess(String postId) {
                        String message = "{\"post_id\": \"" + postId + "\"}";
                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookOpenGraphStoryShareSuccess", message);
                    }

                    @Override
                    public void onError(ObterexError error) {
                        UnityPlayer.UnitySendMessage(gameObject, "OnFacebookOpenGraphStoryShareError", error.toJsonString());
                    }
                });
    }

    public static void logEvent(String eventName) {
        // Logs the event name locally before forwarding it unchanged.
        LogUtil.d("ObterexFacebookWrapper", "" + eventName);
        ObterexFacebookHelper.getInstance().logEvent(eventName);
    }

    /**
     * amount and currency are forwarded as strings, without parsing.
     */
    public static void logPurchase(String amount, String currency, String paramJson) {
        // Null or empty parameter JSON logs the purchase with a null map.
        if (TextUtils.isEmpty(paramJson)) {
            ObterexFacebookHelper.getInstance().logPurchase(amount, currency, null);
        } else {
            HashMap<String, String> param = new HashMap<String, String>();
            try {
                JSONObject jsonObject = new JSONObject(paramJson);
                Iterator<String> keys = jsonObject.keys();
                // Copies each top-level key with its value as a string; for example,
                // {"item":"gem"} becomes item→gem.
                while (keys.hasNext()) {
                    String key = keys.next();
                    param.put(key, jsonObject.getString(key));
                }
                ObterexFacebookHelper.getInstance().logPurchase(amount, currency, param);
            } catch (JSONException e) {
                // Malformed JSON is only printed, so the purchase is not logged at all.
                e.printStackTrace();
            }
        }
    }
}
