/*
 * Forwards a download-finished broadcast to the music list adapter, passing along the item ID from
 * its mp3Id extra.
 */
package me.dranoro.babymusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadFinishReceiver extends BroadcastReceiver {

	private MusicListAdapter musiclistadapter;
	public static final String ACTION = "me.dranoro.babymusic.DownloadFinishReceiver.finish";

	public DownloadFinishReceiver(MusicListAdapter musiclistadapter) {
		this.musiclistadapter = musiclistadapter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// If the extra is absent, the adapter receives null.
		String mp3Id = intent.getStringExtra("mp3Id");
		musiclistadapter.onDownloadFinish(mp3Id);
	}

}
