/*
 * Sets up and starts Bugly crash reporting. init fills a UserStrategy with the package name,
 * version name, channel and an upload-process flag derived from the current process name, then
 * starts CrashReport. reportUserId tags later reports with a user id.
 */
package com.wellaza.ddbugly;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class DDBugly {

    public static void init(Context context, String buglyAppId, String channelName, boolean isDebug) {

        CrashReport.UserStrategy userStrategy = new CrashReport.UserStrategy(context);
        userStrategy.setAppPackageName(context.getPackageName());
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            userStrategy.setAppVersion(packageInfo.versionName);
            userStrategy.setAppChannel(channelName);

            // Only the main process (or an unknown one) uploads reports
            String processName = getProcessName(Process.myPid());
            boolean uploadProcess = processName == null || processName.equals(context.getPackageName());
            userStrategy.setUploadProcess(uploadProcess);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        CrashReport.initCrashReport(context, buglyAppId, isDebug, userStrategy);

        Log.e("DDBugly", "bugly init success");
    }

    /**
     * Forwards the id unchanged to CrashReport.setUserId.
     */
    public static void reportUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    /**
     * Reads /proc/<pid>/cmdline, whose arguments are NUL-separated; String.trim strips characters
     * up to U+0020, which removes the trailing NULs. Returns null for an empty file or any error
     * while reading.
     */
    private static String getProcessName(int pid)  {
        String processName = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/"
                    + pid + "/cmdline"));
            processName = reader.readLine();
            if(!TextUtils.isEmpty(processName)){
                processName = processName.trim();
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
        finally {
            if(reader != null){
                try{
                    reader.close();
                }catch (IOException closeException){
                    closeException.printStackTrace();
                }
            }
        }
        return processName;
    }
}
