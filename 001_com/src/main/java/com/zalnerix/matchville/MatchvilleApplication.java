package com.zalnerix.matchville;

import android.app.Application;

import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZChannelConfig;

/**
 * The game's application class, named in the manifest: starts what the SDKs expect at app start.
 */
public class MatchvilleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PZChannelConfig.getInstance().init(this);
        Logger.init(this);
    }
}
