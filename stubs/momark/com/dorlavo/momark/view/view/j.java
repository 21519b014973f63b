/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.view.view;

import android.os.Handler;

class j extends Handler {
	j(AdView adView) {
	}
}
