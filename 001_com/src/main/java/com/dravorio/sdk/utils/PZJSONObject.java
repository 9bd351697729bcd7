/*
 * Adds nothing to JSONObject except the Serializable marker and a fixed serialVersionUID.
 */
package com.dravorio.sdk.utils;

import java.io.Serializable;

import org.json.JSONObject;

public class PZJSONObject extends JSONObject implements Serializable {

	private static final long serialVersionUID = 2874236481650680414L;
	
}
