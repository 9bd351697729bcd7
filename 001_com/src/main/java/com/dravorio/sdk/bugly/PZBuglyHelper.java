/*
 * Starts Bugly crash reporting from a lazily created singleton: onCreate initializes the reporter
 * with the channel's Bugly app id and then logs the Bugly SDK version.
 */
package com.dravorio.sdk.bugly;

import android.content.Context;

import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.tencent.bugly.crashreport.CrashReport;

public class PZBuglyHelper {
    private static PZBuglyHelper _instance = null;
    private PZBuglyHelper() {}

    public static PZBuglyHelper getInstance(){
        if (_instance == null) {
            synchronized (PZBuglyHelper.class){
                if (_instance == null) {
                    _instance = new PZBuglyHelper();
                }
            }
        }
        return _instance;
    }


    public void onCreate(Context context){
        // Uses the application context and passes false as the debug flag.
        CrashReport.initCrashReport(context.getApplicationContext(), PZChannelConfig.getInstance().getAppId_BLY(),false);
        Logger.d(CrashReport.getBuglyVersion(context));
    }

}
