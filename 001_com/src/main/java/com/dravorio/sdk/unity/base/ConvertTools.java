/*
 * Builds the JSON payloads handed to Unity. Each format method creates a fresh object in the
 * shared json field, adds the result fields, always finishes with "code" and "message", and
 * returns that same object. Optional data (a user, products, friends) is added only when present,
 * so readers must treat those keys as possibly absent. A JSONException is printed and the partly
 * built object is still returned.
 */
package com.dravorio.sdk.unity.base;

import com.dravorio.sdk.account.PZUserInfo;
import com.dravorio.sdk.facebook.PZFacebookHelper;
import com.dravorio.sdk.payment.PZOrder;
import com.dravorio.sdk.payment.PZProduct;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConvertTools {

	/**
	 * Reassigned by every format method, so a returned object is replaced in this field as soon as
	 * another format call runs on the same instance.
	 */
	protected JSONObject json;
	private JSONObject userSocial;
	private JSONObject user;

	/**
	 * With a null pzInfo the result holds only code and message: code 0 and "ok" give
	 * {"code":0,"message":"ok"}. When the user has no Facebook data, "facebook" is still written,
	 * as an empty object.
	 */
	protected JSONObject formatUserInfoResult(int code, String msg, PZUserInfo pzInfo) {

		try {

			json = new JSONObject();

			if (pzInfo != null) {

				userSocial = new JSONObject();

				if (pzInfo.getFacebookSocialData() != null) {

					userSocial.put("openId",
							pzInfo.getFacebookSocialData().getId());
					userSocial.put("nickname",
							pzInfo.getFacebookSocialData().getName());
					userSocial.put("avatarUrl",
							pzInfo.getFacebookSocialData().getAvatar());
					userSocial.put("email",
							pzInfo.getFacebookSocialData().getEmail());
				}

				user = new JSONObject();
				user.put("clientId", pzInfo.getClientId());
				user.put("userId", pzInfo.getUserId());
				user.put("token", pzInfo.getSessionKey());
				user.put("createTime", pzInfo.getUserIdCreateTs());
				user.put("facebook", userSocial);
				json.put("user", user);
			}

			json.put("code", code);
			json.put("message", msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Drops the references to this user's objects once they are nested in json, so the helper
		// fields hold nothing between calls.
		userSocial = null;
		user = null;

		return json;

	}

	protected JSONObject formatProducts(int code, String msg,
			List<PZProduct> products) {
		try {

			json = new JSONObject();

			// A null or empty list leaves out the "products" key rather than writing an empty
			// array; formatFriends applies the same rule to "friends".
			if (products != null && products.size() > 0) {

				JSONArray jsonArray = new JSONArray();

				for (PZProduct productObject : products) {

					JSONObject product = new JSONObject();

					product.put("productId", productObject.getProductId());
					product.put("title", productObject.getTitle());
					product.put("description", productObject.getDescription());
					product.put("currency", productObject.getCurrency());
					product.put("price", productObject.getPrice());
					product.put("amount", productObject.getAmount());

					jsonArray.put(product);
				}

				json.put("products", jsonArray);
			}

			json.put("code", code);
			json.put("message", msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	protected JSONObject formatOrder(int code, String msg,  PZOrder pzOrder) {
		try {

			json = new JSONObject();

			json.put("code", code);
			json.put("message", msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}


	protected JSONObject formatFriends(int code, String msg,List<PZFacebookHelper.FBFriendInfo> friends) {
		try {
			json = new JSONObject();
			if (friends != null && friends.size() > 0) {

				JSONArray jsonArray = new JSONArray();
				for (PZFacebookHelper.FBFriendInfo friendInfo : friends) {

					JSONObject friend = new JSONObject();

					friend.put("openId", friendInfo.getId());
					friend.put("nickname", friendInfo.getName());
					friend.put("avatarUrl", friendInfo.getAvatar());

					jsonArray.put(friend);
				}

				json.put("friends", jsonArray);
			}

			json.put("code", code);
			json.put("message", msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}
	
	/**
	 * Returns the serialized string rather than the object, for callers that pass it straight to
	 * Unity.
	 */
	protected String formatMessage(int code, String msg) {
		try {

			json = new JSONObject();

			json.put("code", code);
			json.put("message", msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json.toString();
	}

}
