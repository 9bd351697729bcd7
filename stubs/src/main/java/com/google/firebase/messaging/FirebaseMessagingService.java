/*
 * Stand-in for Firebase's FirebaseMessagingService (com.google.firebase.messaging): the app's
 * service that the push service hands messages and new tokens to. deliver() plays the push
 * service: it finds the app's service in the manifest (action com.google.firebase.MESSAGING_EVENT),
 * makes it and hands it the message, as a push arriving from a sender would.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A push message from {@code from} with {@code data} arriving at the app's messaging service. */
    public static void deliver(Context context, String from, JSONObject data) throws Exception {
        Map<String, String> map = new LinkedHashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, data.getString(key));
        }
        Context app = context.getApplicationContext();
        List<ResolveInfo> found = app.getPackageManager()
                .queryIntentServices(new Intent(ACTION).setPackage(app.getPackageName()), 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no service for " + ACTION + " in the manifest");
        }
        FirebaseMessagingService service = (FirebaseMessagingService) Class
                .forName(found.get(0).serviceInfo.name).getConstructor().newInstance();
        // The service's onCreate, onMessageReceived and onDestroy all run here on the caller's
        // thread, while Firebase calls onMessageReceived on a background thread of its own.
        service.attachBaseContext(app);
        service.onCreate();
        service.onMessageReceived(new RemoteMessage(from, map));
        service.onDestroy();
    }
}
