/*
 * Stand-in for Facebook's callback manager implementation (com.facebook.internal): the Facebook
 * stand-in's login and dialogs answer the activity as the Facebook screen would when it closes, on
 * the main looper through the activity's onActivityResult; the app hands the result on to its
 * CallbackManager, which passes it to the callback registered for that request code.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class CallbackManagerImpl implements CallbackManager {

    public static final int LOGIN_REQUEST_CODE = 64301;
    public static final int SHARE_REQUEST_CODE = 64302;
    public static final int GAME_REQUEST_CODE = 64303;

    private static final String EXTRA_RESULT = "com.facebook.standin.result";
    private static final AtomicLong NEXT = new AtomicLong(1);
    private static final Map<Long, Pending> PENDING = new ConcurrentHashMap<>();

    /** What a result does once it reaches the manager; payload is the result, an error or null (cancel). */
    public interface ResultHandler {
        void onResult(int resultCode, Object payload);
    }

    private static final class Pending {
        final CallbackManager manager;
        final Object payload;

        Pending(CallbackManager manager, Object payload) {
            this.manager = manager;
            this.payload = payload;
        }
    }

    private final Map<Integer, ResultHandler> handlers = new ConcurrentHashMap<>();

    public void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        long id = data == null ? 0 : data.getLongExtra(EXTRA_RESULT, 0);
        Pending pending = PENDING.get(id);
        ResultHandler handler = handlers.get(requestCode);
        // A result counts only if deliver made it for this very manager; the real manager hands
        // any result whose request code has a registered callback to that callback, together with
        // its intent.
        if (pending == null || pending.manager != this || handler == null) {
            return false;
        }
        PENDING.remove(id);
        handler.onResult(resultCode, pending.payload);
        return true;
    }

    /** A handler that gives a callback its result: success, error or cancel. */
    public static <T> ResultHandler handler(final FacebookCallback<T> callback) {
        return (resultCode, payload) -> {
            if (resultCode != Activity.RESULT_OK || payload == null) {
                callback.onCancel();
            } else if (payload instanceof FacebookException) {
                callback.onError((FacebookException) payload);
            } else {
                @SuppressWarnings("unchecked")
                T result = (T) payload;
                callback.onSuccess(result);
            }
        };
    }

    /**
     * Answers the activity for the manager registered with the request: RESULT_OK with the payload,
     * or RESULT_CANCELED when the payload is null.
     */
    public static void deliver(final Activity activity, CallbackManager manager, final int requestCode, Object payload) {
        long id = NEXT.getAndIncrement();
        PENDING.put(id, new Pending(manager, payload));
        final Intent data = new Intent().putExtra(EXTRA_RESULT, id);
        final int resultCode = payload == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
