/*
 * Shows Facebook game request dialogs: either a plain invite with a title and message, or a
 * request that carries a data payload, chosen recipients and an optional filter. Each call builds
 * a fresh dialog and its own callback and initializes the shared Facebook state if needed. It
 * reports to the given listener with 0 for success, 41002 for cancel, and 41003 with the error
 * message on failure.
 */
package com.dravorio.sdk.facebook.inner;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.dravorio.sdk.facebook.PZFacebookHelper;

import java.util.List;

public class FBGameRequest extends FBBase{
    private static FBGameRequest _instance = null;

    private FBGameRequest(){}

    /**
     * Lazily created single instance; the second check inside the lock stops two threads that both
     * saw null from creating two instances.
     */
    public static FBGameRequest getInstance(){
        if (_instance == null) {
            synchronized (FBGameRequest.class) {
                if (_instance == null) {
                    _instance = new FBGameRequest();
                }
            }
        }
        return _instance;
    }

    @Override
    protected void handleLoginFinish(int errcode, String errmsg, AccessToken token) {

    }

    /**
     * 游戏邀请
     * */
    public void invite(Activity activity, String title, String message, final PZFacebookHelper.FBGameRequestListener gameRequestListener) {
        Log.i(TAG, "Call invite. title=" + title + ", messages=" + message);
        // The callback captures this call's listener, so overlapping invites each report to their
        // own listener; a null listener means the result is ignored.
        FacebookCallback<GameRequestDialog.Result> gameInviteCallback = new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                if (gameRequestListener != null) {
                    gameRequestListener.requestCallback(0, "Invite successful !");
                }
            }

            @Override
            public void onCancel() {
                if (gameRequestListener != null) {
                    gameRequestListener.requestCallback(41002, "Invite cancel !");
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (gameRequestListener != null) {
                    // The exception message can be null, in which case the listener gets 41003
                    // with no text.
                    gameRequestListener.requestCallback(41003, error.getMessage());
                }
            }
        };

        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);

        // Both branches build and show the same content; the else branch runs initialize first.
        // The dialog reports through the shared callback manager, which initialize creates, so it
        // registers after it; the activity must forward onActivityResult for the result to arrive.
        if (initialized) {
            gameRequestDialog.registerCallback(mCallbackManager, gameInviteCallback);
            GameRequestContent inviteContent = new GameRequestContent.Builder().setTitle(title).setMessage(message).build();
            if (GameRequestDialog.canShow()) {
                gameRequestDialog.show(inviteContent);
            }
        } else {
            // Runs the shared setup with this activity when no Facebook feature has run it yet.
            super.initialize(activity);
            gameRequestDialog.registerCallback(mCallbackManager, gameInviteCallback);
            GameRequestContent inviteContent = new GameRequestContent.Builder().setTitle(title).setMessage(message).build();
            if (GameRequestDialog.canShow()) {
                gameRequestDialog.show(inviteContent);
            }
        }
    }

    /**
     * 游戏请求, filterType: 1 仅已安装用户, 2 仅未安装用户
     * */
    public void request(Activity activity,
                        String title,
                        String message,
                        String data,
                        List<String> recipients,
                        int filterType,
                        final PZFacebookHelper.FBGameRequestListener gameRequestListener) {
        Log.i(TAG, "Call invite. title=" + title + ", messages=" + message + ", data=" + data + ", recipients=" + recipients + ", filterType=" + filterType);

        // Built per call like the invite callback, so each request reports only to the listener
        // passed with it.
        FacebookCallback<GameRequestDialog.Result> gameRequestCallback = new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                if (gameRequestListener != null) {
                    gameRequestListener.requestCallback(0, "request successful !");
                }
            }

            @Override
            public void onCancel() {
                if (gameRequestListener != null) {
                    gameRequestListener.requestCallback(41002, "request cancel !");
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (gameRequestListener != null) {
                    gameRequestListener.requestCallback(41003, error.getMessage());
                }
            }
        };

        GameRequestDialog gameRequestDialog = new GameRequestDialog(activity);

        if (initialized) {
            // Callback and content only after initialization, in either branch.
            gameRequestDialog.registerCallback(mCallbackManager, gameRequestCallback);
            // execute builds the content and opens the dialog, so the callback has to be
            // registered before this call.
            execute(title, message, data, recipients, filterType, gameRequestDialog);
        } else {
            super.initialize(activity);
            gameRequestDialog.registerCallback(mCallbackManager, gameRequestCallback);
            execute(title, message, data, recipients, filterType, gameRequestDialog);
        }
    }

    /**
     * Builds the request with its data payload and the recipients given, if any. filterType 1
     * limits recipients to app users, 2 to non-users, and any other value sets no filter.
     */
    private void execute(String title, String message, String data, List<String> recipients, int filterType, GameRequestDialog gameRequestDialog) {
        // Recipients are joined into one comma-separated string; for example, ["111", "222"]
        // becomes "111,222", an empty list gives an empty string, and a null list passes null.
        GameRequestContent.Builder requestContentBuilder = new GameRequestContent.Builder()
                .setTitle(title)
                .setMessage(message)
                .setData(data)
                .setTo(recipients == null ? null : TextUtils.join(",", recipients));

        if (filterType == 1) {
            requestContentBuilder.setFilters(GameRequestContent.Filters.APP_USERS);
        } else if (filterType == 2) {
            requestContentBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);
        }

        // When canShow is false the dialog never opens and the listener receives no result.
        if (GameRequestDialog.canShow()) {
            gameRequestDialog.show(requestContentBuilder.build());
        }
    }
}
