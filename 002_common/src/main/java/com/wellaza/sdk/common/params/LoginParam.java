/*
 * Holds a device id and app key, set together by setBasicParams; both stay null until then, and
 * toString prints them as plain text.
 */
package com.wellaza.sdk.common.params;

/**
 * The common channel's login parameters: this device's id and the app key.
 */
public class LoginParam {

	private String deviceId;
	private String appKey;

	public void setBasicParams(String deviceId, String appKey) {
		this.deviceId = deviceId;
		this.appKey = appKey;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getAppKey() {
		return appKey;
	}

	@Override
	public String toString() {
		return "LoginParam{deviceId=" + deviceId + ", appKey=" + appKey + "}";
	}
}
