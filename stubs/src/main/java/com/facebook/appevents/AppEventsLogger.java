/*
 * Stand-in for Facebook's app events logger (com.facebook.appevents.AppEventsLogger): the events and
 * purchases the app logs are kept in the Facebook stand-in's graph (StandinGraph.events/purchases).
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import com.facebook.StandinGraph;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        // The context is ignored here, while the real SDK builds the logger from it.
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        StandinGraph.logEvent(eventName, null);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StandinGraph.logEvent(eventName, parameters);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        StandinGraph.logPurchase(purchaseAmount, currency, null);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        StandinGraph.logPurchase(purchaseAmount, currency, parameters);
    }
}
