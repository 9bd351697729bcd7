/*
 * Stand-in for Bugly crash reporting (com.tencent.bugly.crashreport.CrashReport): not the crash
 * reporting service. It keeps what the code hands it (each init with its app id, debug flag and
 * strategy, and the user id) for the caller to read, and prints one line per call.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class CrashReport {

    /** Every initCrashReport call so far, oldest first. */
    private static final List<Init> inits = new ArrayList<>();
    private static String userId;

    public static class UserStrategy {
        private final Context context;
        private String appPackageName;
        private String appVersion;
        private String appChannel;
        private boolean uploadProcess = true;

        public UserStrategy(Context context) {
            this.context = context;
        }

        public void setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setAppChannel(String appChannel) {
            this.appChannel = appChannel;
        }

        public void setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
        }

        public String getAppPackageName() {
            return appPackageName;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getAppChannel() {
            return appChannel;
        }

        public boolean isUploadProcess() {
            return uploadProcess;
        }

        @Override
        public String toString() {
            return "UserStrategy{package=" + appPackageName + ", version=" + appVersion
                    + ", channel=" + appChannel + ", uploadProcess=" + uploadProcess + "}";
        }
    }

    /** One initCrashReport call as it was made. */
    public static final class Init {
        public final Context context;
        public final String appId;
        public final boolean debug;
        public final UserStrategy strategy;

        Init(Context context, String appId, boolean debug, UserStrategy strategy) {
            this.context = context;
            this.appId = appId;
            this.debug = debug;
            this.strategy = strategy;
        }

        @Override
        public String toString() {
            return "Init{appId=" + appId + ", debug=" + debug + ", strategy=" + strategy + "}";
        }
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
        initCrashReport(context, appId, isDebug, null);
    }

    public static void initCrashReport(Context context, String appId, boolean isDebug, UserStrategy strategy) {
        // Each call is only recorded and printed here, while Bugly installs its crash handler and
        // starts reporting.
        Init init = new Init(context, appId, isDebug, strategy);
        synchronized (inits) {
            inits.add(init);
        }
        System.out.println("Bugly " + init);
    }

    public static void setUserId(String id) {
        // The id is only kept and printed here, while Bugly attaches it to the crash reports it
        // uploads.
        userId = id;
        System.out.println("Bugly setUserId " + id);
    }

    public static String getUserId() {
        return userId;
    }

    public static List<Init> getInits() {
        synchronized (inits) {
            return new ArrayList<>(inits);
        }
    }

    /** The version of this stand-in, not of a Bugly release. */
    public static String getBuglyVersion(Context context) {
        return "standin";
    }
}
