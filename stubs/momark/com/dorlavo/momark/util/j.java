/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.util;

import android.content.Context;

public class j {
	public static void Code(Context context, String testPublisherId) {
	}
}
