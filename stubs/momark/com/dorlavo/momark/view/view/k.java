/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark.view.view;

class k implements Runnable {
	k(AdView adView) {
	}

	@Override
	public void run() {
	}
}
