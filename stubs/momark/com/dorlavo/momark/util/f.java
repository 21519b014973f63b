/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.util;

import android.util.Log;

public class f {
	public static void Code(String msg) {
		Log.d("momark", msg);
	}

	public static void Code(String tag, Throwable e) {
		Log.e(tag, "", e);
	}

	public static void V(String tag, String msg) {
		Log.e(tag, msg);
	}
}
