/*
 * Checks and requests Android runtime permissions for the host app. requestPermission always asks
 * about READ_PHONE_STATE plus any extra names. It uses findRequestPermission to keep only those
 * declared in the manifest but not yet granted, then calls Activity.requestPermissions by
 * reflection with REQUEST_CODE. A static counter caps how many requests are sent in one process,
 * and checkPermission supplies the granted test for each permission.
 */
package com.obterex.sdk.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PermissionUtil {
    private static String TAG = PermissionUtil.class.getSimpleName();
    /**
     * requestCount drops by one for each request sent, so at most three prompts go out per
     * process. Later calls still work out the missing list but send nothing.
     */
    private static int REQUEST_PERMISSION_COUNT = 3;
    private static int requestCount = REQUEST_PERMISSION_COUNT;
    /**
     * Passed to requestPermissions, so the host can match the result callback against it.
     */
    public static int REQUEST_CODE = 1024;

    public static boolean checkPermission(Activity activity, String permission) {
        // A null activity yields false, the same as a denied permission.
        boolean result = false;
        if (activity == null) {
            LogUtil.d(TAG, "checkpermission error : activity is null");
        } else {
            int res = activity.checkPermission(
                    permission, android.os.Process.myPid(),
                    android.os.Process.myUid());
            if (res == PackageManager.PERMISSION_GRANTED) {
                result = true;
            }
        }
        return result;
    }

    public static void requestPermission(Context context, List<String> extraPermission) {
        if (context == null) {
            LogUtil.d(TAG, "[requestPermission] context was null");
            return;
        }
        if (!(context instanceof Activity)) {
            LogUtil.d(TAG, "[requestPermission] context must instanceof Activity");
            return;
        }
        LogUtil.d(TAG, "[requestPermission]");
        // 6.0以上权限申请
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.M) {
            LogUtil.d(TAG, "Build.VERSION.SDK_INT < 23 && context.getApplicationInfo().targetSdkVersion < 23[requestPermission]");
            return;
        }

        try {
            List<String> permissionsToRequest = new ArrayList<String>();
            permissionsToRequest.add("android.permission.READ_PHONE_STATE");
            if (null != extraPermission && extraPermission.size() > 0) {
                permissionsToRequest.addAll(extraPermission);
            }
            // An undeclared permission makes findRequestPermission throw. The catch below turns
            // that into a log line, and no request is sent.
            List<String> missingPermissions = findRequestPermission(context, permissionsToRequest);
            if (missingPermissions == null || missingPermissions.isEmpty()) {
                return;
            }
            LogUtil.d(TAG, "lackPermissions:" + missingPermissions);
            if (requestCount > 0) {
                --requestCount;
                Class.forName("android.app.Activity").getDeclaredMethod("requestPermissions", String[].class, int.class).invoke(context, missingPermissions.toArray(new String[missingPermissions.size()]), REQUEST_CODE);
            }
        } catch (Exception e) {
            Log.e(TAG, "#unexcepted - requestPermission e:" + e.getMessage());
        }
    }
    public static List<String> findRequestPermission(Context context,List<String> requestList) {
        List<String> returnList = new ArrayList<>();
        List<String> declaredPermissions = new ArrayList<>();
        // Finds this app's own PackageInfo by scanning every installed package for a matching
        // name. If none matches, an empty list comes back.
        List<PackageInfo> installedPackages = context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        PackageInfo info = null;
        for (PackageInfo packageInfo : installedPackages) {
            if(packageInfo.packageName.equals(context.getApplicationInfo().packageName)) {
                info = packageInfo;
                break;
            }
        }
        if (null != info) {
            String[] requestedPermissions = info.requestedPermissions;
            Log.e(TAG,info.packageName);
            // If the manifest declares no permissions at all, an empty list is returned without
            // checking requestList, so nothing is reported missing.
            if (requestedPermissions == null || requestedPermissions.length <= 0) {
                return returnList;
            } else {
                Collections.addAll(declaredPermissions, requestedPermissions);
                for (String permission : requestList) {
                    Log.e(TAG,"permission:" + permission);
                    if (declaredPermissions.contains(permission)) {
                        // The cast needs context to be an Activity; requestPermission checks this
                        // before calling here.
                        if (!checkPermission((Activity) context, permission)) {
                            returnList.add(permission);
                        }
                    } else {
                        throw new RuntimeException(permission + " permission not register in AndroidManifest");
                    }
                }
            }
        } else {
            Log.e(TAG,"packageinfo ==null");
        }
        return returnList;
    }
}
