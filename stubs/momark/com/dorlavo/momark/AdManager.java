/** Stand-in for the ad SDK, which can't be had here: no ad is requested or served. */
package com.dorlavo.momark;

public class AdManager {
	public static void init(String appId, String devId) {
	}
}
