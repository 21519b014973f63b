/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.view.view;

class l extends Thread {
	l(AdView adView) {
	}
}
