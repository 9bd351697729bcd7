/*
 * Wraps android.util.Log so that verbose, debug, warning and error output is written only while
 * the static LOG flag is on, and prefixes each tag with a fixed label. setLOG decides that flag,
 * and an installed test-switch package forces it on. Separately, LogToFile builds a shared JSON
 * map of class and method pairs the first time each is seen. getLogMap exposes that map and
 * clearLogSet discards it.
 */
package com.obterex.sdk.utils;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUtil {

    /**
     * Starts off, so nothing is logged until setLOG turns it on.
     */
    private static boolean LOG = false;
    private static String LOG_TAG = "[sdkVendor]";
    /**
     * Step counter shared by all LogToFile calls. It starts at 1, and clearLogSet does not reset
     * it, so step numbers keep rising across clears.
     */
    private static AtomicInteger logCount = new AtomicInteger(1);
    /**
     * LogToFile creates this on first use and clearLogSet sets it back to null, so getLogMap can
     * return null.
     */
    private static volatile JSONObject logJson ;
    public static void v(String tag, String msg) {
        if (LOG)
            Log.v(getTag(tag), msg);
    }

    public static void d(String tag, String msg) {
        if (LOG)
            Log.d(getTag(tag), msg);
    }

    public static void w(String tag, String msg) {
        if (LOG)
            Log.w(getTag(tag), msg);
    }

    public static void e(String tag, String msg) {
        if (LOG)
            Log.e(getTag(tag), msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (LOG)
            Log.e(getTag(tag), msg, tr);
    }

    public static void WarningE(String msg) {
    }

    public static void WarningV() {
    }

    public static void WarningI() {
    }

    public static void WarningW() {
    }

    private static String getTag(String tag) {
        // For the tag "Net" this yields "[sdkVendor]-Net".
        return String.format(LOG_TAG + "-%s", tag);
    }

    public static void setLOG(boolean enabled) {
        // When the test-switch package is present, logging is forced on and the argument is
        // ignored; otherwise the argument decides.
        boolean testSwitchInstalled = SystemUtil.isAppInstall("com.wellaza.bitestswitch");
        if ( testSwitchInstalled){
            LOG = testSwitchInstalled;
        }else {
            LOG = enabled;
        }
    }

    /**
     * Records each className-methodName pair once until clearLogSet. A repeated pair returns
     * before printing, but it still takes a step number. For example, a new pair prints step 1, a
     * repeat silently takes step 2, and the next new pair prints step 3.
     */
    public static void LogToFile(String msg,String methodName,String className){
        if (SystemUtil.isAppInstall("com.wellaza.bitestswitch")){
            if ( logJson == null){
                logJson = new JSONObject();
            }
            int step = logCount.getAndIncrement();
            JSONObject params = new JSONObject();
            try {
                params.put("MethodName",methodName);
                params.put("class",className);
                if ( !TextUtils.isEmpty(msg) ){
                    params.put("params",msg);
                }
                String key = String.format("%s-%s",className,methodName);
                if ( logJson.has(key)){
                    return;
                }else{
                    logJson.put(key,params);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.e("apiTestPrint","step:" + step + "---类名：" + className + "---方法名：" + methodName + "---参数：" + (TextUtils.isEmpty(msg) ? "" : msg));
        }
    }

    public static void clearLogSet(){
        if ( logJson != null){
            logJson = null;
        }
    }

    public static JSONObject getLogMap(){
        return logJson;
    }
}
