/*
 * Receives Firebase messages and token updates. Each incoming data payload is copied whole into a
 * JSON string and passed to PZNotification for display, together with its message and
 * audio_file_name values. deviceToken is the cache that PZFcmPush reads and fills, and onNewToken
 * overwrites it whenever Firebase issues a new token.
 */
package com.dravorio.sdk.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dravorio.sdk.notification.PZNotification;
import com.dravorio.sdk.utils.Logger;

import java.util.Map;

import org.json.JSONObject;

public class PZFirebaseMessagingService extends FirebaseMessagingService {
    public static String deviceToken = "";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Logger.d("Message from=" + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        if (data != null) {
            try {
                JSONObject json = new JSONObject();

                for (Object key : data.keySet()) {
                    json.put(String.valueOf(key), data.get(key));
                }

                PZNotification.displayRemoteNotification(data.get("message"), data.get("audio_file_name"), json.toString(), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Logger.d("onNewToken deviceToken=" + token);
        deviceToken = token;
    }
}
