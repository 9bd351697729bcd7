/*
 * Serves as the single entry point the game calls. One shared instance keeps the config, game info
 * and current player, and forwards every other call to the account, Google Play billing, push,
 * AIHelp, survey, analytics, Facebook and notification helpers, passing along the current activity
 * held by its lifecycle base class. init should run before the other calls: it stores the config,
 * which getConfig returns as null until then, and it hands the activity to billing, push and
 * AIHelp. Activity results and activity destruction reach this class through its base-class
 * overrides and are passed on to the helpers.
 */
package com.dravorio.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;

import com.dravorio.sdk.account.PZAccount;
import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.adjust.PZAdjustHelper;
import com.dravorio.sdk.aihelp.PZAIHelp;
import com.dravorio.sdk.analyze.Analyze;
import com.dravorio.sdk.base.BaseAppLifecycle;
import com.dravorio.sdk.base.IActivityLifecycle;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.fcm.PZFcmPush;
import com.dravorio.sdk.notification.PZNotification;
import com.dravorio.sdk.payment.PZProduct;
import com.dravorio.sdk.payment.google.PZGooglePlayIAP;
import com.dravorio.sdk.rum.PZRUMHelper;
import com.dravorio.sdk.survey.PZSurveyHelper;
import com.dravorio.sdk.utils.Logger;
import com.dravorio.sdk.utils.PZChannelConfig;
import com.dravorio.sdk.utils.PZUtils;

import java.util.List;
import java.util.Map;

/**
 * Extending BaseAppLifecycle is what lets the onActivityResult and onDestroy overrides below
 * receive activity events, and it supplies the activity and the lifecycle listener list.
 */
public class PZPlatform extends BaseAppLifecycle {

	/**
	 * Null until init assigns it; init is the only place it is set.
	 */
	private PZConfig mConfig;
	/**
	 * Created on demand by getGameInfo and replaced by setGameInfo, so it may be null between
	 * those calls.
	 */
	private PZGameInfo mGameInfo;
	/**
	 * Null until enterGame stores a player; enterGame(null) clears it again.
	 */
	private PZPlayer mPlayer;

	private PZPlatform() {}

	/**
	 * Uses the holder-class idiom: INSTANCE is built when PZPlatformHolder is first loaded, on the
	 * first getInstance call. The JVM runs class initialization once, so concurrent first calls
	 * all get the same object.
	 */
	public static final PZPlatform getInstance() {
		return PZPlatformHolder.INSTANCE;
	}

	private static final class PZPlatformHolder {
		private static PZPlatform INSTANCE = new PZPlatform();
	}

	/**
	 * 获取当前Activity
	 */
	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * 获取配置信息<br/><br/>
	 * If you want to use config, must init SDK first!
	 */
	public PZConfig getConfig() {
		return mConfig;
	}

	/**
	 * 获取游戏版本信息
	 */
	public PZGameInfo getGameInfo() {
		// Also covers the case where setGameInfo(null) was called: a fresh empty PZGameInfo is
		// created and kept here.
		if (mGameInfo == null)
			mGameInfo = new PZGameInfo();

		return mGameInfo;
	}

	/**
	 * 获取当前Player
	 */
	public PZPlayer getPlayer() {
		return mPlayer;
	}

	/**
	 * 初始化SDK<br/>
	 * Initialize the SDK
	 */
	public void init(PZConfig config, PZSDKListener listener) {
		// config is dereferenced here, so a null config throws before any helper is initialized.
		Logger.d("Puzzle SDK Version >>>>>>" + getSDKVersion() + ", Environment: isSandbox=" + config.isDebug());

		// After storing the config, helpers are set up in a fixed order: account, Google Play
		// billing with its key from PZChannelConfig, sandbox environment, push, then AIHelp.
		// onSDKInitFinish then fires with code 0 whenever execution gets that far; init itself
		// never reports another code.
		mConfig = config;

		// 初始化Account
		PZAccount.getInstance().init(config, listener);

		// 初始化GooglePlay支付
		PZGooglePlayIAP.getInstance().initGooglePlay(mActivity, PZChannelConfig.getInstance().getGooglePlayIAPBase64Key(), listener);

		// 沙箱
		setEnvironment(config.isDebug());

		// 初始化Push
		PZFcmPush.getInstance().init(mActivity, listener);

		// 初始化AIHelp
		PZAIHelp.getInstance().init(mActivity, PZChannelConfig.getInstance().getAppKey_EC(), PZChannelConfig.getInstance().getDomain_EC(), PZChannelConfig.getInstance().getAppId_EC());

		// 调用SDK初始化完成回调
		if (listener != null)
			listener.onSDKInitFinish(0, "SDK init successful !");

		// The no-argument Handler binds to the calling thread's Looper, so init must run on a
		// thread that has one, such as the main thread. The launch trace fires 1000 ms after init
		// returns.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Analyze.traceLaunch();
			}
		}, 1000);
	}

	/**
	 * 设置环境
	 * (注意：上线程前一定要设成 false)
	 */
	public void setEnvironment(boolean isSandbox) {
		// Only account and billing get the sandbox flag; push and AIHelp are not told about it.
		PZAccount.getInstance().setEnvironment(isSandbox);
		PZGooglePlayIAP.getInstance().setEnvironment(isSandbox);
	}

	/**
	 * 是否已经绑定平台并创建账号
	 */
	public boolean isBound() {
		return PZAccount.getInstance().isBound();
	}

	/**
	 * 打开平台登录
	 */
	public void login() {
		PZAccount.getInstance().login();
	}

	/**
	 * 直接打开第三方登录
	 */
	public void socialLogin(int socialType) {
		PZAccount.getInstance().socialLogin(socialType);
	}

	/**
	 * 登出
	 */
	public void logout() {
		PZAccount.getInstance().logout();
	}

	/**
	 * 重置上一次账号
	 */
	public void resetAccount() {
		PZAccount.getInstance().resetAccount();
	}

	/**
	 * 切换平台
	 *
	 * @param loginType 平台类型
	 */
	public void switchAccount(int loginType) {
		PZAccount.getInstance().switchAccount(loginType);
	}

	/**
	 * 绑定第三方社交账号
	 */
	public void bindAccount(int socialType) {
		PZAccount.getInstance().bindAccount(socialType);
	}

	/**
	 * 解绑社交帐号
	 */
	public void unbindAccount(int socialType) {
		PZAccount.getInstance().unbindAccount(socialType);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// All three helpers receive every result regardless of requestCode. No filtering happens
		// at this level.
		super.onActivityResult(requestCode, resultCode, data);
		PZAccount.getInstance().onActivityResult(requestCode, resultCode, data);
		PZGooglePlayIAP.getInstance().onActivityResult(requestCode, resultCode, data);
		PZSurveyHelper.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 当前登录用户凭证
	 */
	public PZUserInfo getOfflineUser() {
		return PZAccount.getInstance().getOfflineUser();
	}

	/**
	 * 进入游戏Player
	 */
	public void enterGame(PZPlayer player) {
		// Stores the reference as given, without copying it.
		mPlayer = player;
	}

	/**
	 * 设置本地化商品
	 */
	public void localizedProducts(List<String> productIds) {
		PZGooglePlayIAP.getInstance().localizedProducts(productIds);
	}

	/**
	 * GooglePlay支付
	 */
	public void pay(PZProduct product) {
		PZGooglePlayIAP.getInstance().pay(product);
	}

	@Override
	public void onDestroy(Activity activity) {
		super.onDestroy(activity);
		// Releases the Google Play billing helper after the base class has handled the destroy
		// event.
		PZGooglePlayIAP.getInstance().dispose();
	}

	/**
	 * 获取SDK版本号
	 */
	public String getSDKVersion() {
		// Hard-coded here and written to the log at the start of init.
		return "1.1.1";
	}

	/**
	 * showSurveys
	 */
	public void showSurveys(String surveyId, PZSurveyHelper.SurveyListener surveyListener) {
		// Uses the current activity from the base class, as do the review, settings, Facebook and
		// notification calls below.
		PZSurveyHelper.getInstance().showSurveys(mActivity, surveyId, surveyListener);
	}

	/**
	 * review
	 */
	public void storeReview() {
		PZUtils.storeReview(mActivity);
	}

	/**
	 * 打开设置页面
	 */
	public void goToSetting() {
		PZUtils.goToSetting(mActivity);
	}

	/**
	 * 设置GameInfo
	 */
	public void setGameInfo(PZGameInfo gameInfo) {
		mGameInfo = gameInfo;
	}

	/**
	 * traceEvent
	 */
	public void traceEvent(String eventName, Map<String, Object> params) {
		// Custom events go to the RUM helper, while traceADJEvent and traceFBEvent send to Adjust
		// and Facebook.
		PZRUMHelper.getInstance().traceCustomEvent(eventName, params);
	}

	/**
	 * Adjust打点
	 */
	public void traceADJEvent(String eventToken) {
		PZAdjustHelper.getInstance().traceEvent(eventToken);
	}

	/**
	 * Facebook打点
	 */
	public void traceFBEvent(String eventName, Bundle bundle) {
		PZFacebookHelper.getInstance().traceEvent(eventName, bundle);
	}

	/**
	 * Complete Tutorial
	 */
	public void traceCompleteTutorial() {

		// ADJ
		PZAdjustHelper.getInstance().traceEvent(PZChannelConfig.getInstance().getCompleteTutorialEventToken_ADJ());

		// FB
		PZFacebookHelper.getInstance().traceEvent("complete_tutorial", null);
	}

	/************************************************* AIHelp API *****************************************************/

	/**
	 * Display the AIHelp FAQs Page
	 */
	public void showFAQs() {
		PZAIHelp.getInstance().showFAQs();
	}

	/************************************************* Notification API *****************************************************/

	/**
	 * LocalNotification
	 *
	 * @param title            通知标题
	 * @param message          通知内容
	 * @param data             额外数据
	 * @param audioFileName    推送声音文件名称（将文件放在res/raw资源下）
	 * @param delaySeconds     延迟推送时间，单位秒
	 */
	public void displayLocalNotification(String title, String message, String data, String audioFileName, int delaySeconds) {
		// Delegates to the six-argument overload with an empty subtitle, so both paths end in the
		// same PZNotification call.
		displayLocalNotification(title, "", message, data, audioFileName, delaySeconds);
	}

	/**
	 * LocalNotification
	 *
	 * @param title            通知标题
	 * @param subTitle         通知副标题
	 * @param message          通知内容
	 * @param data             额外数据
	 * @param audioFileName    推送声音文件名称（将文件放在res/raw资源下）
	 * @param delaySeconds     延迟推送时间，单位秒
	 */
	public void displayLocalNotification(String title, String subTitle, String message, String data, String audioFileName, int delaySeconds) {
		// The trailing false is passed unchanged to PZNotification.displayLocalNotification.
		PZNotification.displayLocalNotification(title, subTitle, message, data, audioFileName, delaySeconds, false);
	}

	/**
	 * LocalCustomNotification
	 *
	 * @param title            通知标题
	 * @param message          通知内容
	 * @param data             额外数据
	 * @param audioFileName    推送声音文件名称（将文件放在res/raw资源下）
	 * @param delaySeconds     延迟推送时间，单位秒
	 */
	public void displayLocalCustomNotification(String title, String message, String data, String audioFileName, int delaySeconds) {
		PZNotification.displayLocalCustomNotification(title, message, data, audioFileName, delaySeconds);
	}

	/**
	 * LocalRepeatNotification
	 */
	public void displayLocalRepeatNotification(String title, String message, String data, String audioFileName, int delaySeconds, long intervalSeconds) {
		// delaySeconds and intervalSeconds are passed through unchanged; the interval is a long
		// while the delay is an int.
		PZNotification.displayLocalRepeatNotification(title, message, data, audioFileName, delaySeconds, intervalSeconds);
	}

	/**
	 * 清除所有 NotificationId
	 */
	public void clearAllNotifications() {
		// getInstance().getActivity() returns the same activity field the other notification calls
		// read directly.
		PZNotification.clearAllNotifications(getInstance().getActivity());
	}

	/**
	 * 取消所有通知消息
	 */
	public void cancelAllNotifications() {
		PZNotification.cancelAllNotifications();
	}

	/**
	 * 推送通知是否可用
	 */
	public boolean isNotificationEnabled() {
		return PZNotification.isNotificationEnabled(mActivity);
	}

	/**
	 * 打开通知设置页面
	 */
	@RequiresApi(api = Build.VERSION_CODES.O)
	public void openNotificationSetting() {
		// The RequiresApi annotation means callers must themselves check that the device runs API
		// 26 (Android O) or later before calling this.
		PZNotification.openNotificationSetting(mActivity);
	}

	/**
	 * Push Token String
	 */
	public String getPushDeviceTokenMessage() {
		return PZFcmPush.getInstance().getPushDeviceTokenMessage();
	}

	/************************************************* Facebook API *****************************************************/

	/**
	 * 当前是否已连接到Facebook<br/>
	 * 如果已经连接，则直接使用
	 */
	public boolean isConnected() {
		return PZFacebookHelper.getInstance().isConnected();
	}

	/**
	 * 断开Facebook<br/>
	 * 如果断开连接，则需要手动使用login
	 */
	public void disconnect() {
		// Logs out of the Facebook helper only; the platform account session handled by logout()
		// is left untouched.
		PZFacebookHelper.getInstance().logout();
	}

	/**
	 * 分享链接
	 *
	 * @param linkUrl   普通跳转链接
	 * @param quote     分享描述/评论/留言
	 */
	public void shareLink(String linkUrl, String quote, PZFacebookHelper.ShareLinkListener listener) {
		PZFacebookHelper.getInstance().shareLink(mActivity, linkUrl, quote, listener);
	}

	/**
	 * Share to Facebook Photo
	 */
	public void sharePhoto(byte[] buffer, int bufferSize, String imageUrl, String caption, PZFacebookHelper.SharePhotoListener listener) {
		// bufferSize is forwarded separately from the array, so it need not equal buffer.length.
		PZFacebookHelper.getInstance().sharePhoto(mActivity, buffer, bufferSize, imageUrl, caption, listener);
	}

	/**
	 * 设置头像大小
	 */
	public void setAvatarSize(int width, int height) {
		PZFacebookHelper.getInstance().setAvatarSize(width, height);
	}

	/**
	 * 获取用户所有朋友
	 */
	public void friends(PZFacebookHelper.FBFriendListener friendListener) {
		PZFacebookHelper.getInstance().findFriends(mActivity, friendListener);
	}

	/**
	 * 追加朋友
	 *
	 * @param title     提示标题
	 * @param message   提示内容
	 */
	public void invite(String title, String message, PZFacebookHelper.FBGameRequestListener listener) {
		PZFacebookHelper.getInstance().gameInvite(mActivity, title, message, listener);
	}


	/**
	 * GameRequest
	 *
	 * @param title       提示标题
	 * @param message     提示内容
	 * @param objectId    游戏物品id
	 * @param ids         传入推荐的用户id
	 * @param filterType  过滤规则
	 */
	public void request(String title, String message, String objectId, List<String> ids, int filterType, PZFacebookHelper.FBGameRequestListener listener) {
		PZFacebookHelper.getInstance().gameRequest(mActivity, title, message, objectId, ids, filterType, listener);
	}

	/**
	 * 设置监听器
	 */
	public void setActivityLifecycle(IActivityLifecycle activityLifecycle){
		// The contains check (based on equals) stops the same listener from being registered
		// twice, so a repeated call adds nothing. Listeners cannot be removed through this class.
		if(!activityLifecycles.contains(activityLifecycle))
			activityLifecycles.add(activityLifecycle);
	}
}
