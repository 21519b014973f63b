/*
 * Hosts a banner-style ad view whose work is spread over helper classes. Each constructor sets up
 * the task object and exception record, then calls startAd. startAd runs the helper, builds the
 * content view in init, and starts the init thread only for the first instance while the shared
 * static flag is set. sendCommand calls the request code and keeps a clone of a successful result
 * in the static cache, then drives the UI through refreshHandler, removeHandler and failHandler.
 * loadFile streams a file to external storage and reports progress to downloadHandler as messages.
 */
package com.dorlavo.momark.view.view;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorlavo.momark.util.AdViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class AdView extends RelativeLayout {
	/**
	 * Static, so every AdView instance reads and overwrites the same current result; sendCommand
	 * reassigns it and returns it.
	 */
	static com.dorlavo.momark.a.d currentAppInfo;
	/**
	 * 缓存的广告数据
	 */
	static com.dorlavo.momark.a.d cachedAppInfo;
	com.dorlavo.momark.view.c contentView;
	public Context context;
	static com.dorlavo.momark.util.b.a helper = com.dorlavo.momark.util.b.a.Code();
	/**
	 * 异常信息
	 */
	com.dorlavo.momark.a.e exceptionData;
	/**
	 * true：表示需要初始化 false:已经初始化
	 */
	static boolean initFlag = true;
	/**
	 * 初始化线程
	 */
	private l initThread = new l(this);
	/**
	 * 广告数据Handler
	 */
	Handler adHandler = new c(this);
	/**
	 * 下载进度的Handler
	 */
	Handler downloadHandler = new f(this);
	private Runnable commandRunnable = new g(this);

	/**
	 * 刷新view，在广告调度回传线程中使用
	 */
	public Handler refreshHandler = new h(this);

	/**
	 * 移除view，在广告调度回传线程中使用
	 */
	public Handler removeHandler = new i(this);

	/**
	 * 切换失败的wake up
	 */
	public Handler failHandler = new j(this);
	KeyguardManager keyguardManager;
	/**
	 * 刷新线程，负责广告的调度与回传
	 */
	m refreshTask;

	private AdViewListener adViewListener;

	PendingIntent pendingIntent;
	NotificationManager notificationManager;
	Notification notification;
	Intent intent;

	/**
	 * Each constructor creates refreshTask and exceptionData and stores the context before calling
	 * startAd, because startAd and init read these fields.
	 */
	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshTask = new m(this);
		exceptionData = new com.dorlavo.momark.a.e();
		this.context = context;
		startAd();
	}

	public AdView(Context context) {
		super(context);
		this.refreshTask = new m(this);
		this.exceptionData = new com.dorlavo.momark.a.e();
		this.context = context;
		startAd();
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshTask = new m(this);
		this.exceptionData = new com.dorlavo.momark.a.e();
		this.context = context;
		startAd();
	}

	public AdView(Context context, String testPublisherId) {
		super(context);
		refreshTask = new m(this);
		this.exceptionData = new com.dorlavo.momark.a.e();
		this.context = context;
		// Unlike the other constructors, this one passes the given ID to a utility before startAd
		// runs.
		com.dorlavo.momark.util.j.Code(context, testPublisherId);
		startAd();
	}

	@Override
	public void addView(View view) {
		super.addView(view);
	}

	/**
	 * Message codes in this class are 1 for progress with a percent in arg1, 2 for completion and
	 * -1 for failure; the download handler turns these into UI updates.
	 */
	private void postMessage(int msg, int precent) {
		Message message = new Message();
		message.what = msg;
		message.arg1 = precent;
		downloadHandler.sendMessage(message);
	}

	/**
	 * 更新通知栏中的下载进度
	 */
	static void updateProgressNotification(AdView view, int progress) {
		Log.i("momark", ">>>>> ? " + progress);
		// notification, notificationManager and pendingIntent must already be assigned, since this
		// method only reads them; notify uses id 0, so each call replaces the previous progress
		// notification.
		view.notification.setLatestEventInfo(view.context, "正在下载", "当前进度：" + progress + "%",
				view.pendingIntent);
		view.notificationManager.notify(0, view.notification);
	}

	/**
	 * 重置初始化标签，参数不参与判断
	 */
	static void resetInitFlag(boolean flag) {
		initFlag = true;
	}

	static void postToDownloadHandler(AdView view) {
		k task = new k(view);
		view.downloadHandler.post(task);
	}

	/**
	 * 切换成功
	 */
	public void AdViewSwitchedWakeUp() {
		if (this.adViewListener != null) {
			this.adViewListener.onAdViewSwitchedAd(this);
		}
	}

	/**
	 * 获取广告view高度
	 * 
	 * @return
	 */
	public int getAdHeight() {
		return getHeight();
	}

	/**
	 * 获取广告view宽度
	 * 
	 * @return
	 */
	public int getAdWidth() {
		return getWidth();
	}

	public void init() {
		currentAppInfo = com.dorlavo.momark.a.d.Code();
		this.contentView = new com.dorlavo.momark.view.c(this.context, this);

		// The view sets its own layout params as if its parent were a LinearLayout, using a height
		// computed from 50; the content view gets the same height inside this RelativeLayout.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, com.dorlavo.momark.util.g.Code(
				this.context, 50));
		this.setLayoutParams(lp);
		RelativeLayout.LayoutParams params = null;
		int layoutWidth = RelativeLayout.LayoutParams.MATCH_PARENT;
		int layoutHeight = com.dorlavo.momark.util.g.Code(this.context, 50);
		params = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
		// A view can have only one parent, so any existing one is detached before the content view
		// is added here.
		if (this.contentView.getParent() != null) {
			((RelativeLayout) this.contentView.getParent())
					.removeView(this.contentView);
		}
		this.keyguardManager = (KeyguardManager) this.context
				.getSystemService(Context.KEYGUARD_SERVICE);
		this.contentView.Code();
		// The content view starts hidden; the handlers are expected to show it once ad data
		// arrives.
		this.contentView.setVisibility(View.GONE);

		// The content view is added only when this check returns true; otherwise the AdView stays
		// empty.
		if (com.dorlavo.momark.b.a.Code(this.context))
			addView(this.contentView, params);
	}

	/**
	 * 广告切换失败给用户的提示
	 */
	public void ConnectFailedWakeUp() {
		if (this.adViewListener != null)
			this.adViewListener.onConnectFailed(this);
	}

	/**
	 * 下载文件到SD卡，并通过downloadHandler通知下载进度
	 * 
	 * @param url
	 */
	public void loadFile(String url) {
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response;
		FileOutputStream fos = null;
		float count = 0;
		try {
			response = client.execute(get);
			HttpEntity entity = response.getEntity();
			float length = entity.getContentLength();
			InputStream is = entity.getContent();

			if (null != is) {
				File file = new File(Environment.getExternalStorageDirectory(),
						"NightMan.apk");// 目标文件
				fos = new FileOutputStream(file);// 创建写入文件
				byte[] buffer = new byte[1024];// 缓冲字节数组
				int ch = 0;
				while ((ch = is.read(buffer)) != -1) {
					fos.write(buffer, 0, ch);
					count += ch;
					// Percent is computed only when the server sends a length. Example: a length
					// of 2048 with 1024 bytes read gives 50; an unknown length of -1 sends no
					// progress messages.
					if (length > 0)
						postMessage(1, (int) (count * 100 / length));
				}
			}
			// 下载完成的消息
			postMessage(2, 0);
			fos.flush();
			if (fos != null) {
				fos.close();
			}
		} catch (Exception e) {
			// Any failure in the request or write is reported as code -1 instead of being thrown
			// to the caller.
			postMessage(-1, 0);
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
			// Shutting down the connection manager releases the client's connections whether or
			// not the download succeeded.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean gainFocus) {
		// Acts only when the window gains focus; losing focus does nothing, and the refresh is
		// requested with flag 2.
		if (hasWindowFocus()) {
			helper.Code(this.context, this);
			com.dorlavo.momark.util.f.Code("adview.onWindowFocusChanged context="+context+" adview="+this);
			refreshView(2);
		}
	}

	/**
	 * The flag is passed as the message's what to refreshHandler, which decides the action; this
	 * class sends 2 on focus and 0 after a successful command.
	 */
	public void refreshView(int flag) {
		Message msg = new Message();
		msg.what = flag;
		com.dorlavo.momark.util.f.Code("adview.refreshHandler refreshView");
		refreshHandler.sendMessage(msg);
	}

	public void removeView() {
		removeHandler.sendEmptyMessage(0);
	}

	/**
	 * 广告调度与展示回传接口
	 */
	public com.dorlavo.momark.a.d sendCommand() {
		// Both branches make the same request call; the cached branch also starts commandRunnable
		// on a new thread before making it.
		if (cachedAppInfo == null) {
			com.dorlavo.momark.util.f.Code("RefreshThread.run ad command start");
			com.dorlavo.momark.a.c.Code(this.context,
					com.dorlavo.momark.util.d.a,
					com.dorlavo.momark.a.c.Code(this.context), currentAppInfo, this.exceptionData);
			com.dorlavo.momark.util.f.Code("adview.sendCommand null == appInfo");
		} else {
			com.dorlavo.momark.util.f
					.Code("请求广告展示回传接口,服务器验证码="
							+ com.dorlavo.momark.a.d.Code().V
									.V());
			new Thread(this.commandRunnable).start();
			if (cachedAppInfo.V
					.B() != 0) {
				try {
					com.dorlavo.momark.util.f.Code("给masp平台上传广告展示数据");
					
				} catch (Exception e) {

					e.printStackTrace();
					com.dorlavo.momark.util.f.Code("dorlavo", e);
				}
			}
			com.dorlavo.momark.util.f.Code("RefreshThread.run ad command start");
			com.dorlavo.momark.a.c.Code(this.context,
					com.dorlavo.momark.util.d.a,
					com.dorlavo.momark.a.c.Code(this.context), currentAppInfo, this.exceptionData);
			com.dorlavo.momark.util.f.Code(
					"adview.sendCommand null != appInfo");
		}
		currentAppInfo.I.Code(0);
		com.dorlavo.momark.util.f.Code(
				"adview.sendCommand applicationInfo.adBackInfo.getErr()="
						+ currentAppInfo.V
								.C());
		// A zero value here, which the log calls the error code, counts as success; any other
		// value wakes failHandler and hides the content view.
		if (currentAppInfo.V
				.C() == 0) {

			// If exceptions were recorded, they are handed off and cleared, and nothing is cached;
			// only an exception-free success updates the cache and refreshes with flag 0.
			if (this.exceptionData.V() > 0) {
				com.dorlavo.momark.util.f.Code(
						"adview.sendCommand exceptionData.size() > 0");
				this.exceptionData.Code(this.context);
				this.exceptionData.Code();
			} else {
				// The cache holds a clone, so later changes to currentAppInfo do not alter the
				// cached copy.
				cachedAppInfo = (com.dorlavo.momark.a.d)
						currentAppInfo.clone();
				com.dorlavo.momark.util.f.Code(
						"adview.sendCommand exceptionData.size() < 0");
				refreshView(0);
			}
		} else {
			this.failHandler.sendEmptyMessage(0);
			this.contentView.setVisibility(View.GONE);
			com.dorlavo.momark.util.f.V("dorlavo.momark", " 40011:" + "advertise switch error.");
		}
		return currentAppInfo;
	}

	public void setAdViewListener() {
	}

	/**
	 * 设置广告监听器,实现此接口获取广告通知
	 * 
	 * @param adViewListener
	 */
	public void setAdViewListener(AdViewListener adViewListener) {
		this.adViewListener = adViewListener;
	}

	/**
	 * 设置初始化标签，true表示需要初始化，false表示已经初始化
	 * 
	 * @param initFlag
	 */
	public void setInitFlag(boolean initFlag) {
		// Sets the shared static flag for all instances, then notifies the helper.
		AdView.initFlag = initFlag;
		helper.V();
	}

	/**
	 * 开始初始化广告
	 */
	public void startAd() {
		helper.Code(this.context, this);
		init();
		// The flag is cleared before the thread starts, so further AdViews created later skip this
		// block.
		if (initFlag) {
			initFlag = false;
			startInitThread();
		}
	}

	/**
	 * 开始广告初始化线程
	 */
	public void startInitThread() {
		// Guards against starting the same thread object twice while it is still running.
		if (!this.initThread.isAlive()) {
			this.initThread.start();
		}
	}

}
