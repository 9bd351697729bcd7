/*
 * Acts as a default channel for DDSdk: init, login, logout and exit finish at once by calling the
 * supplied callbacks, and payment is the only step that goes over the network. Init reads the init
 * config and then reports success on the UI thread. Login builds a LoginParam from the device id
 * and the app key. Pay reads the pay config, posts the order id through the shared Volley queue
 * and maps the JSON reply onto the pay callback. Lifecycle hooks only forward to the superclass.
 */
package com.wellaza.sdk.common;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.wellaza.sdk.common.params.LoginParam;
import com.wellaza.sdk.core.DDSDKCore;
import com.wellaza.sdk.core.callback.SDKInternalCallBack;
import com.wellaza.sdk.core.collection.BiTagListener;
import com.wellaza.sdk.core.config.ConfigReader;
import com.wellaza.sdk.core.net.DDStringRequest;
import com.wellaza.sdk.core.net.NetWorkVolley;
import com.wellaza.sdk.core.openApi.DDSdk;
import com.wellaza.sdk.core.openApi.SDKInterface;
import com.wellaza.sdk.core.openApi.UserInfo;
import com.wellaza.sdk.core.param.OrderParams;
import com.wellaza.sdk.core.util.DeviceUtils;
import com.wellaza.sdk.core.util.LogUtil;
import com.wellaza.sdk.core.util.ThreadUtils;
import com.wellaza.sdk.ddvolley.Response;
import com.wellaza.sdk.ddvolley.VolleyError;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DDProxy extends DDSdk {
	private static String TAG = DDProxy.class.getSimpleName();
	
	private static String CHANNEL_NAME = "common";
	/** 渠道Id */
	private static int CHANNEL_ID = 10000;	
	/** 渠道版本 */
	private static String CHANNEL_VERSION = "1.0.0";
	
	/**
	 * Set by ddLogin and used straight away within the same call.
	 */
	private SDKInternalCallBack.LoginCallBack mLoginCallBack;
	private SDKInterface.PayCallBack mPayCallBack;
	private  OrderParams mOrderParams = null;

	@Override
	public int getChannelId() {
		return CHANNEL_ID;
	}
	
	public String getVersion() {
		return CHANNEL_VERSION;
	}
	
	public String ddGetChannelName()
	{
		return CHANNEL_NAME;
	}
	
	@Override
	public boolean hasLogin() {
		return true;
	}
	
	@Override
	public boolean channelHasExistView() {
		return false;
	}
	
	@Override
	public ConfigReader getConfigReader() {
		// When the core has no reader, a new commonConfigReader is built on every call; it is not
		// stored back on the core.
		ConfigReader configReader = DDSDKCore.getInstance().mConfigReader;
		if(configReader==null) 
			return new commonConfigReader(DDSDKCore.getInstance().getContext());
		else 
			return configReader;
	}
	
	@Override
	public void ddSubmitUserInfo(DDSdk.UserInfoType type, UserInfo userInfo,
			SDKInterface.CompleteCallBack complete) {
		String serverId = null;
		// Only a zone id above zero becomes the server id, so a zone id of 0 or below leaves
		// serverId null and forces the zone-name check.
		if(userInfo.getZoneId() > 0)
			serverId = userInfo.getZoneId()+"";
		if(TextUtils.isEmpty(serverId)){
			String serverName = null;
			// For example, zoneId 0 with an empty zone name throws here, while zoneId 5 skips the
			// name check entirely.
			if(TextUtils.isEmpty(userInfo.getZoneName()))
				throw new RuntimeException("submituserinfo serverid and server name are null,check userInfo");
			else
				serverName = userInfo.getZoneName();
		}
		// Reached only when the check passes, and called on the caller's thread.
		complete.onComplete();
	}

	@Override
	protected void ddInit(final SDKInterface.InitCallBack initCallBack) {
		LogUtil.d(TAG, "PROXY DDInit");
		getConfigReader().getInitConfig();
		
		// Posting to the UI thread makes initSucceed arrive there whatever thread ddInit was
		// called on.
		ThreadUtils.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				initCallBack.initSucceed("success");
			}
		});
	}

	@Override
	protected void ddLogin(SDKInternalCallBack.LoginCallBack cb) {
		this.mLoginCallBack = cb;
		
		LoginParam loginParam = new LoginParam();
		
		loginParam.setBasicParams(
				DeviceUtils.getDeviceId(DDSDKCore.getInstance().getContext()),
				DDSDKCore.getInstance().getAppInfo().getAppKey());
		
		// Reports success synchronously, with no network call or user prompt.
		mLoginCallBack.succeed(loginParam, "success");
	}

	@Override
	protected void ddPay(final OrderParams orderParams, String accountId, final SDKInterface.PayCallBack cb) {
		
		getConfigReader().getPayConfig();
		this.mPayCallBack = cb;
		// Each reply goes to the callback of its own pay request.
		this.mOrderParams = orderParams;
		
		String url = "https://payment-sandbox.example/payment-assist/pay/";
		// The body is the order id as a form field, so order id "A1" posts "order=A1", with an
		// empty header map.
		DDStringRequest request = new DDStringRequest(url, "order=" + orderParams.getOrderId(),
				new HashMap<String, String>(), new BiTagListener<String>() {

			@Override
			public void onTagResponse(String response, Object tag) {
				LogUtil.e(TAG, "onResponse:" + response);
				try {
					JSONObject resultsJO = new JSONObject(response);
					// Only status 1 counts as success. Any other integer goes to failed, and a
					// missing status or a non-JSON body throws JSONException, which is handled
					// below.
					if (resultsJO.getInt("status") == 1) {
						cb.succeed(orderParams.getOrderId(), "支付成功");
					}else{
						cb.failed("支付成功，回调失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					cb.failed("回调失败：" + e.getMessage());
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LogUtil.e(TAG, "onErrorResponse:" + error.getMessage());
				cb.failed("回调失败：" + error.getMessage());
			}

		});
		// The request is only queued here, so the pay callback fires later from the listeners
		// above.
		NetWorkVolley.getINSTANCE().addRquest(request);
	}
	
	@Override
	protected HashMap<String, String> ddPayExtr() {
		// This channel adds no extra pay parameters.
		return null;
	}
	
	@Override
	protected void ddDoAfterLogin() {
	}

	@Override
	protected void ddLogOut(SDKInterface.LogoutCallBack cb) {
		cb.succeed();
	}

	@Override
	protected void ddExit(SDKInterface.ExitCallBack cb) {
		// Tells the game to show its own exit view, matching channelHasExistView returning false.
		cb.onGameHasExitView();
	}

	@Override
	protected void ddInitSupportMethods() {
	}
	
	@Override
	public void onResume(Activity activity, SDKInterface.CompleteCallBack completeCallBack) {
		super.onResume(activity, completeCallBack);
	}
	
	@Override
	public void onPause(Activity activity, SDKInterface.CompleteCallBack completeCallBack) {
		super.onPause(activity, completeCallBack);
	}
	
	@Override
	public void onDestroy(Activity activity, SDKInterface.CompleteCallBack completeCallBack) {
		super.onDestroy(activity, completeCallBack);
	}
	
	@Override
	public void onBackPressed(SDKInterface.ExitCallBack exitCallBack) {
		super.onBackPressed(exitCallBack);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data,
			SDKInterface.CompleteCallBack completeCallBack) {
		super.onActivityResult(requestCode, resultCode, data, completeCallBack);
	}
}
