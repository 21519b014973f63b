/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.b;

import android.content.Context;

public class a {
	public static boolean Code(Context context) {
		return true;
	}
}
