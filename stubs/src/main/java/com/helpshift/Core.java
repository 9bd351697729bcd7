/*
 * Stand-in for the Helpshift support service (com.helpshift.*): not the vendor's SDK. It keeps
 * the app's install, the user, the language and a conversation per user on this machine, opens
 * its FAQ and conversation screens as activities with what the app handed in, and counts the
 * support team's unread replies.
 */
package com.helpshift;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

/** Install of the service for the app, device token and push messages. */
public final class Core {

    private static All provider;
    private static Application application;
    private static String apiKey;
    private static String domain;
    private static String appId;
    private static InstallConfig installConfig;
    private static String deviceToken;

    private Core() {
    }

    public static void init(All all) {
        provider = all;
    }

    public static void install(Application app, String key, String domainName, String id, InstallConfig config)
            throws InstallException {
        if (provider == null) {
            throw new InstallException("Core.init was not called");
        }
        if (app == null || isEmpty(key) || isEmpty(domainName) || isEmpty(id)) {
            throw new InstallException("install needs the application, the API key, the domain and the app id");
        }
        application = app;
        apiKey = key;
        domain = domainName;
        appId = id;
        installConfig = config;
        System.out.println("helpshift installed app " + id + " at " + domainName);
    }

    public static boolean isInstalled() {
        return application != null;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getDomain() {
        return domain;
    }

    public static InstallConfig getInstallConfig() {
        return installConfig;
    }

    public static void registerDeviceToken(Context context, String token) {
        // The token is only kept in this stub, while Helpshift registers it with its servers for
        // push.
        deviceToken = token;
    }

    public static String getDeviceToken() {
        return deviceToken;
    }

    /** A push from the support team: its message joins the user's conversation as unread. */
    public static void handlePush(Context context, Bundle extras) {
        String message = extras == null ? null : extras.getString("alert");
        Support.receiveReply(message != null ? message : "");
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
