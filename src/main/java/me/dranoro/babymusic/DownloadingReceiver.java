/*
 * Receives download progress broadcasts and passes the list of in-progress item strings to the
 * music list adapter.
 */
package me.dranoro.babymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class DownloadingReceiver extends BroadcastReceiver {

	private MusicListAdapter musiclistadapter;
	public static final String ACTION = "me.dranoro.babymusic.DownloadingReceiver.accept";

	public DownloadingReceiver(MusicListAdapter musiclistadapter) {
		this.musiclistadapter = musiclistadapter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Both the bundle extra and the list inside it use the key "StringArray", so senders must
		// nest the list the same way.
		Bundle bundleExtra = intent.getBundleExtra("StringArray");
		ArrayList<String> arrayList = bundleExtra.getStringArrayList("StringArray");
		musiclistadapter.onAcceptDownloading(arrayList);
	}

}
