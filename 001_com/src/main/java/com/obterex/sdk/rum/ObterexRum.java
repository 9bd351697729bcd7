/*
 * Collects real-user-monitoring events and hands them to a RumEventQueue. initialize is
 * synchronized and guarded so it runs once. It reads the queue settings and sampling config, picks
 * the upload endpoint, creates the queue and then replays saved crash files on a background
 * thread. The trace helpers build RumTraceNormalEvent objects with property maps, and traceEvent
 * decides which of them enter the queue. Lifecycle callbacks save the queue on pause, restore it
 * on resume and flush it on stop. The queue is null until initialization succeeds, and those
 * callbacks skip their work until then.
 */
package com.obterex.sdk.rum;

import android.text.TextUtils;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.rum.events.RumBaseEvent;
import com.obterex.sdk.rum.events.RumTraceNormalEvent;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ObterexRum extends BaseModule {

    private static final String LOG_TAG = ObterexRum.class.getSimpleName();
    /**
     * Eagerly created singleton shared by all callers.
     */
    private static final ObterexRum instance = new ObterexRum();
    private RumEventQueue eventQueue;

    public static ObterexRum getInstance() {
        return ObterexRum.instance;
    }

    @Override
    public synchronized void initialize(JSONObject config) throws Exception {
        if(!isModuleInitialized()) {
            try {
                String appId = config.getString("rum_app_id");
                String appTag = config.getString("rum_app_tag");
                String appKey = config.getString("rum_app_key");
                String rumVersion = config.getString("rum_version");
                String endpoint = config.getString("log_server_url");
                String endpointBackup = null;
                if (config.has("log_server_url_backup")){
                    endpointBackup = config.getString("log_server_url_backup");
                }
                // The threshold defaults to 1, so without cache_threshold each queued event is
                // sent at once.
                int threshold = 1;
                if (config.has("cache_threshold")) {
                    threshold = config.getInt("cache_threshold");
                }
                JSONObject samplingConfig = config.optJSONObject("sampling");
                // optJSONObject yields null when sampling is absent, and the sampler receives that
                // null.
                RumSampler.getInstance().initialize(samplingConfig);

                NetworkChangeReceiver.initialize(ContextUtils.getCurrentActivity());

                if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())) {
                    if (!RuntimeConstantsUtils.isUseBackup()) {
                        String[] host = endpoint.split("/");
                        if (host.length > 2) {
                            boolean isReachable = SystemUtil.ping(host[2]);
                            if (!isReachable) {
                                endpoint = endpointBackup;
                            }
                        }
                    } else {
                        endpoint = endpointBackup;
                    }
                }
                // The queue stores these settings in static fields, which getAppId and
                // getRumVersion read back.
                eventQueue = new RumEventQueue(appId, appTag, appKey, rumVersion, endpoint, threshold);
                moduleConfig = config;
                moduleInitialized = true;

                // Crash files are read off the calling thread; each file's top-level JSON keys
                // become the properties of one crash event.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        List<String> crashList = SystemUtil.getCrashFileList(ContextUtils.getCurrentActivity());
                        if (crashList != null && !crashList.isEmpty()) {
                            for (String fileName : crashList) {
                                try {
                                    String content = SystemUtil.getFileContent(fileName);
                                    if (!TextUtils.isEmpty(content)) {
                                        HashMap<String, Object> properties = new HashMap<>();
                                        // A file whose content is not valid JSON is skipped by the
                                        // outer catch, and the loop moves on to the next file.
                                        JSONObject crashJson = new JSONObject(content);
                                        Iterator<String> keys = crashJson.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            try {
                                                properties.put(key, crashJson.get(key));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        new RumTraceNormalEvent(RumType.CRASH_EVENT, properties).trace();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "RUM module initialize failed");
            }
        }
    }

    public void flush() {
        // Precondition: initialize has succeeded, since eventQueue is used here without a null
        // check.
        eventQueue.forceFlush();
    }

    public void traceEvent(RumBaseEvent event) {
        // && binds tighter than ||, so this reads as (queue exists and sampler accepts) or (event
        // is a crash event). Crash events therefore bypass sampling.
        if (eventQueue != null && RumSampler.getInstance().isEventShouldBeSent(event) || !TextUtils.isEmpty(event.eventName) && event.eventName.equals(RumType.CRASH_EVENT)) {
            eventQueue.add(event);
        }
    }

    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency, int requestSize, int responseSize) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("service_name", serviceName);
        properties.put("http_url", httpUrl);
        properties.put("http_status", httpStatus);
        properties.put("http_latency", httpLatency);
        properties.put("request_size", requestSize);
        properties.put("response_size", responseSize);
        // Each record also carries the current network type reported by the change receiver.
        properties.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        new RumTraceNormalEvent(RumType.SERVICE_MONITORING_EVENT, properties).trace();
    }

    /**
     * Same properties as the shorter overload, plus target user, request id, game server id and
     * the request and receive timestamps.
     */
    public void traceServiceMonitoring(String serviceName, String httpUrl, String httpStatus, int httpLatency, int requestSize, int responseSize, String targetUserId, String requestId, String gameserverId, long requestTs, long receivedTs) {
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("service_name", serviceName);
        properties.put("http_url", httpUrl);
        properties.put("http_status", httpStatus);
        properties.put("http_latency", httpLatency);
        properties.put("request_size", requestSize);
        properties.put("response_size", responseSize);
        properties.put("current_state", NetworkChangeReceiver.getCurrentNetworkType());
        properties.put("target_user_id", targetUserId);
        properties.put("req_id", requestId);
        properties.put("gameserver_id", gameserverId);
        properties.put("request_ts", requestTs);
        properties.put("received_ts", receivedTs);
        new RumTraceNormalEvent(RumType.SERVICE_MONITORING_EVENT, properties).trace();
    }

    /**
     * Records a network transition as a source state and a current state in one event.
     */
    public void onNetworkChange(String sourceState, String currentState) {
        LogUtil.d(LOG_TAG, "Network changed: " + sourceState + "-->" + currentState);
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("source_state", sourceState);
        properties.put("current_state", currentState);
        new RumTraceNormalEvent(RumType.NETWORK_EVENT, properties).trace();
    }


    public void appForeGround() {
        new RumTraceNormalEvent(RumType.FOREGROUND_EVENT).trace();
    }

    public void appBackGround() {
        new RumTraceNormalEvent(RumType.BACKGROUND_EVENT).trace();
    }

    public void appCrashEvent(HashMap<String, Object> properties) {
        new RumTraceNormalEvent(RumType.CRASH_EVENT, properties).trace();
    }


    @Override
    public void onPause() {
        if (eventQueue != null) {
            // Traced before save is called; whatever is still in the queue is then written to
            // local storage and the queue is emptied.
            new RumTraceNormalEvent(RumType.BACKGROUND_EVENT).trace();
            eventQueue.save();
        }
    }

    @Override
    public void onResume() {
        if (eventQueue != null) {
            // Saved events are re-queued before the foreground event is traced; with a low
            // threshold, re-adding them can already trigger uploads.
            eventQueue.restore();
            new RumTraceNormalEvent(RumType.FOREGROUND_EVENT).trace();
        }
    }

    @Override
    public void onStop() {
        if (eventQueue != null) {
            // On stop, everything still queued is sent regardless of the threshold.
            flush();
        }
    }

    /**
     * Event names used as RumTraceNormalEvent types; CRASH_EVENT is also the name that traceEvent
     * lets past sampling.
     */
    public class RumType {
        public static final String SERVICE_MONITORING_EVENT = "service_monitorin";
        public static final String NETWORK_EVENT = "network_switch";
        public static final String CRASH_EVENT = "app_crash_event";
        public static final String FOREGROUND_EVENT = "app_foreground";
        public static final String BACKGROUND_EVENT = "app_background";
    }
}
