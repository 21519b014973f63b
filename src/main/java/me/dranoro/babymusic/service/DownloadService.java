/*
 * Runs each requested song download on its own thread and mirrors its progress in a status-bar
 * notification. onStart builds a DownloadInfo keyed by the song id, records it in both the
 * instance map and the static id list, starts a DownloadThread and posts the first notification.
 * The thread reports progress and completion as messages to a Handler made on the main thread, so
 * notification updates and removal from both lists happen there. Broadcast receivers let other
 * components cancel a download by id or ask for the ids in progress, and the service stops itself
 * once its count of unfinished downloads reaches zero.
 */
package me.dranoro.babymusic.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.dranoro.babymusic.AppConstant;
import me.dranoro.babymusic.BabyMusic;
import me.dranoro.babymusic.CancelActionReceiver;
import me.dranoro.babymusic.DownloadFinishReceiver;
import me.dranoro.babymusic.DownloadingReceiver;
import me.dranoro.babymusic.Mp3Info;
import me.dranoro.babymusic.R;
import me.dranoro.babymusic.download.FileUtils;
import me.dranoro.babymusic.download.HttpDownloader;

/**
 * 下载后台服务类
 */
public class DownloadService extends Service implements Handler.Callback
{
	private MyBroadcast myBroadcast = new MyBroadcast();	//自定义广播类
	private RequestBroadcast requestBroadcast = new RequestBroadcast();	//自定义请求下载队列的接收广播类
	private int download_id = 1;	//下载ID，每次按顺序叠加
	private Handler myHandler = null;	//自制处理器
	public static final String ACTION = "me.dranoro.babymusic.service.DownloadService.cancel";	//Intent Action
	private final int DOWNLOAD_FINISH = 1;	//下载线程结束的传递消息what值
	private final int DOWNLOAD_UPDATE = 2;	//下载过程中更新预知条的传递消息what值
	/**
	 * Static so isDownloading can be asked without a service instance; it holds the same ids as
	 * downloadingInfo, added in onStart and removed when the finish message is handled.
	 */
	private static ArrayList<String> downloadItems = new ArrayList<String>();	//下载中队列
	private Context context = null;	//上下文
	private BabyMusic bm = null;	//MainActivity的对象
	/**
	 * Keyed by song id; a key present here makes onStart turn away a repeat request for the same
	 * song.
	 */
	private HashMap<String, DownloadInfo> downloadingInfo = new HashMap<String, DownloadInfo>();	//下载信息队列
	/**
	 * 自定义下载线程类
	 */
	class DownloadThread implements Runnable, HttpDownloader.ProgressCallback
	{
		private DownloadInfo info = null;	//该下载线程对应的下载信息对象
		private int totalSize;	//沿文件总长
		/**
		 * Running total of the chunk sizes that progress has received so far.
		 */
		private int currentSize;	//当前已下载的长度

		/**
		 * 类构造
		 * @param info DownloadInfo对象
		 */
		public DownloadThread(DownloadInfo info)
		{
			this.info = info;
			this.info.currentPercent = 0;
			// Throws NumberFormatException if the size string is not a plain decimal integer, and
			// the exception leaves onStart before the thread is started.
			this.totalSize = Integer.parseInt(info.mp3Info.getMp3Size());
			Log.d("mp4size===>", String.format("string mp4size = %s, int mp4totalsize = %d", info.mp3Info.getMp3Size(), this.totalSize));
			this.currentSize = 0;
		}

		/**
		 * 进度监听回调函数
		 * @param size
		 */
		@Override
		public void progress(int size)
		{
			this.currentSize = this.currentSize + size;
			// The long cast avoids int overflow: 30,000,000 bytes times 100 is 3,000,000,000,
			// above the int limit; with 1,500,000 of 3,000,000 bytes done the result is
			// 150,000,000 / 3,000,000 = 50.
			int _progress = (int) ((long) this.currentSize * 100 / this.totalSize);	//计算当前百分比（int）
			// A message goes out only when the whole percent rises, so many small chunks inside
			// the same percent cause no redraw.
			if (_progress > this.info.currentPercent)
			{
				Log.d("DownloadThread progress", String.format("total=%d,size=%d,currentSize=%d,progress=%d", totalSize, size, currentSize, _progress));
				info.currentPercent = _progress;
				// Drops update messages still queued, so the handler does not redraw percentages
				// that are already out of date.
				myHandler.removeMessages(DOWNLOAD_UPDATE);	//移除已有的自定义消息
				myHandler.obtainMessage(DOWNLOAD_UPDATE, this.info).sendToTarget();	//发送消息给处理器，用于处理预知条
			}
		}

		@Override
		public void run()
		{
			Log.d("Thread--->", "" + Thread.currentThread().getId());
			HttpDownloader httpDownloader = new HttpDownloader();
			// Blocks this worker thread for the whole transfer; the returned code becomes the
			// status that notifyFinishDownload reads.
			int result = httpDownloader.downFile(this.info.mp3Info, dir, this);
			this.info.status = result;
			// Completion is handed to the main thread, which owns the maps and the notifications.
			myHandler.obtainMessage(DOWNLOAD_FINISH, this.info).sendToTarget();	//发送消息给处理器，用于处理Notification的显示与消息通知
		}
	}

	/**
	 * 自定义广播类
	 */
	class MyBroadcast extends BroadcastReceiver
	{
		/**
		 * 接收到广播时触发的事件
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String mp3Id = intent.getStringExtra("mp3Id");	//获取传递参数
			if(intent.getAction().equals(ACTION))	//判断广播类型
			{
				cancelDownload(mp3Id);	//执行取消下载
				Log.d("DownloadService broadcast", "send broadcast ok");
			}
		}
	}

	/**
	 * 自定义Request广播类，用于接收下载队列列表
	 */
	class RequestBroadcast extends BroadcastReceiver
	{
		/**
		 * 接收到广播时触发的事件
		 * @param context Context
		 * @param intent Intent
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(BabyMusic.SEND_REQUEST))
			{
				Log.d("DownloadService", "request received");
				Bundle bundle = new Bundle();
				// Replies with the ids of running downloads, under the key StringArray in both the
				// bundle and the intent extra.
				bundle.putStringArrayList("StringArray", downloadItems);
				Intent sendback_intent = new Intent();
				sendback_intent.setAction(DownloadingReceiver.ACTION);
				sendback_intent.putExtra("StringArray", bundle);
				context.sendBroadcast(sendback_intent);
			}
		}
	}

	/**
	 * 方法重定义
	 * @param intent Intent
	 * @param startId int
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// A sticky restart after the process was killed brings no intent and no download to resume.
		if (intent == null)
			return;
		// Counts each accepted request; notifyFinishDownload lowers it and stops the service at
		// zero.
		serviceCount++;
		Log.d("DownloadService--", "" + serviceCount);
		Mp3Info mp3Info = (Mp3Info) intent.getSerializableExtra("mp3Info");
		Context context = this.getApplicationContext();
		// Example: a second request for a song whose first download is still running lands here,
		// shows a toast and starts nothing.
		if (downloadingInfo.containsKey(mp3Info.getId()))	//检测该条下载之前是否已存在
		{
			serviceCount--;	//重复的请求不启动新的下载，不计入服务计数
			Toast toast = Toast.makeText(context, "此歌曲正在下载中，请稍等...", Toast.LENGTH_SHORT);
			toast.show();
		}
		else
		{
			Intent cancel_intent = new Intent();
			cancel_intent.setAction(CancelActionReceiver.ACTION);
			cancel_intent.putExtra("mp3Id", mp3Info.getId());
			// Sends the song id to CancelActionReceiver before the download begins.
			context.sendBroadcast(cancel_intent);
			Log.d("Service", mp3Info.toString());
			DownloadInfo downInfo = new DownloadInfo();
			downInfo.mp3Info = mp3Info;
			downInfo.remoteViews = new RemoteViews(getPackageName(), R.layout.notification);	//此为Notification对应的自定义视图
			// The id is also the notification id, so progress updates and the final result replace
			// the same status-bar entry.
			downInfo.downloadId = createDownloadId();
			downloadingInfo.put(mp3Info.getId(), downInfo);	//向下载信息列表中添加
			downloadItems.add(mp3Info.getId());	//向下载队列列表中添加
			// Made here on the main thread, so handleMessage runs there; a new one is made on each
			// accepted request.
			myHandler = new Handler(this);	//初始化处理器
			DownloadThread downloadThread = new DownloadThread(downInfo);
			registerReceiver(myBroadcast, new IntentFilter(ACTION));
			registerReceiver(requestBroadcast, new IntentFilter(BabyMusic.SEND_REQUEST));
			Thread thread = new Thread(downloadThread);
			thread.start();
			// The handler cannot process the thread's messages until onStart returns on the main
			// thread, so info.notification is set before the first update uses it.
			notifyStartDownload(downInfo);
		}
	}

	/**
	 * 该歌曲是否正在下载
	 * @param mp3Id 歌曲Id
	 */
	public static boolean isDownloading(String mp3Id)
	{
		// True from the start request until the finish message is handled, including while a
		// cancelled download is still running down.
		return downloadItems.contains(mp3Id);
	}

	/**
	 * 创建一个新的下载ID
	 * @return
	 */
	protected int createDownloadId()
	{
		// Post-increment: the first id returned is 1, the next 2, and so on for the life of this
		// service instance.
		return download_id++;
	}

	/**
	 * 初始下载的的Notification显示
	 * @param info DownloadInfo对象
	 */
	public void notifyStartDownload(DownloadInfo info)
	{
		//获得Notification的管理器
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//构造一个新的Notification对象
		Notification notification = new Notification(android.R.drawable.stat_sys_download, "", System.currentTimeMillis());
		//获取上下文
		Context context = this.getApplicationContext();
		//构造一个意图
		Intent intent = new Intent();
		//设置要启动的Activity
		intent.setClass(context, BabyMusic.class);
		//构造一个PendingIntent对象
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//Notification显示的文字
		String msg = String.format("歌曲:%s 正在下载中...", info.mp3Info.getMp3Name());
		// The same RemoteViews object stays in info, so later updates change this notification's
		// view and post it again.
		notification.contentView = info.remoteViews;	//为该Notification对象设定自定义视图
		info.remoteViews.setTextViewText(R.id.title, msg);	//标题初始值
		info.remoteViews.setProgressBar(R.id.progress, 100, 0, false);	//最大进度100，进度0
		info.remoteViews.setTextViewText(R.id.progress_text, "0%");	//初始百分数值
		//初始化该Notification的PendingIntent对象
		notification.contentIntent = pendingIntent;
		// handleMessage posts this stored object again on each progress update.
		info.notification = notification;	//设定下载信息对象对应的notification
		//在通知栏上显示Notification
		nm.notify(info.downloadId, notification);
	}

	/**
	 * 下载结束之后的Notification设置
	 * @param info DownloadInfo对象
	 */
	public void notifyFinishDownload(DownloadInfo info)
	{
		int iconId;	//图标ID
		String result;	//返回结果值
		// Status comes from downFile: 0 or 1 counts as success, any other value as failure.
		switch(info.status)
		{
			case 0:
			case 1:	//如果正常运行
				iconId = android.R.drawable.stat_sys_download_done;
				result = "下载成功!";
				break;
			default:	//如果运行出错
				iconId = android.R.drawable.stat_sys_download_done;
				result = "下载失败！";
				// On failure the partial file is removed; its path is the external storage root,
				// the dir subfolder and the song id with an .mp4 extension.
				String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;	//SDCard根路径
				File temp_file = new File(SDCardRoot + dir + File.separator + info.mp3Info.getId() + ".mp4");
				temp_file.delete();
				Log.d("DownloadService--", "uncomplete file ==" + temp_file);
				break;
		}
		//Notification显示的文字
		String msg = String.format("歌曲:%s %s", info.mp3Info.getMp3Name(), result);
		//获得Notification的管理器
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		//构造一个新的Notification对象
		Notification notification = new Notification(iconId, result, System.currentTimeMillis());
		//设置Notification的标志
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		//获取上下文
		Context context = this.getApplicationContext();
		//构造一个意图
		Intent intent = new Intent();
		//设置要启动的Activity
		intent.setClass(context, BabyMusic.class);
		//跳转参数
		Bundle bundle = new Bundle();
		// The message travels in the intent extras under the key info, for the activity opened
		// from the notification.
		bundle.putString("info", msg);
		// With downloadId as the PendingIntent request code, each finished download keeps its own
		// extras instead of FLAG_UPDATE_CURRENT writing over another's.
		intent.putExtras(bundle);
		//在新任务中启动，并清除栈中其上的Activity
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		//构造一个PendingIntent对象
		PendingIntent pendingIntent = PendingIntent.getActivity(context, info.downloadId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		//初始化该Notification的PendingIntent对象
		notification.setLatestEventInfo(context, "宝宝儿歌", msg, pendingIntent);
		//在通知栏上显示Notification
		nm.notify(info.downloadId, notification);
		//结束服务
		serviceCount--;
		Log.d("DownloadService---", "serviceCount==" + serviceCount);
		// Example: two running downloads give a count of 2; the first finish leaves 1 and the
		// service stays, the second brings it to 0 and stopSelf ends it.
		if (serviceCount == 0)
		{
			this.stopSelf();
			Log.d("DownloadService---", "stopService sucess");
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started; returning null refuses binding.
		return null;
	}

	/**
	 * 处理器
	 * @param msg Message
	 * @return boolean
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Both message kinds carry the DownloadInfo of their download as obj.
		DownloadInfo info = (DownloadInfo)msg.obj;	//获取传递参数
		switch (msg.what)	//判断what值
		{
			case DOWNLOAD_FINISH:	//如果线程运行结束
				// Removal comes before notifyFinishDownload, so the same song can be requested
				// again as soon as the finish is handled.
				downloadingInfo.remove(info.mp3Info.getId());	//从下载信息列表中移除
				downloadItems.remove(info.mp3Info.getId());	//从下载队列列表中移除
				notifyFinishDownload(info);	//在通知提示列表中显示下载结束信息
				Intent intent = new Intent();
				intent.setAction(DownloadFinishReceiver.ACTION);
				intent.putExtra("mp3Id", info.mp3Info.getId());
				getApplicationContext().sendBroadcast(intent);
				break;
			case DOWNLOAD_UPDATE:	//如果是更新预知条的消息
				Log.d("update download", "="+ info.currentPercent + "%");
				// Draws from info.currentPercent, which the worker thread may have raised again
				// since the message was sent.
				info.remoteViews.setProgressBar(R.id.progress, 100, info.currentPercent, false);	//更新进度条
				info.remoteViews.setTextViewText(R.id.progress_text, info.currentPercent + "%");	//更新百分比数字
				//获得Notification的管理器
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Posting under the same id replaces the existing entry instead of adding a new
				// one.
				nm.notify(info.downloadId, info.notification);	//在通知栏上显示Notification
				break;
		}
		return true;
	}

	/**
	 * 取消下载
	 * @param mp3Id  歌曲Id
	 */
	public void cancelDownload(String mp3Id)
	{
		Log.d("DownloadService-- cancelDownload", "mp3Id ==" + mp3Id);
		// Unknown or already finished ids are ignored.
		if (downloadingInfo.containsKey(mp3Id))
		{
			DownloadInfo info = downloadingInfo.get(mp3Id);
			Log.d("DownloadService === info ", "info to cancel == " + info);
			// Only marks the shared Mp3Info; nothing here stops the thread, which ends when
			// downFile returns and then goes through the normal finish path.
			info.mp3Info.setIsCancel(true);
		}
	}

	@Override
	public void onDestroy() {
		this.unregisterReceiver(myBroadcast);
		this.unregisterReceiver(requestBroadcast);
		super.onDestroy();
	}

	/**
	 * Subfolder used both as the target passed to downFile and to rebuild the partial file's path
	 * on failure.
	 */
	private String dir = AppConstant.URL.BASE_DIR;	//存放音乐的SDCard目录中的子目录名称
	/**
	 * Number of accepted downloads not yet finished.
	 */
	private int serviceCount = 0;
	String resultMessage = null;
	FileUtils fu = new FileUtils();
}
