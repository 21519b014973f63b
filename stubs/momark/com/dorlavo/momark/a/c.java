/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.a;

import android.content.Context;

public class c {
	public static String Code(Context context) {
		return "";
	}

	public static void Code(Context context, String url, String params, d appInfo, e exceptionData) {
	}
}
