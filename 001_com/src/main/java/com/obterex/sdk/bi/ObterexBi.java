/*
 * Collects analytics events into one queue and ties them to the lifecycle and user callbacks of
 * the base module. initialize reads the server settings, picks the main or backup log URL, and
 * builds the queue; until it succeeds, trace calls that reach the queue are dropped. Session start
 * and end events come from onStart, onStop, onDestroy and onUserLogout, gated by a static session
 * flag and the session id. In offline mode, stored rows are first expired by age, then repackaged
 * in batches and re-sent on login or when the network returns, and the rows handled are deleted
 * afterwards. The advertising ID is fetched on a background thread and cached in local storage.
 */
package com.obterex.sdk.bi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.bi.events.BiBaseEvent;
import com.obterex.sdk.bi.events.BiCustomEvent;
import com.obterex.sdk.bi.events.BiKpiNewUserEvent;
import com.obterex.sdk.bi.events.BiKpiPaymentEvent;
import com.obterex.sdk.bi.events.BiKpiSessionEndEvent;
import com.obterex.sdk.bi.events.BiKpiSessionStartEvent;
import com.obterex.sdk.bi.events.BiPaymentFailCustomEvent;
import com.obterex.sdk.bi.events.EventTag;
import com.obterex.sdk.db.ObterexDBInstance;
import com.obterex.sdk.db.bean.BiBean;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.LogUtil;
import com.dravorio.sdk.utils.ReflectionUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObterexBi extends BaseModule {

    private static final String LOG_TAG = ObterexBi.class.getSimpleName();
    public static final String KEY_GOOGLE_PLAY_AD_ID = "OBTEREX_BI_GOOGLE_PLAY_AD_ID";
    private static final int OFFLINE_PACKAGE_COUNT = 20;
    /**
     * Created eagerly, so every caller of getInstance shares the queue, flags and cached ad ID
     * held by this one object.
     */
    private static final ObterexBi instance = new ObterexBi();
    private BiEventQueue eventQueue;
    /**
     * Static, so the flag is shared across the process; it changes only through
     * setIsSessionStarted.
     */
    private static boolean isSessionStarted = false;
    private String installSource;
    private String googlePlayAdId;
    private String valideEndPoint = "";
    public boolean isBiTestOpen = false;
    public JSONArray biTestArray = null;
    /**
     * Days to keep stored offline rows before they are removed. The default is 2, and
     * "offline_timeout" replaces it; a negative value is reset to 2 when a resend runs.
     */
    private int offlineTimeOut = 2;
    /**
     * Created lazily as a CopyOnWriteArrayList by whichever resend thread runs first, and then
     * shared by the login thread and the network thread.
     */
    private List<BiBean> beansToRemove = null;

    public static ObterexBi getInstance() {
        return instance;
    }

    public void setInstallSource(String installSource) {
        this.installSource = installSource;
    }

    /**
     * The four keys read with getString are required. A missing key throws inside the try and is
     * only logged, so moduleInitialized stays false and eventQueue stays null, and the caller gets
     * no exception.
     */
    @Override
    public void initialize(JSONObject config) throws Exception {
        try {
            String appTag = config.getString("bi_app_tag");
            String appKey = config.getString("bi_app_key");
            String dataVersion = config.getString("data_version");
            String[] serverUrl = {config.getString("log_server_url")};
            String serverUrlBackup = null;
            // Default of 1 when "cache_threshold" is absent; the value is passed straight to the
            // queue.
            int threshold = 1;
            if (config.has("offline_timeout")) {
                offlineTimeOut = config.getInt("offline_timeout");
            }
            if (config.has("log_server_url_backup")) {
                serverUrlBackup = config.getString("log_server_url_backup");
            }
            if (config.has("cache_threshold")) {
                threshold = config.getInt("cache_threshold");
            }
            initializeGooglePlayAdId();
            // The backup URL is considered only when a backup config endpoint is set. If
            // isUseBackup is true, the backup URL is used outright; otherwise the host of the main
            // URL is pinged, and the backup URL is used only when the ping fails. If
            // "log_server_url_backup" was absent, the backup URL here is null.
            if (!TextUtils.isEmpty(RuntimeConstantsUtils.getConfigEndpointBackup())){
                if (!RuntimeConstantsUtils.isUseBackup()){
                    // "scheme://host/..." splits into ["scheme:", "", "host", ...]
                    String[] hostParts = serverUrl[0].split("/");
                    if (hostParts.length > 2){
                        boolean isReachable = SystemUtil.ping(hostParts[2]);
                        if (!isReachable){
                            serverUrl[0] = serverUrlBackup;
                        }
                    }
                }else {
                    serverUrl[0] = serverUrlBackup;
                }
            }
            // The queue is built before moduleInitialized is set, so traceEvent(String,
            // JSONObject) cannot pass its check while eventQueue is still null.
            eventQueue = new BiEventQueue(appTag, appKey, dataVersion, serverUrl[0], threshold);
            moduleConfig = config;
            moduleInitialized = true;
            // biTestArray exists only when that package is installed. onStop checks both before
            // sending the broadcast.
            isBiTestOpen = SystemUtil.isAppInstall("com.wellaza.bitestswitch");
            if (isBiTestOpen){
                biTestArray = new JSONArray();
            }
            LogUtil.d(LOG_TAG,"isBiTestOpen:"+isBiTestOpen);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(LOG_TAG, "BI Module initialize failed");
        }
    }

    /**
     * Does nothing before initialize has built the queue.
     */
    public void flush() {
        if (eventQueue != null) {
            eventQueue.forceFlush();
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return false;
    }

    public String getInstallSource() {
        return installSource;
    }

    /**
     * The event is silently dropped while eventQueue is null.
     */
    public void traceEvent(BiBaseEvent event) {
        if (eventQueue != null) {
            eventQueue.add(event);
        }
    }

    /**
     * Raw events are always tagged Custom and counted as one event.
     */
    public void traceRawEvent(JSONObject jsonObject) {
        if (eventQueue != null) {
            eventQueue.add(EventTag.Custom, jsonObject.toString(),1);
        }
    }
    /**
     * Joins the batch into one newline-separated string and passes the batch size as the event
     * count. For example, three JSON strings become one package holding two newlines, with a count
     * of 3.
     */
    private void traceOffLineEvent(EventTag eventTag, List<String> eventJsonList) {
        if (eventQueue != null) {
            String packageString = TextUtils.join("\n",eventJsonList);
            LogUtil.d("suiyi","packageString:"+packageString);
            eventQueue.add(eventTag, packageString,eventJsonList.size());
        }
    }

    /**
     * Before initialization, sandbox builds show a toast on the UI thread and other builds only
     * log; in both cases nothing is traced. The three KPI types ignore properties. "payment" is
     * tagged Core, and any other name, such as "level_up", is tagged Custom.
     */
    public void traceEvent(String eventType, JSONObject properties) {
        if (!moduleInitialized) {
            if (RuntimeConstantsUtils.getEnvironment().equals("sandbox")) {
                ContextUtils.getCurrentActivity().runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ContextUtils.getCurrentActivity(),
                                        "[Obterex error] bi module has not initialed",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                LogUtil.d(LOG_TAG, "[Obterex error] bi module has not initialed");
            }
            return;
        }
        switch (eventType) {
            case "session_start":
                new BiKpiSessionStartEvent().trace();
                break;
            case "session_end":
                new BiKpiSessionEndEvent().trace();
                break;
            case "new_user":
                new BiKpiNewUserEvent().trace();
                break;
            case "payment":
                new BiCustomEvent(eventType, EventTag.Core, properties).trace();
                break;
            default:
                new BiCustomEvent(eventType, EventTag.Custom, properties).trace();
                break;
        }
    }

    public static void setIsSessionStarted(boolean isSessionStarted) {
        LogUtil.d(LOG_TAG, "setIsSessionStarted:" + isSessionStarted);
        ObterexBi.isSessionStarted = isSessionStarted;
    }

    public static boolean isIsSessionStarted() {
        LogUtil.d(LOG_TAG, "isIsSessionStarted:" + ObterexBi.isSessionStarted);
        return isSessionStarted;
    }

    /**
     * The userId argument is not used; the event builds its own data.
     */
    @Override
    public void onNewUser(String userId) {
        new BiKpiNewUserEvent().trace();
    }

    @Override
    public void onUserInfoUpdate(Map<String, String> userInfo) {
    }

    /**
     * Acts only in offline mode. The work runs on a new thread: expire old rows, then, only if the
     * network is up, resend Core rows before Custom rows, and finally delete every row that was
     * handled.
     */
    @Override
    public void onUserLogin(String userId) {
        if (ContextUtils.isOffLineMode()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Zero is kept as it is, which gives a timeout of 0 ms.
                    if (offlineTimeOut < 0){
                        offlineTimeOut = 2;
                    }
                    // Converts days to milliseconds in long arithmetic. The default of 2 days gives
                    // 2 * 86,400,000 = 172,800,000. Stored rows older than this are removed before
                    // the resend.
                    long timeoutMillis = offlineTimeOut * 24L * 60 * 60 * 1000;
                    boolean isCleared = ObterexDBInstance.getInstance().removeTimeOutBeans(timeoutMillis);
                    LogUtil.d(LOG_TAG, isCleared ? "offlineTimeout clear success" : "offlineTimeout not clear date or clear fail ");
                    // Expiry above runs even without a network; only the resend waits for one.
                    if (SystemUtil.isNetWorkAvailable) {
                        if (beansToRemove == null)
                            beansToRemove = new CopyOnWriteArrayList<BiBean>();
                        try {
                            //核心事件处理服务器
                            List<BiBean> biBeans = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                            checkAndTraceOffLine(biBeans, EventTag.Core);
                            biBeans.clear();
                            biBeans = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                            checkAndTraceOffLine(biBeans, EventTag.Custom);
                        } finally {
                            if (beansToRemove != null && beansToRemove.size() > 0) {
                                ObterexDBInstance.getInstance().deleteBiBeanByAllObject(beansToRemove);
                            }
                        }

                    }
                }
            }).start();
        }
    }

    /**
     * Packages stored rows of one tag and sends them through the queue. Every row handled is added
     * to beansToRemove, and the caller's finally block deletes those rows. A JSONException stops the
     * rest of the list, but rows added before it are still deleted.
     */
    private void checkAndTraceOffLine(List<BiBean> biBeans, EventTag eventTag) {
        try {
            if (biBeans != null && biBeans.size() > 0) {
                List<String> eventJsonList = new ArrayList<String>();
                int count = OFFLINE_PACKAGE_COUNT;
                for (BiBean biBean : biBeans) {
                    // Each row stores its event as a JSON string. A row that does not parse throws
                    // a JSONException, which ends the loop through the javadoc's catch.
                    JSONObject eventJson = new JSONObject(biBean.getBiJson());
                    String fpid = biBean.getFpid();
                    // Rows that already have an fpid are sent exactly as they were stored.
                    if (!TextUtils.isEmpty(fpid)) {
                        eventJsonList.add(eventJson.toString());
                        //要删除数据的数据库
                        beansToRemove.add(biBean);
                    } else {
                        // Rows without an fpid are filled in from the stored "created_ts" record.
                        // Its "created_ts" value goes into both fpid_create_ts and install_ts, and
                        // its "fpid" becomes user_id. If that record is empty, the row is sent
                        // unchanged; if the row has no "properties" object, a JSONException is
                        // thrown.
                        String userIdJson = LocalStorageUtils.retrieve("created_ts", "");
                        if (!TextUtils.isEmpty(userIdJson)) {
                            JSONObject json = new JSONObject(userIdJson);
                            String userIdCreateTs = json.getString("created_ts");
                            JSONObject eventProperties = eventJson.getJSONObject("properties");
                            LogUtil.d(LOG_TAG, "userIdCreateTs:" + userIdCreateTs);
                            eventProperties.put("fpid_create_ts", userIdCreateTs);
                            eventProperties.put("install_ts", userIdCreateTs);
                            eventJson.put("user_id", json.getString("fpid"));
                            eventJson.put("properties", eventProperties);
                        }
                        eventJsonList.add(eventJson.toString());
                        //要删除数据的数据库
                        beansToRemove.add(biBean);
                    }

                    // The check comes before the decrement, so the first batch holds 21 rows and
                    // later batches hold 20. For example, 50 rows go out as 21, then 20, then the
                    // 9 left over after the loop.
                    if (count <= 0) {
                        count = OFFLINE_PACKAGE_COUNT;
                        //发送核心
                        if (!SystemUtil.isNetWorkAvailable) {
                            // Clearing beansToRemove keeps every row queued so far in the database,
                            // including rows from an earlier tag in the same run that were already
                            // packaged.
                            beansToRemove.clear();
                            return;
                        } else {
                            // The list is joined inside traceOffLineEvent before it is cleared
                            // here, so the package sent is not affected.
                            traceOffLineEvent(eventTag, eventJsonList);
                            eventJsonList.clear();
                        }
                    }
                    count--;
                }
                //发送核心
                if (eventJsonList.size() > 0) {
                    traceOffLineEvent(eventTag, eventJsonList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Resetting the flag stops a later onStop from sending a second session end for the same
     * session.
     */
    @Override
    public void onUserLogout() {
        if (isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            ObterexBi.setIsSessionStarted(false);
        }
    }

    /**
     * A null extra means the payment succeeded, and a non-null extra means it failed. On success,
     * productId fills both the product and IAP product type fields, and the orderId argument and
     * purchaseData's optional "orderId" are sent as separate fields.
     */
    @Override
    public void onPayment(String productId, String orderId, String throughCargo,
                          JSONObject purchaseData, JSONObject extra) {
        if (extra == null) {
            try {
                // These five keys are required. If any is missing, the payment event is not traced
                // at all, and only a log line remains.
                String realAmount = purchaseData.getString("real_amount");
                String realCurrency = purchaseData.getString("real_currency");
                String virtualCurrency = purchaseData.getString("virtual_currency");
                String paymentType = purchaseData.getString("payment_type");
                String iapProductType = productId;
                String paymentOrderId = "";
                if (purchaseData.has("orderId")) {
                    paymentOrderId = purchaseData.getString("orderId");
                }
                String type = purchaseData.getString("type");
                new BiKpiPaymentEvent(realAmount, realCurrency, productId,
                        paymentType, iapProductType, orderId, type,
                        virtualCurrency, "", "", paymentOrderId).trace();
            } catch (JSONException e) {
                LogUtil.d(LOG_TAG, "Failed to trace payment event");
                e.printStackTrace();
            }
        } else {
            String type = null;
            String errorOriginal = null;
            if (extra != null) {
                try {
                    // If "type" is missing, errorOriginal is never read and stays null; the
                    // failure event is still traced, with null fields.
                    type = extra.getString("type");
                    errorOriginal = extra.getString("error_original");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            new BiPaymentFailCustomEvent("", "", productId, "",
                    "", orderId, type, "", "", "", errorOriginal).trace();
        }
    }

    /**
     * The session flag is only read here. Start is traced again on every onStart while the flag
     * stays set and a session id exists.
     */
    @Override
    public void onStart() {
        Log.d(LOG_TAG, "Obterex Bi onStart");
        if (ContextUtils.getSessionId() != null && isIsSessionStarted()) {
            new BiKpiSessionStartEvent().trace();
        }
    }

    /**
     * Pairs with onPause: the queue is restored on resume from what was saved on pause.
     */
    @Override
    public void onResume() {
        if (eventQueue != null) {
            eventQueue.restoreAll();
        }
    }

    @Override
    public void onPause() {
        if (eventQueue != null) {
            eventQueue.saveAll();
        }
    }

    /**
     * The test broadcast needs the test package to be installed and at least one entry in
     * biTestArray.
     */
    @Override
    public void onStop() {
        Log.d(LOG_TAG, "Obterex Bi onStop");
        if (isBiTestOpen && biTestArray != null && biTestArray.length() > 0) {
            Context context = ContextUtils.getCurrentActivity();
            Log.d(LOG_TAG, "send bi test broadcast");
            final Intent intent = new Intent("com.wellaza.bitestswitch");
            intent.addCategory("bitestswitch");
            intent.putExtra("bi_test_file_path", biTestArray.toString());
            intent.putExtra("game_id", ContextUtils.getGameId());
            try {
                intent.putExtra("type", 0);
                // "type" is put before the lookup, so when the label lookup fails the broadcast is
                // still sent, only without "game_name".
                intent.putExtra("game_name", context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0)));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            ContextUtils.getCurrentActivity().sendBroadcast(intent);
            LogUtil.d("BiTestPrint", biTestArray.toString());
        }
        // The flag is not reset here, so the next onStart traces a new session start. The flush
        // sends the end event without waiting for the cache threshold.
        if (ContextUtils.getSessionId() != null && isIsSessionStarted()) {
            new BiKpiSessionEndEvent().trace();
            flush();
        }
    }


    /**
     * Unlike onStop, this needs only a session id and not the session flag, and it does not flush
     * the queue.
     */
    @Override
    public void onDestroy() {
        if (ContextUtils.getSessionId() != null) {
            new BiKpiSessionEndEvent().trace();
        }
    }

    /**
     * AdvertisingIdClient.getAdvertisingIdInfo(Context) and getId are called by reflection on a
     * new thread. Any exception is caught and logged, leaving googlePlayAdId null.
     */
    private void initializeGooglePlayAdId() {
        LogUtil.d(LOG_TAG, "ObterexBi initializeGooglePlayAdId");
        if (googlePlayAdId == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Object objAdInfo = ReflectionUtils.invokeStaticMethod(
                                "com.google.android.gms.ads.identifier.AdvertisingIdClient",
                                "getAdvertisingIdInfo",
                                new Class[] {Context.class},
                                ContextUtils.getCurrentActivity());
                        // The field is written from the background thread; a non-null ID is also
                        // saved so later runs can read it.
                        googlePlayAdId = (String)ReflectionUtils.invokeInstanceMethod(
                                objAdInfo, "getId", null);
                        if (googlePlayAdId != null) {
                            LocalStorageUtils.save(KEY_GOOGLE_PLAY_AD_ID, googlePlayAdId);
                        }
                        LogUtil.d(LOG_TAG, "Google Play advertising ID: " + googlePlayAdId);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogUtil.d(LOG_TAG, "Failed to retrieve Google Play advertising ID");
                    }
                }
            }).start();
        }
    }

    /**
     * When no ID is cached yet, this starts a fetch and does not wait for it. It then falls back
     * to the value saved in local storage, which may come from an earlier run, or null.
     */
    public String getGooglePlayAdId() {
        LogUtil.d(LOG_TAG, "ObterexBi getGooglePlayAdId");
        if (googlePlayAdId == null) {
            initializeGooglePlayAdId();
        }
        String result;
        if (googlePlayAdId != null) {
            result = googlePlayAdId;
        } else {
            result = LocalStorageUtils.retrieve(KEY_GOOGLE_PLAY_AD_ID, null);
            LogUtil.d(LOG_TAG, "get google play ad id from local = " + result);
        }
        return result;
    }

    /**
     * The enabled argument is only passed to super. The resend depends on offline mode,
     * SystemUtil.isNetWorkAvailable and a non-empty "created_ts" record, all checked before the
     * thread starts.
     */
    @Override
    public void netWorkConnection(boolean enabled) {
        super.netWorkConnection(enabled);
        String userIdJson = LocalStorageUtils.retrieve("created_ts", "");
        if (ContextUtils.isOffLineMode() && SystemUtil.isNetWorkAvailable && !TextUtils.isEmpty(userIdJson)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (offlineTimeOut < 0){
                        offlineTimeOut = 2;
                    }
                    // Same day-to-millisecond conversion as in onUserLogin. Unlike there, the
                    // network is not checked again inside the thread.
                    long timeoutMillis = offlineTimeOut * 24L * 60 * 60 * 1000;
                    boolean isCleared = ObterexDBInstance.getInstance().removeTimeOutBeans(timeoutMillis);
                    LogUtil.d(LOG_TAG, isCleared ? "offlineTimeout clear success" : "offlineTimeout not clear date or clear fail ");
                    if (beansToRemove == null)
                        beansToRemove = new CopyOnWriteArrayList<BiBean>();
                    try {
                        //核心事件处理服务器
                        List<BiBean> biBeans = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Core);
                        checkAndTraceOffLine(biBeans, EventTag.Core);
                        biBeans.clear();
                        biBeans = ObterexDBInstance.getInstance().getAllBiBeansByTag(EventTag.Custom);
                        checkAndTraceOffLine(biBeans, EventTag.Custom);
                    } finally {
                        if (beansToRemove != null && beansToRemove.size() > 0) {
                            ObterexDBInstance.getInstance().deleteBiBeanByAllObject(beansToRemove);
                        }
                    }
                }
            }).start();
        }
    }
}
