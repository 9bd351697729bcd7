/*
 * Records an uncaught throwable as a JSON crash report and then ends the process. The constructor
 * keeps the previous default handler and installs this one. init later stores the context softly
 * and installs the handler again. On a crash, uncaughtException renders the stack traces,
 * getBaseInfo adds app, device and network fields from that context, and saveCrashInfoToFile
 * writes the JSON to a log file before the process is killed.
 */
package com.obterex.sdk.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.DeviceUtils;
import com.obterex.sdk.utils.SystemUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.ref.SoftReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashCollectionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Start of each crash file name; the full name is this prefix, the write time in milliseconds
     * and ".log".
     */
    public static String CRASH_PREFIX = "crash_reoprt_";
    private static String TAG = CrashCollectionHandler.class.getSimpleName();

    Thread.UncaughtExceptionHandler originalHandler;
    /**
     * A soft reference so the handler does not keep the context alive; once the garbage collector
     * clears it, getBaseInfo has no context.
     */
    private SoftReference<Context> mSoftContext;

    // 单例模式
    static class SingletonHolder {
        /**
         * The holder class loads on the first getInstance call, so the constructor, and with it
         * the handler installation, runs then.
         */
        private static CrashCollectionHandler INSTANCE = new CrashCollectionHandler();
    }

    private CrashCollectionHandler() {
        originalHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CrashCollectionHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Drops any earlier reference before wrapping the new context. It installs this handler again
     * so it is the default even if other code replaced it after construction.
     */
    public void init(Context context) {
        if (mSoftContext != null) {
            mSoftContext.clear();
            mSoftContext = null;
        }
        mSoftContext = new SoftReference<Context>(context);

        Thread.setDefaultUncaughtExceptionHandler(this);

    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A null throwable does nothing: no report is written and the process keeps running.
        if (null != ex) {
            // Read before the trace is rendered; the file name reads the clock again, so crash_ts
            // and the name's number can differ slightly.
            long crashTime = System.currentTimeMillis();
            ex.printStackTrace();
            StringBuffer sb = new StringBuffer();
            JSONObject crashData = new JSONObject();
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            ex.printStackTrace(printWriter);
            Throwable cause = ex.getCause();
            // Prints each cause in the chain into the same writer, so two nested causes add two
            // more traces after the first.
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            String stacktrace = result.toString();
            sb.append(stacktrace);
            // If a put throws JSONException, the rest of this block, including the file write, is
            // skipped silently.
            try {
                crashData.put("stack_info", sb.toString());
                getBaseInfo(crashData);
                crashData.put("crash_ts", crashTime);
                //put crash info to file
                saveCrashInfoToFile(crashData.toString());
            } catch (JSONException e) {
            } finally {
                // Runs whether or not the report was saved, so the process always ends once a
                // non-null throwable arrives.
                ex.printStackTrace();
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }

        }
    }

    /**
     * If init() has not run yet or the soft reference was cleared, context is null and the try
     * block stops before adding any field. Any exception stops adding fields silently, and fields
     * already put are kept.
     */
    private void getBaseInfo(JSONObject baseInfoJson) {
        if (baseInfoJson != null) {
            Context context = mSoftContext == null ? null : mSoftContext.get();
            String sdkInfo = ObterexSdk.getVersionInfo(context);
            PackageInfo pi = null;
            try {
                pi = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (pi != null) {
                    baseInfoJson.put("app_version_name", pi.versionName);
                    baseInfoJson.put("app_version_code", pi.versionCode);
                }
                // org.json leaves out a key whose value is null, so sdk_Info here and total_memory
                // below are absent when their sources return null.
                baseInfoJson.put("sdk_Info", sdkInfo != null ? sdkInfo : null);
                baseInfoJson.put("android_id", DeviceUtils.getAndroidId(context));
                baseInfoJson.put("is_root", SystemUtil.isRoot());
                float cpuRate = DeviceUtils.getProcessCpuRate();
                // A rate of exactly 0 is taken as unknown and the key is left out.
                if (cpuRate != 0) {
                    baseInfoJson.put("cpu_rate", cpuRate);
                }
                String availableMemorySize = DeviceUtils.getSystemAvailableMemorySize();
                if (availableMemorySize != null) {
                    baseInfoJson.put("available_memory", availableMemorySize);
                }
                String totalMem = DeviceUtils.getTotalMemory();
                baseInfoJson.put("total_memory", totalMem != null ? totalMem : null);
                baseInfoJson.put("app_run_status", ObterexSdk.isForeground());
                int type = SystemUtil.getNetworkState(mSoftContext.get());
                String netWorkConnType;
                // 1 gives "wifi" and 0 gives "none". 5, or any other value such as 3, gives
                // "mobile".
                switch (type) {
                    case 1:
                        netWorkConnType = "wifi";
                        break;
                    case 5:
                    default:
                        netWorkConnType = "mobile";
                        break;
                    case 0:
                        netWorkConnType = "none";
                        break;
                }
                baseInfoJson.put("net_connect_type", netWorkConnType);
                String macAddress = DeviceUtils.getMacAddress(mSoftContext.get());
                if (macAddress != null) {
                    baseInfoJson.put("mac_addr", macAddress);
                }

            } catch (Exception e) {
            }
        }
    }

    private void saveCrashInfoToFile(String crash) {
        try {
            String fileName = CRASH_PREFIX + System.currentTimeMillis() + ".log";
            // Writes only while external storage reports MEDIA_MOUNTED, though the folder is the
            // current activity's files directory plus "/crash/".
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = ContextUtils.getCurrentActivity().getFilesDir().getPath() + "/crash/";
                Log.e(TAG, "crash dircter:" + path);
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Any failure, such as no current activity or an I/O error, is caught below and
                // logged at debug level, and the crash path continues.
                FileOutputStream fos = new FileOutputStream(path + fileName);
                fos.write(crash.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        Log.e(TAG, "crash info save success");
    }
}
