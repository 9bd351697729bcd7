/*
 * Bridges Unity C# calls to the ObterexAccount singleton and carries account results back to Unity
 * as messages. setGameObject must run first. It captures the current Activity, whose UI thread
 * receives every account action except isUserLoggedIn and getBindSocialInfo. It also stores the
 * name of the Unity object that receives callbacks. openSession installs an AccountDelegate before
 * opening the session, and that delegate turns each account event into a
 * UnityPlayer.UnitySendMessage call on the stored game object, mostly with a JSON payload from the
 * session or error. Integer account types from Unity become ObterexAccountType values through one
 * shared lookup table.
 */
package com.obterex.sdk.unity3d;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.account.ObterexAccount;
import com.obterex.sdk.account.ObterexAccountType;
import com.obterex.sdk.account.ObterexSession;
import com.obterex.sdk.utils.ContextUtils;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexAccountWrapper {
    /**
     * Activity captured by setGameObject. Every UI-thread post in this class dereferences it, so
     * calling those methods before setGameObject throws a NullPointerException.
     */
    private static Activity activity;

    /**
     * Name of the Unity GameObject that receives every delegate callback. It is read when a
     * callback fires, so a later setGameObject redirects the messages that follow.
     */
    private static String gameObject;

    public static void setGameObject(String gameObjectName) {
        // Captures whichever Activity is current at this moment; posts keep going to this Activity
        // until setGameObject is called again.
        activity = ContextUtils.getCurrentActivity();
        gameObject = gameObjectName;
    }

    /**
     * Runs on the caller's thread with no UI-thread hop. In this class the result is reported
     * through AccountDelegate.onBindSocialInfo, which is only installed by openSession.
     */
    public static void getBindSocialInfo(){
        ObterexAccount.getInstance().bindSocialInfo();
    }

    public static void openSession() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The delegate is set before openSession so that the onOpenSession callback is
                // already routed to Unity. This class sets the delegate only here.
                ObterexAccount.getInstance().setDelegate(new ObterexAccountWrapper.AccountDelegate());
                ObterexAccount.getInstance().openSession();
            }
        });
    }

    public static boolean isUserLoggedIn() {
        // Synchronous query answered on the calling thread, unlike the action methods that post to
        // the UI thread.
        return ObterexAccount.getInstance().isUserLoggedIn();
    }

    public static void login() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().login();
            }
        });
    }

    public static void login(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unity passes the type as an index into getAccountTypeFromInt; for example, 2
                // becomes "facebook" before fromString parses it.
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().login(accountType);
            }
        });
    }

    /**
     * Maps a Unity-side integer to an account type name by position: 0 express, 1 email, 2
     * facebook, 3 vk, 4 wechat, 5 googleplus, 9 naver, 10 google. The index must stay within
     * 0..10, because any other value throws ArrayIndexOutOfBoundsException inside the posted
     * Runnable. New names must be appended so that existing indices keep their meaning.
     */
    private static String getAccountTypeFromInt(int type) {
        String[] accountTypes = {
                "express", "email", "facebook",
                "vk", "wechat", "googleplus",
                "", "", "", "naver", "google"
        };
        return accountTypes[type];
    }

    public static void loginWithEmail(final String email, final String password) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Credentials travel as a map keyed "email" and "password" for the Email login
                // type.
                Map<String, String> parameters = new HashMap<>();
                parameters.put("email", email);
                parameters.put("password", password);
                ObterexAccount.getInstance().login(ObterexAccountType.Email, parameters);
            }
        });
    }

    public static void createNewExpressAccount() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().createNewExpressAccount();
            }
        });
    }

    public static void registerWithEmail(final String email, final String password) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().register(email, password);
            }
        });
    }

    public static void resetPassword(final String email) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().resetPassword(email);
            }
        });
    }

    public static void logout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().logout();
            }
        });
    }

    public static void bind() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().bind();
            }
        });
    }

    public static void bind(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().bind(accountType);
            }
        });
    }

    public static void unbind(final int type) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().unbind(accountType);
            }
        });
    }

    /**
     * Like unbind(int), but also forwards a platform id or email along with the type.
     */
    public static void unbind(final int type, final String platformIdOrEmail) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccountType accountType = ObterexAccountType.fromString(getAccountTypeFromInt(type));
                ObterexAccount.getInstance().unbind(accountType, platformIdOrEmail);
            }
        });
    }

    public static void showUserCenter() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ObterexAccount.getInstance().showUserCenter();
            }
        });
    }

    /**
     * Forwards account callbacks to Unity. Each handler sends at most one message, whose method
     * name starts with OnAccount, to the current gameObject, so the C# side must define methods
     * with exactly these names.
     */
    static class AccountDelegate implements ObterexAccount.Delegate {
        @Override
        public void onOpenSession(boolean isLoggedIn) {
            // The payload is one of two fixed literals; for example, a logged-out start sends
            // {"is_logged_in":false}.
            String message = isLoggedIn ? "{\"is_logged_in\":true}" : "{\"is_logged_in\":false}";
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountOpenSession", message);
        }

        @Override
        public void onLoginSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginSuccess", session.toJsonString());
        }

        @Override
        public void onLoginError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLoginError", error.toJsonString());
        }

        @Override
        public void onLogout() {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountLogout", "");
        }

        @Override
        public void onBindAccountSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountSuccess", session.toJsonString());
        }

        @Override
        public void onBindAccountError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountBindAccountError", error.toJsonString());
        }

        @Override
        public void onUnbindAccountSuccess(ObterexSession session) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountSuccess", session.toJsonString());
        }

        @Override
        public void onUnbindAccountError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountUnbindAccountError", error.toJsonString());
        }

        @Override
        public void onBindSocialInfo(boolean isSuccess, List<String> platformIds) {
            // A failure sends the fixed GetSocialBindINfoError JSON, because this callback carries
            // no error object of its own.
            if (!isSuccess)
                UnityPlayer.UnitySendMessage(gameObject, "OnAccountGetBindInfoError",
                        ObterexError.GetSocialBindINfoError.toJsonString());
            else {
                // On success, builds an object from the current session, for example
                // {"fpid":"f1","platform_ids":["p1","p2"]}. An "email" key is added only when the
                // session email is non-empty.
                JSONArray platformIdArray = new JSONArray(platformIds);
                JSONObject json = new JSONObject();
                try {
                    json.put("fpid", ObterexAccount.getInstance().getSession().getFpid());
                    json.put("platform_ids", platformIdArray);
                    String email = ObterexAccount.getInstance().getSession().getEmail();
                    if (!TextUtils.isEmpty(email))
                        json.put("email", email);
                    UnityPlayer.UnitySendMessage(gameObject, "OnAccountGetBindInfoSucess", json.toString());
                } catch (JSONException e) {
                    // A JSONException here is only printed, so Unity receives neither the success
                    // message nor an error message for this request.
                    e.printStackTrace();
                }

            }
        }


        @Override
        public void onResetPasswordPending(String fpid) {
            // The pending reset is reported under the Success message name, with the bare fpid as
            // payload rather than JSON.
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordSuccess", fpid);
        }

        @Override
        public void onResetPasswordError(ObterexError error) {
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountResetPasswordError", error.toJsonString());
        }

        @Override
        public void onCloseUserCenter() {
            // Reads the session when the user center closes, not when it was opened, so the
            // payload reflects the state at close time.
            ObterexSession session = ObterexAccount.getInstance().getSession();
            UnityPlayer.UnitySendMessage(gameObject, "OnAccountCloseUserCenter", session.toJsonString());
        }
    }
}
