/*
 * Wraps the Adjust attribution SDK as a lazily created singleton. onAppCreate starts Adjust with
 * the app token from PZChannelConfig in sandbox or production mode, and registers activity
 * callbacks that forward resume and pause. traceEvent sends events tagged with the offline user's
 * ids. setEnvironment must run before onAppCreate, because the environment is fixed when Adjust is
 * configured.
 */
package com.dravorio.sdk.adjust;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.dravorio.sdk.PZPlatform;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.utils.PZChannelConfig;

import java.util.Map;

public class PZAdjustHelper {
    private static PZAdjustHelper _instance;
    /**
     * Read only by onAppCreate; false selects the production environment.
     */
    private boolean isSandbox = false;

    private PZAdjustHelper() {

    }

    /**
     * Creates the instance on first call; the second null check inside the class lock keeps two
     * racing threads from each building one.
     */
    public static PZAdjustHelper getInstance() {
        if (_instance == null) {
            synchronized (PZAdjustHelper.class) {
                if (_instance == null) {
                    _instance = new PZAdjustHelper();
                }
            }
        }
        return _instance;
    }


    public void setEnvironment(boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    public boolean isSandbox() {
        return isSandbox;
    }


    public void onAppCreate(Application application) {
        AdjustConfig config;
        if (PZAdjustHelper.getInstance().isSandbox()) {
            config = new AdjustConfig(application, PZChannelConfig.getInstance().getAppToken_ADJ(), AdjustConfig.ENVIRONMENT_SANDBOX);
        } else {
            config = new AdjustConfig(application, PZChannelConfig.getInstance().getAppToken_ADJ(), AdjustConfig.ENVIRONMENT_PRODUCTION);
        }
        Adjust.onCreate(config);
        // Adjust hears about resume and pause only through these callbacks, and they fire only for
        // lifecycle events after this registration.
        application.registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
    }


    public void traceEvent(String eventToken) {
        traceEvent(eventToken, null, null);
    }

    public void traceEvent(String eventToken, Map<String, String> parameters, PZOrder order) {
        AdjustEvent event = new AdjustEvent(eventToken);
        // Every event carries the offline user's id and client id as callback parameters, added
        // before any caller-supplied parameters.
        event.addCallbackParameter("fpid", PZPlatform.getInstance().getOfflineUser().getUserId());
        event.addCallbackParameter("client_uuid", PZPlatform.getInstance().getOfflineUser().getClientId());
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                event.addCallbackParameter(key, parameters.get(key));
            }
        }
        // With an order, the event records the order id and the amount in its currency as revenue;
        // Analyze.tracePayment is the caller that passes one.
        if (order != null) {
            event.setOrderId(order.getOrderId());
            event.setRevenue(order.getAmount(), order.getCurrency());
        }
        Adjust.trackEvent(event);
    }

    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) {
            // Resume and pause are forwarded for every activity; the other lifecycle hooks here do
            // nothing.
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

        @Override
        public void onActivityDestroyed(Activity activity) { }
    }
}
