/*
 * Wraps the Helpshift support SDK as an SDK module. initialize reads the app id, key, domain and
 * optional ID prefix from the module config, installs Helpshift through initHelpshift, applies the
 * language and user identifier, and only then marks the module ready. showConversation and
 * showFAQs build metadata and tags from the current user on each call and open Helpshift screens
 * on the current activity. showFAQs briefly switches that activity's resource locale so that
 * localized category and tag arrays can be read. Unread counts come back asynchronously through
 * Handler callbacks and go to the Delegate. Credentials sit in static fields beside the eagerly
 * built singleton.
 */
package com.obterex.sdk.helpshift;

import android.annotation.TargetApi;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obterex.sdk.BaseModule;
import com.obterex.sdk.ObterexSdk;
import com.obterex.sdk.ObterexSdk.ObterexLanguage;
import com.obterex.sdk.internal.UserInfo;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LogUtil;
import com.obterex.sdk.utils.ResourceUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.google.android.gms.gcm.GcmListenerService;
import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.InstallConfig;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.helpshift.support.flows.ConversationFlow;
import com.helpshift.support.flows.Flow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the SDK to Helpshift. showConversation and showFAQs return early until initialize has
 * set helpshiftInitialized.
 */
public class ObterexHelpshift extends BaseModule {

    private static final String LOG_TAG = ObterexHelpshift.class.getSimpleName();

    /**
     * Static credentials written by initialize and read by initHelpshift, so initHelpshift must
     * run after initialize or Core.install receives nulls.
     */
    private static String hsAppId;
    private static String hsDomain;
    private static String hsAppKey;
    private static final String SERVER_COUNT = "server_count";
    /**
     * Stays null until setDelegate is called; both count callbacks check for null and drop the
     * result.
     */
    private Delegate mDelegate;

    /**
     * When this stays empty, the IDs in the metadata are sent without a prefix.
     */
    private String hsPrefix = "";
    /**
     * Locale the activity's resources had before showFAQs switched them; resetLocale restores it.
     * It is set only inside showFAQs.
     */
    private Locale mCurLocale;

    /**
     * Gate checked by showConversation and showFAQs; only initialize sets it to true.
     */
    private boolean helpshiftInitialized = false;

    /**
     * unreadServerCount receives fresh counts from the server; unreadCacheCount receives the
     * locally cached count when the request fails.
     */
    public interface Delegate {
        public void unreadCacheCount(int count);

        public void unreadServerCount(int count);
    }


    private static final ObterexHelpshift instance = new ObterexHelpshift();


    /**
     * Get instance
     *
     * @return instance of ObterexHelpshift object
     */
    public static ObterexHelpshift getInstance() {
        return instance;
    }


    /**
     * Set Delegate For Unread Count
     */
    public void setDelegate(Delegate delegate) {
        // delegate must be non-null, because getClass() is called on it for the log before it is
        // stored.
        try {
            JSONObject logJson = new JSONObject();
            logJson.put("delegate", delegate.getClass());
            LogUtil.LogToFile(logJson.toString(), "setDelegate", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.mDelegate = delegate;
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void initialize(JSONObject config) throws Exception {


        LogUtil.d(LOG_TAG, "helpshift library version = 6.4.1");

        // getString throws when a key is missing, and that propagates out of initialize before
        // anything is installed, leaving the module unready.
        hsAppId = config.getString("helpshift_app_id");
        hsAppKey = config.getString("helpshift_app_key");
        hsDomain = config.getString("helpshift_domain");
        if (config.has("helpshift_prefix")) {
            hsPrefix = config.getString("helpshift_prefix");
        }

        // Installation runs outside the try. Its false result still lets the language and user
        // identifier be applied, but the flag then stays false.
        boolean installed = initHelpshift();
        try {
            String code;
            if (ObterexSdk.gameLanguageCode != null) {
                code = ObterexSdk.gameLanguageCode;
            } else {
                // The device tag is normalized to underscores, for example "en-US" becomes
                // "en_US". toLanguageTag only exists from API 21, hence the NoSuchMethodError
                // catch below.
                code = Locale.getDefault().toLanguageTag().replace('-', '_');
            }
            // The device tag is spelled like the game's codes, so "zh_CN" and "zh_TW" switch the
            // game language. Other codes leave it unchanged.
            if (code.equals("zh_CN")) {
                ObterexSdk.setGameLanguage(ObterexLanguage.SimplifiedChinese);
            } else if (code.equals("zh_TW")) {
                ObterexSdk.setGameLanguage(ObterexLanguage.TraditionalChinese);
            }


            Log.e(LOG_TAG, "helpshift languagecode:" + getGameLang());
            Support.setSDKLanguage(getGameLang());
            Support.setUserIdentifier(ContextUtils.getCurrentUser().getUid());
            moduleConfig = config;
            // Set last: if any step above throws, the flag stays false even after a successful
            // install, and moduleConfig stays unassigned.
            helpshiftInitialized = installed;
        } catch (NoSuchMethodError e){
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isUserLoginRequired() {
        return true;
    }

    /**
     * Initializes Helpshift; false when the install failed.
     */
    public boolean initHelpshift() {
        // Core must be initialised with the All provider before install is called.
        Core.init(All.getInstance());

        int screenOrientation;
        // Anything other than portrait, including an undefined orientation, maps to sensor
        // landscape. Helpshift screens then rotate only within the axis the game started in.
        if (ContextUtils.getCurrentActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

        } else {
            screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }

        InstallConfig installConfig = new InstallConfig.Builder()
                .setScreenOrientation(screenOrientation)
                .setEnableInAppNotification(true)
                .build();

        try {
            // Needs a current activity, whose Application is passed to Helpshift together with the
            // static credentials.
            Core.install(ContextUtils.getCurrentActivity().getApplication(), hsAppKey, hsDomain, hsAppId, installConfig);
            return true;
        } catch (InstallException e) {
            helpshiftInitialized = false;
            Log.e(LOG_TAG, "InstallException:" + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }


    //Takes user data and returns as Helpshift metadata.
    private HashMap<String, Object> getHelpshiftMetadata() {
        // Raw map filled with mixed value types, handed to Helpshift's Metadata. Tags are always
        // the language tag, then "Paid User" for paying users, then the VIP tag.
        HashMap customMetadata = new HashMap();
        ArrayList<String> tags = new ArrayList<>();
        UserInfo currentUser = ContextUtils.getCurrentUser();
        tags.add(RuntimeConstantsUtils.getLanguageTag());
        if (currentUser.isPaidUser()) {
            tags.add("Paid User");
        }
        // For example, a VIP level of 3 adds the tag "vip3"; a null level adds no tag.
        if (currentUser.getVipLevel() != null) {
            tags.add("vip" + currentUser.getVipLevel());
        }
        // With prefix "ab" and game id 12 this sends "abid12", and user uid "u1" becomes "abu1";
        // with an empty prefix the raw values are sent.
        customMetadata.put("Game ID", (!TextUtils.isEmpty(hsPrefix)) ? hsPrefix + "id" + ContextUtils.getGameId() : ContextUtils.getGameId());
        customMetadata.put("Obterex ID", (!TextUtils.isEmpty(hsPrefix)) ? hsPrefix + currentUser.getUid() : currentUser.getUid());
        customMetadata.put("Game Server ID", (!TextUtils.isEmpty(hsPrefix)) ? hsPrefix + "server" + currentUser.getGameServerId() : currentUser.getGameServerId());
        customMetadata.put("Game User ID", (!TextUtils.isEmpty(hsPrefix)) ? hsPrefix + "user" + currentUser.getGameUserId() : currentUser.getGameUserId());
        customMetadata.put("Game User Name", currentUser.getGameUserName());
        customMetadata.put("Game User VIP Level", currentUser.getVipLevel());
        customMetadata.put("Game User Level", currentUser.getLevel());

        String[] tagsArr = new String[tags.size()];
        tagsArr = tags.toArray(tagsArr);

        customMetadata.put("hs-tags", tagsArr);
        return customMetadata;
    }

    /**
     * Rebuilds the same tag list as getHelpshiftMetadata from scratch on each call, so each caller
     * gets a fresh array it may extend.
     */
    private String[] getTagsData() {
        ArrayList<String> tags = new ArrayList<>();
        UserInfo currentUser = ContextUtils.getCurrentUser();
        tags.add(RuntimeConstantsUtils.getLanguageTag());
        if (currentUser.isPaidUser()) {
            tags.add("Paid User");
        }
        if (currentUser.getVipLevel() != null) {
            tags.add("vip" + currentUser.getVipLevel());
        }
        String[] tagsArr = new String[tags.size()];
        tagsArr = tags.toArray(tagsArr);
        return tagsArr;
    }


    /**
     * Opens conversation view.
     */
    public void showConversation() {
        if (!helpshiftInitialized) {
            Log.e(LOG_TAG, "[Obterex error]: helpshift module isn`t inited");
            return;
        }
        try {
            LogUtil.LogToFile(null, "showConversation", LOG_TAG);

            HashMap<String, Object> customMetadata = getHelpshiftMetadata();
            // Email is mandatory and the "was this resolved" question is suppressed for
            // conversations opened here.
            ApiConfig apiConfig = new ApiConfig.Builder()
                    .setRequireEmail(true)
                    .setShowSearchOnNewConversation(true)
                    .setShowConversationResolutionQuestion(false)
                    .setCustomMetadata(new Metadata(customMetadata, getTagsData()))
                    .build();


            // Re-applied before each opening, because the game language may have changed since
            // initialize.
            Support.setSDKLanguage(getGameLang());
            Support.showConversation(ContextUtils.getCurrentActivity(), apiConfig);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }


    /**
     * Opens FAQs view.
     */
    @RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
    public void showFAQs() {
        LogUtil.LogToFile(null, "showFAQs", LOG_TAG);
        if (!helpshiftInitialized) {
            Log.e(LOG_TAG, "[Obterex error]: helpshift module isn`t inited");
            return;
        }
        try {
            HashMap<String, Object> customMetadata = getHelpshiftMetadata();
            ApiConfig.Builder configBuilder = new ApiConfig.Builder();
            ApiConfig apiConfig = configBuilder
                    .setRequireEmail(true)
                    .setShowSearchOnNewConversation(true)
                    .setEnableContactUs(Support.EnableContactUs.AFTER_VIEWING_FAQS)
                    .setCustomMetadata(new Metadata(customMetadata, getTagsData()))
                    .build();

            // Base config flattened to a map; every contact-us flow below starts from its own copy
            // of it.
            Map extras = apiConfig.toMap();
            // Add custom contact us flow
            Resources res = ContextUtils.getCurrentActivity().getResources();

            // Captured before the switch below so that resetLocale can put the original locale
            // back.
            mCurLocale = res.getConfiguration().locale;
            String gameLang = getGameLang();

            LogUtil.d(LOG_TAG, "gameLang " + gameLang);
            // Mutates the current activity's resources in place, so the two string arrays resolve
            // in the game language rather than the device language.
            res = getResourcesByLocale(res, gameLang);


            String[] helpshiftCategories = res.getStringArray(ResourceUtils.getArrayId(ContextUtils.getCurrentActivity(), "helpshift_categories"));
            String[] helpshiftTags = res.getStringArray(ResourceUtils.getArrayId(ContextUtils.getCurrentActivity(), "helpshift_tags"));

            List<Flow> flows = new ArrayList<>();


            // A mismatch is only logged; the loop below still pairs entries by index.
            if (helpshiftCategories.length != helpshiftTags.length) {
                Log.e(LOG_TAG, "helpshift_categories LEN != helpshift_tags LEN");
            }

            // Pairs only as many entries as the shorter array holds: with 5 categories and 4 tags,
            // 4 flows are built and the fifth category is dropped.
            int cnt = (helpshiftTags.length < helpshiftCategories.length) ? helpshiftTags.length : helpshiftCategories.length;
            for (int i = 0; i < cnt; ++i) {
                // Each flow gets its own copy of the metadata and extras, with its tag appended.
                // User tags [lang, "Paid User"] plus helpshiftTags[i] give [lang, "Paid User",
                // helpshiftTags[i]].
                HashMap newMeta = new HashMap(customMetadata);
                String[] tags = getTagsData();
                String[] flowTags = Arrays.copyOf(tags, tags.length + 1);
                flowTags[flowTags.length - 1] = helpshiftTags[i];
                newMeta.put("hs-tags", flowTags);
                HashMap newConf = new HashMap(extras);
                newConf.put("hs-custom-metadata", newMeta);
                ConversationFlow conversationFlow = new ConversationFlow(helpshiftCategories[i], newConf);
                flows.add(conversationFlow);
            }
            // Extras and flows go on the same builder, so the final build carries both the base
            // config and the per-category flows.
            configBuilder.setExtras(extras);
            configBuilder.setCustomContactUsFlows(flows);
            // Same value getGameLang returns, computed without its language-switching side effect.
            Support.setSDKLanguage(ObterexSdk.gameLanguageCode != null ? ObterexSdk.gameLanguageCode : Locale.getDefault().getLanguage());
            Support.showFAQs(ContextUtils.getCurrentActivity(), configBuilder.build());

            // 又给复原回去，省的影响到其他地方的显示。。
            resetLocale(res);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a device token.
     */
    public void registerDeviceToken(Bundle params) {
        // The push registration token is read from the "reg_id" entry of the bundle.
        Core.registerDeviceToken(ContextUtils.getCurrentActivity(), params.getString("reg_id"));
    }



    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public String getGameLang() {
        try
        {
        String code;
        if (ObterexSdk.gameLanguageCode != null) {
            code = ObterexSdk.gameLanguageCode;
        } else {
            code = Locale.getDefault().toLanguageTag().replace('-', '_');
        }
        if (code.equals("zh_CN")) {
            ObterexSdk.setGameLanguage(ObterexLanguage.SimplifiedChinese);
        } else if (code.equals("zh_TW")) {
            ObterexSdk.setGameLanguage(ObterexLanguage.TraditionalChinese);
        }
        } catch (NoSuchMethodError e){

        }
        // Falls back to the bare device language, for example "en", when no game language code is
        // set.
        return ObterexSdk.gameLanguageCode != null ? ObterexSdk.gameLanguageCode : Locale.getDefault().getLanguage();
    }


    /**
     * Lets Helpshift handle push messages sent by its server.
     */
    public void handlePush(GcmListenerService gcmListenerService, Bundle extras) {
        // Passes the push payload straight to Helpshift's own handling.
        Core.handlePush(gcmListenerService, extras);
    }


    /**
     * Calls Support.getNotificationCount to get the unread count and reports it to the delegate.
     *
     * @param online only logged; the server count goes to unreadServerCount,
     *               the cached count (on error) to unreadCacheCount
     */
    public void RequestUnreadMessageCount(boolean online) {
        try {
            JSONObject logJson = new JSONObject();
            logJson.put("isServer", online);
            LogUtil.LogToFile(logJson.toString(), "RequestUnreadMessageCount", LOG_TAG);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both Handlers bind to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread. The callbacks run on that thread.
        Support.getNotificationCount(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d(LOG_TAG, "getNotificationCount" + msg);
                Bundle countData = (Bundle) msg.obj;
                // Bundle.getInt yields 0 when "value" is absent.
                Integer count = countData.getInt("value");
                Boolean cache = countData.getBoolean("cache");
                // Cached results arriving on the success path are ignored, so unreadServerCount
                // only ever sees fresh server counts.
                if (!cache && ObterexHelpshift.this.mDelegate != null) {
                    Log.d(LOG_TAG, "server" + count);
                    ObterexHelpshift.this.mDelegate.unreadServerCount(count);
                }
            }
        }, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("Notification Count", "error："+msg.toString());
                if (ObterexHelpshift.this.mDelegate != null) {
                    Log.d(LOG_TAG, "local" + Support.getNotificationCount());
                    // On error, the synchronous getNotificationCount overload supplies the locally
                    // stored count instead.
                    ObterexHelpshift.this.mDelegate.unreadCacheCount(Support.getNotificationCount());
                }
            }
        });
    }


    /**
     * Edits the Configuration object obtained from res and pushes it back, so res itself changes
     * and is returned. "zh_CN" and "zh_TW" map to the Chinese locale constants, and anything else,
     * such as "ja", becomes new Locale("ja").
     */
    Resources getResourcesByLocale(Resources res,
                                   String localeName) {
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if(localeName.equals("zh_CN")) {
            conf.locale = Locale.SIMPLIFIED_CHINESE;
        } else if(localeName.equals("zh_TW")) {
            conf.locale = Locale.TRADITIONAL_CHINESE;
        } else {
            conf.locale = new Locale(localeName);
        }
        res.updateConfiguration(conf, dm);
        return res;
    }

    void resetLocale(Resources res) {
        // Works on a copy of the current configuration, changing only the locale back to the one
        // saved in mCurLocale.
        Configuration conf = new Configuration(res.getConfiguration());
        conf.locale = mCurLocale;

        res.updateConfiguration(conf, res.getDisplayMetrics());
    }



}
