/*
 * A ConfigReader for the common channel that only passes its context to the core reader.
 */
package com.wellaza.sdk.common;

import android.content.Context;

import com.wellaza.sdk.core.config.ConfigReader;

/**
 * The common channel's config reader: the core's reader of the app's settings.
 */
public class commonConfigReader extends ConfigReader {

	public commonConfigReader(Context context) {
		super(context);
	}
}
