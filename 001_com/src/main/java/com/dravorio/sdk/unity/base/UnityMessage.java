/*
 * Bridges SDK callbacks to the Unity side. Each listener field either turns its callback's result
 * into JSON through the inherited format methods or passes a raw string on. sendMessageToUnity
 * then delivers it to a named handler method on the object named by gameObject. Every message goes
 * through that one sender, which silently drops it when gameObject is unset or the data is empty.
 * Callbacks that format results also write the inherited json field, so they share that state with
 * the format methods.
 */
package com.dravorio.sdk.unity.base;

import android.text.TextUtils;

import com.dravorio.sdk.PZSDKListener;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.survey.PZSurveyHelper;
import com.dravorio.sdk.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class UnityMessage extends ConvertTools {

	/**
	 * log tag
	 */
	private final static String TAG = UnityMessage.class.getSimpleName();

	/**
	 * unity global object
	 */
	protected static String gameObject;

	/**
	 * unity receiver method names
	 */
	private static final String RECEIVE_DEEP_LINK_MESSAGE = "HandleDeepLink";
	private static final String RECEIVE_PUSH_NOTIFICATION_MESSAGE = "HandlePushNotification";
	private static final String HAS_GRANTED = "HandleHasGranted";
	private static final String RECEIVE_PUSH_DEVICE_TOKEN = "HandlePushDeviceToken";



	/**
	 * Static, so it can be called without an instance; the data reaches Unity unchanged.
	 */
	public static void unitySendDeepLinkMessage(String data) {
		sendMessageToUnity(RECEIVE_DEEP_LINK_MESSAGE, data);
	}
	
	public static void unitySendPushNotificationMessage(String data){
		sendMessageToUnity(RECEIVE_PUSH_NOTIFICATION_MESSAGE, data);
	}

	/**
	 * Both func and data must be non-empty, so an empty token or event string is never forwarded.
	 * Nothing is queued, so messages sent before gameObject is set are lost.
	 */
	private static void sendMessageToUnity(String func, String data) {
		if (gameObject != null && !TextUtils.isEmpty(func)
				&& !TextUtils.isEmpty(data)) {
			UnityPlayer.UnitySendMessage(gameObject, func, data);
		}
	}
	
	/**
	 * Callback notification availability of devices to unity
	 * 
	 * @param notificationEnable
	 */
	protected void notificationEnable(String notificationEnable) {
		// The flag arrives as a string, not a boolean, and is forwarded unchanged, so an empty
		// value sends nothing.
		sendMessageToUnity(HAS_GRANTED, notificationEnable);
	}

	/**
	 * unity receiver method names
	 */
	private static final String INIT_FINISH = "HandleInit";
	private static final String LOGIN_FINISH = "HandleLogin";
	private static final String SWITCH_ACCOUNT_FINISH = "HandleSwitchAccount";
	private static final String BIND_ACCOUNT_FINISH = "HandleBindAccount";
	private static final String UNBIND_ACCOUNT_FINISH = "HandleUnbindAccount";
	private static final String RESET_ACCOUNT_FINISH = "HandleResetAccount";
	private static final String SOCIAL_LOGIN_FINISH = "HandleSocialLogin";
	private static final String LOGOUT_FINISH = "HandleLogout";
	private static final String LOCALIZED_PRODUCTS = "HandleLocalizedProducts";
	private static final String PAYMENT_FINISH = "HandlePay";
	private static final String FB_INVITE = "HandleInvite";
	private static final String FB_REQUEST = "HandleRequest";
	private static final String SURVEY_FINISH = "HandleSurvey";
	private static final String FB_SHARE_LINK ="HandleShareLink";
	private static final String FB_SHARE_PHOTO ="HandleSharePhoto";
	private static final String FB_FRIENDS ="HandleFriends";
	private static final String RUM_HANDLE_EVENT ="HandleEvent";
	
	
	
	


	/**
	 * sdk init / login / logout / buyProducts callback
	 */
	protected PZSDKListener mSDKListener = new PZSDKListener() {

		// Init carries no user, so Unity receives only code and message.
		@Override
		public void onSDKInitFinish(int code, String msg) {
			json = formatUserInfoResult(code, msg, null);
			sendMessageToUnity(INIT_FINISH, json.toString());
		}

		@Override
		public void onAccountInitFinish(int code, String msg) {

		}
		
		@Override
		public void onPushDeviceToken(String token) {
			// The token goes as plain text, not JSON; a null or empty token is dropped.
			sendMessageToUnity(RECEIVE_PUSH_DEVICE_TOKEN, token);
		}

		@Override
		public void onLoginFinish(int code, String msg, PZUserInfo pzInfo) {
			// When pzInfo is non-null, the user object carries clientId, userId, token, createTime
			// and facebook.
			json = formatUserInfoResult(code, msg, pzInfo);
			// the user json carries the session token, so only code and message are logged
			Logger.d(TAG, "code: " + code + ", message: " + msg);
			sendMessageToUnity(LOGIN_FINISH, json.toString());
		}

		@Override
		public void onResetFinish(int code, String msg, PZUserInfo pzInfo) {
			// Reset, switch, social login, bind and unbind below follow the same pattern as login,
			// each sending to its own Unity handler.
			json = formatUserInfoResult(code, msg, pzInfo);
			Logger.d(TAG, "code: " + code + ", message: " + msg);
			sendMessageToUnity(RESET_ACCOUNT_FINISH, json.toString());
		}

		@Override
		public void onSwitchAccountFinish(int code, String msg,
				PZUserInfo pzInfo) {
			json = formatUserInfoResult(code, msg, pzInfo);
			Logger.d(TAG, "code: " + code + ", message: " + msg);
			sendMessageToUnity(SWITCH_ACCOUNT_FINISH, json.toString());
		}

		@Override
		public void onSocialLoginFinish(int code, String msg, PZUserInfo pzInfo) {
			json = formatUserInfoResult(code, msg, pzInfo);
			Logger.d(TAG, "code: " + code + ", message: " + msg);
			sendMessageToUnity(SOCIAL_LOGIN_FINISH, json.toString());
		}
		
		@Override
		public void onBindFinish(int code, String msg, PZUserInfo pzInfo) {
			json = formatUserInfoResult(code, msg, pzInfo);
			Logger.d(TAG, "code: " + code + ", message: " + msg);
			sendMessageToUnity(BIND_ACCOUNT_FINISH, json.toString());
		}
		
		@Override
		public void onUnbindFinish(int code, String msg, PZUserInfo pzInfo) {
			json = formatUserInfoResult(code, msg, pzInfo);
			Logger.d(TAG, "code: " + code + ", message: " + msg);
			sendMessageToUnity(UNBIND_ACCOUNT_FINISH, json.toString());
		}
		
		@Override
		public void onLogoutFinish(int code, String msg) {
			// Logout passes a null user, so the logged JSON holds only code and message and no
			// token.
			json = formatUserInfoResult(code, msg, null);
			Logger.d(TAG, json.toString());
			sendMessageToUnity(LOGOUT_FINISH, json.toString());
		}

		@Override
		public void onLocalizedProducts(int code, String msg,
				List<PZProduct> products) {
			// An empty product list reaches Unity as a message with no products key.
			json = formatProducts(code, msg, products);
			Logger.d(TAG, json.toString());
			sendMessageToUnity(LOCALIZED_PRODUCTS, json.toString());
		}

		@Override
		public void onPayFinish(int code, String msg, PZOrder pzOrder) {
			json = formatOrder(code, msg, pzOrder);
			Logger.d(TAG, json.toString());
			sendMessageToUnity(PAYMENT_FINISH, json.toString());
		}

	};

	/**
	 * surveyListener callback
	 */
	protected PZSurveyHelper.SurveyListener mSurveyListener = new PZSurveyHelper.SurveyListener() {

		@Override
		public void onSurveyFinish(int code, String msg) {
			// Unlike the SDK callbacks, this uses formatMessage, which returns the string directly
			// and is not logged.
			sendMessageToUnity(SURVEY_FINISH, formatMessage(code, msg));
		}
	};

	/**
	 * facebook Share API callback
	 */
	protected PZFacebookHelper.ShareLinkListener mShareLinkListener = new PZFacebookHelper.ShareLinkListener() {
		@Override
		public void shareLinkCallback(int code, String msg) {
			sendMessageToUnity(FB_SHARE_LINK, formatMessage(code, msg));
		}
	};

	/**
	 * facebook Share API callback
	 */
	protected PZFacebookHelper.SharePhotoListener mSharePhotoListener = new PZFacebookHelper.SharePhotoListener() {
		@Override
		public void sharePhotoCallback(int code, String msg) {
			sendMessageToUnity(FB_SHARE_PHOTO, formatMessage(code, msg));
		}
	};

	/**
	 * facebook Invite API callback
	 */
	protected PZFacebookHelper.FBGameRequestListener inviteRequestListener = new PZFacebookHelper.FBGameRequestListener() {
		@Override
		public void requestCallback(int code, String msg) {
			// Invite and request results share one listener type but go to different Unity
			// handlers, so swapping these two fields would send each result to the wrong handler.
			sendMessageToUnity(FB_INVITE,formatMessage(code, msg));
		}
	};
	
	/**
	 * facebook Request API callback
	 */
	protected PZFacebookHelper.FBGameRequestListener requestListener = new PZFacebookHelper.FBGameRequestListener() {
		@Override
		public void requestCallback(int code, String msg) {
			sendMessageToUnity(FB_REQUEST,formatMessage(code, msg));
		}

	};
	
	/**
	 * facebook Friends API callback
	 */
	protected PZFacebookHelper.FBFriendListener mFriendListener = new PZFacebookHelper.FBFriendListener(){

		@Override
		public void onFriends(int code, String message, List<PZFacebookHelper.FBFriendInfo> friends) {
			// A null or empty friends list still sends code and message, just without a friends
			// key.
			json = formatFriends(code, message, friends);
			Logger.d(TAG, json.toString());
			sendMessageToUnity(FB_FRIENDS, json.toString());
		}
		 
	 };
	 
	 /**
	  * RUM Handle Event
	  */
	protected Analyze.RUMHandleEvent rumHandleEvent = new Analyze.RUMHandleEvent() {

			@Override
			public void handleEvent(String event) {
				// The event string is passed through unformatted, so Unity receives whatever text
				// the analytics side supplies; an empty event is dropped.
				sendMessageToUnity(RUM_HANDLE_EVENT, event);
			}
	 };
	 
}
