/*
 * Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid): the push service's id of
 * this install and its token, made on first use and kept in the app's preferences.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            return Task.forException(new IllegalStateException("Firebase is not started in this process"));
        }
        SharedPreferences prefs = app.getSharedPreferences("standin.firebase", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            // The id and token are made here from random UUIDs, with no call to the Firebase
            // servers that issue real tokens.
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
            String token = id + ":" + UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).putString("token", token).commit();
        }
        return Task.forResult(new InstanceIdResult(id, prefs.getString("token", null)));
    }
}
