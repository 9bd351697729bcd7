/*
 * Buffers serialized RUM events in a bounded deque and uploads them in signed batches over Volley.
 * add queues a message and, once the count reaches the threshold, copies the contents out and
 * sends them, while forceFlush sends whatever remains. Failed batches are pushed back to the head
 * of the deque through putBack until the limit is reached. save and restore persist the deque as
 * newline-joined text in local storage across pause and resume. The settings are static, so each
 * new instance replaces them for all instances.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Deque;
import java.util.concurrent.LinkedBlockingDeque;

public class RumEventQueue {

    private static final String KEY_RUM_EVENTS = "Rum";
    private static final String LOG_TAG = RumEventQueue.class.getSimpleName();
    /**
     * Hard cap: add drops new messages and putBack stops re-queuing once the deque holds this
     * many.
     */
    private static final int QUEUE_LIMIT = 512;
    /**
     * Maximum number of messages per request; larger flushes are split into several requests.
     */
    private static final int REQUEST_BATCH_SIZE = 99;
    private final Deque<String> rumEventDeque;
    private static String appId;
    private static String appTag;
    private static String appKey;
    private static String rumVersion;
    private static String endpoint;
    private static int threshold;

    public RumEventQueue(String appId, String appTag, String appKey, String rumVersion, String endpoint, int threshold) {
        RumEventQueue.appId = appId;
        RumEventQueue.appTag = appTag;
        RumEventQueue.appKey = appKey;
        RumEventQueue.rumVersion = rumVersion;
        RumEventQueue.endpoint = endpoint;
        RumEventQueue.threshold = threshold;
        rumEventDeque = new LinkedBlockingDeque<>();
    }

    public void restore() {
        // Each line of the saved text becomes one message. The key is wiped after re-adding so the
        // same events are not restored twice.
        String messages = LocalStorageUtils.retrieve(KEY_RUM_EVENTS, null);
        if (messages != null) {
            for (String s : messages.split("\\n")) {
                this.add(s);
            }
            LocalStorageUtils.wipe(KEY_RUM_EVENTS);
        }
    }

    public void save() {
        synchronized (rumEventDeque) {
            if (rumEventDeque.size() != 0) {
                // Example: messages a and b build "\na\nb"; substring(1) drops the leading
                // newline, giving "a\nb", which restore splits back into a and b.
                String messages = "";
                for (String s : rumEventDeque) {
                    messages += "\n" + s;
                }
                LocalStorageUtils.save(KEY_RUM_EVENTS, messages.substring(1));
                rumEventDeque.clear();
            }
        }
    }

    public void add(RumBaseEvent event) {
        add(event.toString());
    }

    private void add(String message) {
        // At or over the limit the message is dropped without notice.
        if (rumEventDeque.size() < QUEUE_LIMIT) {
            synchronized (rumEventDeque) {
                rumEventDeque.add(message);
                LogUtil.d(LOG_TAG, "RUM queue size: " + rumEventDeque.size());
                if (rumEventDeque.size() >= threshold) {
                    // The contents are copied and the deque is cleared inside the lock, so the
                    // upload iterates a snapshot while new adds start from an empty deque.
                    Deque<String> buffer = new LinkedBlockingDeque<>(rumEventDeque);
                    rumEventDeque.clear();
                    flush(buffer);
                }
            }
        }
    }

    private boolean putBack(String message) {
        synchronized (rumEventDeque) {
            boolean added;
            if (rumEventDeque.size() >= QUEUE_LIMIT) {
                added = false;
            } else {
                // Example: re-queuing a failed batch a, b, c in order places c, b, a at the head,
                // ahead of newer messages.
                rumEventDeque.addFirst(message);
                added = true;
            }
            return added;
        }
    }

    public void forceFlush() {
        // Unlike add, this passes the live deque without copying it, and clears it afterwards.
        synchronized (rumEventDeque) {
            this.flush(rumEventDeque);
            rumEventDeque.clear();
        }
    }

    public void flush(Deque<String> deque) {
        // One timestamp and one signature, made from tag, timestamp and key, serve every batch of
        // this flush.
        String ts = "" + System.currentTimeMillis();
        String signature = ContextUtils.makeSignature(appTag, ts, appKey);
        int count = 0;
        final ArrayList<String> container = new ArrayList<>();
        for (String message : deque) {
            container.add(message);
            if (++count == REQUEST_BATCH_SIZE) {
                // each full batch is sent on its own, then the container starts over
                final ArrayList<String> batch = new ArrayList<>(container);
                container.clear();
                // Example: 250 messages produce requests with num=99, num=99 and finally num=52,
                // the last one sent from the remainder block below.
                final String url = endpoint + "?tag=" + appTag + "&timestamp=" + ts + "&num=" + count + "&signature=" + signature;
                String messages = TextUtils.join("\n", batch);
                ObterexStringRequest request = new ObterexStringRequest(url, messages, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtil.d(LOG_TAG, "RUM events flushed, request: " + url);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the batch goes back to the deque until putBack reports the
                        // limit; the rest of the batch is then dropped.
                        for (String s : batch) {
                            if (!putBack(s)) {
                                break;
                            }
                        }
                    }
                });
                NetworkUtils.add(request);
                count = 0;
            }
        }
        // Sends the remainder of fewer than 99 messages; skipped when the deque was empty or its
        // size an exact multiple of the batch size.
        if (count != 0) {
            final String url = endpoint + "?tag=" + appTag + "&timestamp=" + ts + "&num=" + count + "&signature=" + signature;
            String messages = TextUtils.join("\n", container);
            ObterexStringRequest request = new ObterexStringRequest(url, messages, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    LogUtil.d(LOG_TAG, "RUM events flushed, request: " + url);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    for (String s : container) {
                        if (!putBack(s)) {
                            break;
                        }
                    }
                }
            });
            NetworkUtils.add(request);
        }


    }
    /**
     * Returns the value stored by the latest constructor call, or null before any queue exists.
     */
    public static String getAppId() {
        return appId;
    }

    public static String getRumVersion() {
        return rumVersion;
    }
}
