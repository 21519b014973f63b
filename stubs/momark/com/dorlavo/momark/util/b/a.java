/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.util.b;

import android.content.Context;

import com.dorlavo.momark.view.view.AdView;

public class a {
	private static final a instance = new a();

	public static a Code() {
		return instance;
	}

	public void Code(Context context, AdView adView) {
	}

	public void V() {
	}
}
