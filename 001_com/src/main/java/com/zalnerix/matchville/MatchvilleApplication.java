/*
 * Extends DDBuglyApplication and, after its own onCreate has run, sets up the channel config, the
 * Logger and the Adjust and Bugly helpers in a fixed order, before any activity is created.
 */
package com.zalnerix.matchville;

import com.dravorio.sdk.adjust.PZAdjustHelper;
import com.dravorio.sdk.bugly.PZBuglyHelper;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.wellaza.ddbugly.DDBuglyApplication;

/**
 * The game's application class, named in the manifest: starts what the SDKs expect at app start.
 */
public class MatchvilleApplication extends DDBuglyApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        PZChannelConfig.getInstance().init(this);
        Logger.init(this);
        PZAdjustHelper.getInstance().onAppCreate(this);
        PZBuglyHelper.getInstance().onCreate(this);
    }
}
