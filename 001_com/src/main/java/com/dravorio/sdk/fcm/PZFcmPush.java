/*
 * Fetches the Firebase Cloud Messaging device token when Google Play services are present, hands
 * it to a caller listener, and formats it as a JSON registration message. The token is cached in
 * the static deviceToken field of PZFirebaseMessagingService, which that service also overwrites
 * when the token rotates. For that reason init reports a cached value at once and asks Firebase
 * only when the cache is empty.
 */
package com.dravorio.sdk.fcm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.dravorio.sdk.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PZFcmPush {
    private static PZFcmPush instance = null;
    /**
     * Overwritten by every init call, and the asynchronous token callback reads this field, so the
     * listener from the latest init receives the result.
     */
    private PZPushDeviceTokenListener mPushDeviceTokenListener;

    private PZFcmPush() {
    }

    public static PZFcmPush getInstance() {
        if (instance == null) {
            synchronized (PZFcmPush.class) {
                if (instance == null) instance = new PZFcmPush();
            }
        }
        return instance;
    }

    public void init(Context context, final PZPushDeviceTokenListener pushDeviceTokenListener) {
        mPushDeviceTokenListener = pushDeviceTokenListener;

        // 0 is ConnectionResult.SUCCESS. For any other result, init only logs a warning and the
        // listener is never called.
        if (0 == GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)){
            if (TextUtils.isEmpty(PZFirebaseMessagingService.deviceToken)) {
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the cache stays empty and no callback fires, so a later init
                        // call asks Firebase again.
                        if (!task.isSuccessful()) {
                            Logger.w("getInstanceId failed, result=" + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        PZFirebaseMessagingService.deviceToken = task.getResult().getToken();

                        Logger.d("deviceToken=" + PZFirebaseMessagingService.deviceToken);
                        if (mPushDeviceTokenListener != null) mPushDeviceTokenListener.onPushDeviceToken(PZFirebaseMessagingService.deviceToken);
                    }
                });
            } else {
                if (mPushDeviceTokenListener != null) mPushDeviceTokenListener.onPushDeviceToken(PZFirebaseMessagingService.deviceToken);
            }
        } else {
            Logger.w("Device Google service not available !");
        }
    }

    /**
     * Until a token arrives, device_token is the empty string the field starts with, while the
     * other three values are fixed.
     */
    public String getPushDeviceTokenMessage() {
        JSONObject json = new JSONObject();
        try {
            json.put("channel_type", "aws");
            json.put("device_type", "phone");
            json.put("platform_type", "gcm");
            json.put("device_token", PZFirebaseMessagingService.deviceToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json.toString();
    }

    public interface PZPushDeviceTokenListener{
        void onPushDeviceToken(String pushDeviceToken);
    }
}
