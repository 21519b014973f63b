/*
 * Shows a grid of music items whose adapter is filled first from the SD card and then from the
 * server. Broadcast receivers pass finish, cancel and progress events to the same adapter. The
 * finish and cancel receivers live from onCreate to onDestroy, while the progress receiver lives
 * from onResume to onPause. On resume, the activity checks whether the download service is running
 * and, if it is, broadcasts a request so progress can be resent.
 */
package me.dranoro.babymusic;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.GridView;
import android.widget.Toast;

import com.dorlavo.momark.AdManager;

import java.util.List;

public class BabyMusic extends Activity {
	private MusicListAdapter adapter;
	private DownloadFinishReceiver receiver;
	private CancelActionReceiver cancel_receiver;
	private DownloadingReceiver download_receiver;
	private Toast toast;
	public static final String SEND_REQUEST="me.dranoro.babymusic.BabyMusic.sendrequest";
	
	static{
		// The static block runs once when the class loads, so the ad manager is set up before any
		// activity instance is created.
		String appId = "YOUR_APP_ID";
		String devId = "YOUR_DEV_ID";
		AdManager.init(appId, devId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	
		// Get the GridView
		GridView gridview = (GridView) findViewById(R.id.gridview);

		adapter = new MusicListAdapter(this);
		gridview.setAdapter(adapter);
		// Stored items are loaded before the server request, so the grid has content while the
		// update runs.
		adapter.initDataFromSDCard();

		adapter.loadDataFromServer();

		gridview.setOnItemClickListener(adapter);
		// register DownloadFinish Receiver
		receiver = new DownloadFinishReceiver(adapter);
		registerReceiver(receiver, new IntentFilter(
				DownloadFinishReceiver.ACTION));
		// register cancel action Receiver
		cancel_receiver = new CancelActionReceiver(adapter);
		registerReceiver(cancel_receiver, new IntentFilter(
				CancelActionReceiver.ACTION));
		toast = Toast.makeText(this, "正在更新视频库...", Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onPause() {
		// Unregistered here because onResume registers a new receiver each time, which keeps the
		// registrations paired.
		unregisterReceiver(download_receiver);
		super.onPause();
	}

	@Override
	public void onResume() {	
		Log.d("BabyMusic", "OnResume");
		ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);   
		// Only up to 30 running services are returned, so a service beyond that limit would not be
		// found.
		List<ActivityManager.RunningServiceInfo> mServiceList = mActivityManager.getRunningServices(30);       
		String ServiceName= getServiceClassName(mServiceList);
		
		boolean serviceStarted=MusicServiceIsStart(mServiceList,"me.dranoro.babymusic.service.DownloadService");
		
		Log.d("BabyMusic ServiceName", "if stated =="+serviceStarted+"....ServiceName in Application=="+ServiceName);
		
		// register Downloading Music Receiver
		download_receiver = new DownloadingReceiver(adapter);
		registerReceiver(download_receiver, new IntentFilter(
				DownloadingReceiver.ACTION));
		
		if(serviceStarted){	
			Intent i=new Intent();
			i.setAction(SEND_REQUEST);
			i.putExtra("send", "ok");
			sendBroadcast(i);
		}
		super.onResume();
	}

	/**
	 * Scans for an exact class-name match and stops at the first hit; an empty list yields false.
	 */
	private boolean MusicServiceIsStart(List<ActivityManager.RunningServiceInfo> mServiceList,
			String string) {
		boolean isStart=false;
		for(int i=0;i<mServiceList.size();i++){
			if(string.equals(mServiceList.get(i).service.getClassName())){
				isStart=true;
				break;
			}
		}
		return isStart;
	}

	/**
	 * Builds a newline-separated list of service class names, used only for logging; an empty list
	 * yields an empty string.
	 */
	private String getServiceClassName(List<ActivityManager.RunningServiceInfo> mServiceList) {
		String ServiceName="";
		for(int i=0;i<mServiceList.size();i++){
			ServiceName=ServiceName+mServiceList.get(i).service.getClassName()+"\n";
		}
		return ServiceName;
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		unregisterReceiver(cancel_receiver);
		super.onDestroy();
	}
}
