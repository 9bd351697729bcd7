/*
 * Buffers analytics event strings in two in-memory deques, one per EventTag, and uploads them as
 * signed HTTP requests queued through NetworkUtils with Volley listeners. add appends an event
 * and, once a deque holds threshold entries, hands a snapshot to flush. flush cuts the messages
 * into requests of REQUEST_BATCH_SIZE lines plus a final remainder request, and failed requests
 * put their messages back at the head of the deque. saveAll moves pending events to local storage,
 * or to database rows in offline mode, and restoreAll re-adds stored events and wipes that
 * storage. The post parameters are static, so the most recently constructed instance supplies them
 * to every instance and to the static getters.
 */
package com.obterex.sdk.bi;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.internal.ObterexStringRequest;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.NetworkUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.Collections;
import java.util.Deque;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class BiEventQueue {

    private static final String LOG_TAG = BiEventQueue.class.getSimpleName();

    /**
     * Hard cap per deque: add evicts the oldest entries to stay at or under it, and putBack
     * refuses to grow a deque past it.
     */
    private static final int QUEUE_LIMIT = 512;

    /**
     * Line count that closes one request inside flush; lines left over after the last full batch
     * go out in one final request.
     */
    private static final int REQUEST_BATCH_SIZE = 99;

    // post param
    private static String appTag;
    private static String appKey;
    private static String dataVersion;
    private static String endpoint;
    /**
     * Deque size at which add flushes automatically; with a value of 1 or less every add triggers
     * a flush.
     */
    private static int threshold;

    /**
     * Each deque also serves as its own lock in add, save, putBack and forceFlush, so these never
     * interleave on the same tag.
     */
    private final Deque<String> kpiEventDeque;
    private final Deque<String> customEventDeque;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BiEventQueue(String appTag, String appKey, String dataVersion,
                        String endpoint, int threshold) {
        // These assignments write static fields through the instance, so constructing a second
        // queue replaces the values the first one uses.
        this.appTag = appTag;
        this.appKey = appKey;
        this.dataVersion = dataVersion;
        this.endpoint = endpoint;
        this.threshold = threshold;
        kpiEventDeque = new LinkedBlockingDeque<>();
        customEventDeque = new LinkedBlockingDeque<>();
    }

    public void restoreAll() {
        restore(EventTag.Core);
        restore(EventTag.Custom);
    }

    /**
     * Stored events are one string joined by newlines; each line is re-added through add, which
     * can itself trigger a flush once threshold is reached. Storage is wiped afterwards, even when
     * nothing was stored.
     */
    private void restore(EventTag tag) {
        String messages = LocalStorageUtils.retrieve(tag.name(), null);
        if (messages != null) {
            for (String message : messages.split("\\n")) {
                add(tag, message, 1);
            }
        }
        LocalStorageUtils.wipe(tag.name());
    }

    public void saveAll() {
        save(EventTag.Core);
        save(EventTag.Custom);
    }

    /**
     * Runs under the deque lock so no add or putBack can change the deque between persisting it
     * and clearing it.
     */
    private void save(EventTag tag) {
        Deque<String> deque = getDequeByTag(tag);
        synchronized (deque) {
            if (deque.size() != 0) {
                // Joined with a leading separator: ["a","b"] becomes "\na\nb", and the substring
                // below trims the first newline to give "a\nb".
                String messages = "";
                for (String message : deque) {
                    messages = messages + "\n" + message;
                }
                // In offline mode events go to the database instead, so the joined string built
                // above is only used in the else branch.
                if(ContextUtils.isOffLineMode()){
                    UserInfo currentUser = ContextUtils.getCurrentUser();
                    // one row per event: the resend reads each row as one JSON event
                    for (String message : deque) {
                        BiBean biBean = new BiBean();
                        biBean.setBiJson(message);
                        biBean.setTimeStamp(SystemUtil.getAppLiveTime());
                        biBean.setTag(tag.getTagSuffix());
                        if(currentUser != null){
                            biBean.setFpid(currentUser == null ? null : currentUser.getUid());
                        }
                        ObterexDBInstance.getInstance().addBiBean(biBean);
                    }
                } else {
                    LocalStorageUtils.save(tag.name(), messages.substring(1));
                }
                // Cleared in both branches, so an event persisted here is not also left in memory
                // to be sent or saved twice.
                deque.clear();
            }
        }
    }

    public void add(BiBaseEvent event) {
        add(event.getEventTag(), event.toString(), 1);
    }

    /**
     * Resolves the deque for the tag, so Core and Custom events never share a buffer or a flush.
     */
    public void add(EventTag tag, String message, int numEvents) {
        Deque<String> deque = getDequeByTag(tag);
        synchronized (deque) {
            // Evicts from the head, where the oldest events sit, until there is room; with 512
            // entries present, one entry is dropped before the new one is appended.
            while (deque.size() >= QUEUE_LIMIT) {
                deque.remove();
            }
            deque.add(message);
            LogUtil.d(LOG_TAG, tag.name() + " queue size: " + deque.size());

            // The threshold is checked under the lock. The deque is copied and then cleared, so the
            // flush works on a snapshot while new events collect in the emptied deque.
            if (deque.size() >= threshold) {
                Deque<String> copy = new LinkedBlockingDeque<>(deque);
                deque.clear();
                flush(tag, copy);
            }
        }
    }

    /**
     * Returns false without inserting when the deque is full, which tells the caller to stop
     * restoring and drop the rest of the failed messages.
     */
    private boolean putBack(EventTag tag, String message) {
        Deque<String> deque = getDequeByTag(tag);
        synchronized (deque) {
            if (deque.size() >= QUEUE_LIMIT) {
                return false;
            }
            deque.addFirst(message);
        }
        return true;
    }

    /**
     * Passes the live deques rather than copies, and empties them once their requests are queued.
     */
    public void forceFlush() {
        // flush iterates the live deque while its lock is held, so no add can change it
        // mid-iteration; clearing afterwards empties it even if no request was built.
        synchronized (kpiEventDeque) {
            flush(EventTag.Core, kpiEventDeque);
            kpiEventDeque.clear();
        }
        synchronized (customEventDeque) {
            flush(EventTag.Custom, customEventDeque);
            customEventDeque.clear();
        }
    }

    /**
     * The running count is of newline-separated lines, not messages, so a message holding several
     * lines counts as several events toward the batch size.
     */
    private void flush(final EventTag tag, Deque<String> deque) {
        final String urlTag = appTag + tag.getTagSuffix();
        final String timestamp = System.currentTimeMillis() + "";
        // The timestamp and signature are computed once per call, so every request built by this
        // flush shares them.
        final String signature = ContextUtils.makeSignature(urlTag, timestamp, this.appKey);
        final CopyOnWriteArrayList<String> container = new CopyOnWriteArrayList<>();
        int num = 0;
        for (final String message : deque) {
            container.add(message);
            String[] lines = TextUtils.split(message, "\n");
            num += lines.length;

            // With 99 single-line messages the count reaches 99 on the last one, a request is sent
            // with num=99, and counting restarts at zero.
            if (num == REQUEST_BATCH_SIZE) {
                final String url = endpoint + "?tag=" + urlTag +
                        "&timestamp=" + timestamp +
                        "&num=" + num +
                        "&signature=" + signature;
                final String messages = TextUtils.join("\n", container);
                // each batch keeps its own messages so later batches don't resend them
                final CopyOnWriteArrayList<String> batch = new CopyOnWriteArrayList<>(container);
                // Clearing after the batch copy lets the next batch start empty while the error
                // listener below keeps its own messages.
                container.clear();
                NetworkUtils.add(new ObterexStringRequest(url, messages,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                LogUtil.d(LOG_TAG, "BI events flushed, request: " + url + "  message:" + messages);
                                if(ObterexBi.getInstance().isBiTestOpen && tag == EventTag.Custom){
                                    JSONObject biTestJson = new JSONObject();
                                    try {
                                        biTestJson.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                                        JSONObject jsonObject = new JSONObject(message);
                                        String eventName = jsonObject.getString("event");
                                        biTestJson.put("event_name",eventName);
                                        biTestJson.put("url",url);
                                        biTestJson.put("event_param",message);
                                        Log.e("suiyi","BITestJson:" + biTestJson.toString());
                                        ObterexBi.getInstance().biTestArray.put(biTestJson);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }
                        }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtil.d(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());

                        if(ObterexBi.getInstance().isBiTestOpen && tag == EventTag.Custom){
                            JSONObject biTestJson = new JSONObject();
                            try {
                                biTestJson.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                                JSONObject jsonObject = new JSONObject(message);
                                String eventName = jsonObject.getString("event");
                                biTestJson.put("event_name",eventName);
                                biTestJson.put("url",url);
                                biTestJson.put("event_param",message);
                                Log.e("suiyi","BITestJson:" + biTestJson.toString());
                                ObterexBi.getInstance().biTestArray.put(biTestJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                        // Reversing before addFirst restores the original order: [a,b,c] becomes
                        // [c,b,a], and pushing c, b, then a leaves a,b,c at the head, ahead of
                        // newer events.
                        synchronized (batch) {
                            Collections.reverse(batch);

                            for (String m : batch) {
                                if (!putBack(tag, m)) {
                                    break;
                                }
                            }
                        }
                    }
                }
                ));
                num = 0;
            }
        }
        // A non-zero count means container still holds messages past the last full batch, which go
        // out in one request carrying that count.
        if (num != 0) {
            final String url = endpoint + "?tag=" + urlTag +
                    "&timestamp=" + timestamp +
                    "&num=" + num +
                    "&signature=" + signature;
            final String messages = TextUtils.join("\n", container);
            NetworkUtils.add(new ObterexStringRequest(url, messages,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogUtil.d(LOG_TAG, "BI events flushed, request: " + url);
                            if(ObterexBi.getInstance().isBiTestOpen && tag == EventTag.Custom){
                                JSONObject biTestJson = new JSONObject();
                                try {
                                    biTestJson.put("ts", SystemUtil.getTimeFromTs(System.currentTimeMillis()));
                                    JSONObject jsonObject = new JSONObject(messages);
                                    String eventName = jsonObject.getString("event");
                                    biTestJson.put("event_name",eventName);
                                    biTestJson.put("url",url);
                                    biTestJson.put("event_param",messages);
                                    Log.e("suiyi","BITestJson:" + biTestJson.toString());
                                    ObterexBi.getInstance().biTestArray.put(biTestJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    LogUtil.d(LOG_TAG, "BI events flushed, onErrorResponse: " + error.getMessage());
                    // container is not cleared after this request, so on failure its messages are
                    // put back with the same reverse-then-addFirst ordering as the batch path.
                    synchronized (container) {
                        Collections.reverse(container);
                        for (String m : container) {
                            if (!putBack(tag, m)) {
                                break;
                            }
                        }
                    }
                }
            }
            ));
        }
    }

    public static String getAppTag() {
        return appTag;
    }

    public static String getDataVersion() {
        return dataVersion;
    }

    /**
     * Any tag other than Core, including tags added later to EventTag, falls back to the Custom
     * deque.
     */
    private Deque<String> getDequeByTag(EventTag tag) {
        Deque<String> queue;
        switch (tag) {
            case Core:
                queue = kpiEventDeque;
                break;
            case Custom:
                queue = customEventDeque;
                break;
            default:
                queue = customEventDeque;
                break;
        }
        return queue;
    }
}
