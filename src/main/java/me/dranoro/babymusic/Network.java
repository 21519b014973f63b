/*
 * Reports whether the device's active network is a connected Wi-Fi link, by reading the active
 * NetworkInfo from the connectivity system service.
 */
package me.dranoro.babymusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态检测
 */
public class Network {
	//当前网络为已连接的wifi时返回true
	public boolean isWifiActive(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null info means no network is active, so it must be checked before getType() is read.
		return info != null && info.getType() == ConnectivityManager.TYPE_WIFI
				&& info.isConnected();
	}
}
