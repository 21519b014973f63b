/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.a;

import android.content.Context;

public class e {
	public int V() {
		return 0;
	}

	public void Code(Context context) {
	}

	public void Code() {
	}
}
