/*
 * Keeps the song entries behind a list view and hands each one to a MusicListItem row. Entries are
 * loaded from the saved list file on external storage by initDataFromSDCard. loadDataFromServer
 * fetches the remote list text on a worker thread, and handleMessage receives it on the Handler's
 * thread and appends entries with new ids. analysisList turns each comma-separated line into an
 * Mp3Info, setting its status by comparing the local file length with the listed size. Download
 * callbacks change status and cancel flags and then notify the registered observers. Clicks either
 * play a complete file or start DownloadService, asking first when wifi is not active.
 */
package me.dranoro.babymusic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import me.dranoro.babymusic.download.FileUtils;
import me.dranoro.babymusic.download.HttpDownloader;
import me.dranoro.babymusic.service.DownloadService;

/**
 * 用于生成MusicList的适配器
 */
public class MusicListAdapter implements ListAdapter, Handler.Callback,
		AdapterView.OnItemClickListener {

	/**
	 * musicinfos gives the row order and mp3map indexes the same objects by id, so a change made
	 * through an id lookup shows up in the rows.
	 */
	private ArrayList<Mp3Info> musicinfos = new ArrayList<Mp3Info>();
	private HashMap<String, Mp3Info> mp3map = new HashMap<String, Mp3Info>();
	/**
	 * Filled by the list view through registerDataSetObserver; notifyDataChanged calls onChanged
	 * on each of them.
	 */
	private ArrayList<DataSetObserver> observers = new ArrayList<DataSetObserver>();
	private String TAG = "MusicListAdapter--";
	
	
	private Context context;// 上下文

	private final String dir = AppConstant.URL.BASE_DIR;
	
	private String fileName = AppConstant.URL.MUSIC_LIST;
	
/**
 * Remote list location, built from the base directory and the list file name and fetched by
 * loadDataFromServer.
 */
private final String txturl = "http://musicres.example/"+dir+"/"+fileName; 

	public MusicListAdapter(Context context) {
		this.context = context;
	}
	//通知数据已更新
	public void notifyDataChanged(){
		Log.d("MusicListAdapter notifyDataChanged",String.format("musicinfos size = %d", musicinfos.size()));
		for(int i = 0; i < observers.size(); i++){

			Log.d("MusicListAdapter notifyDataChanged",String.format("observer.onChanged i=%d",i));
			observers.get(i).onChanged();
		}
		
	}
	
	//下载结束
	public void onDownloadFinish(String mp3Id){
		// An id with no entry changes nothing, but observers are still notified below.
		Mp3Info info = mp3map.get(mp3Id);

		if(info != null){
			// The cancel button is hidden once the download ends, whether or not the file is
			// complete.
			info.setCanCancel(false);
			
			//检测文件是否下载完整，如果完整，更新列表，否则不更新列表
			
				String SDCardRoot = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + File.separator;
				// 打开文件
				File file = new File(SDCardRoot + dir + File.separator
						+ mp3Id + ".mp4");
				// The file counts as complete only when its byte length equals the listed size
				// exactly; otherwise the status is left as it was. A non-numeric size makes
				// parseInt throw.
				if(info.isExist()&& file.length() == Integer.parseInt(info.getMp3Size())){
			
					info.setMp3Status("[已下载]");
					
					// 信息提示
					Toast toast = Toast.makeText(context, "下载成功，点击播放",
							Toast.LENGTH_SHORT);
					toast.show();
				}
		}
		
		notifyDataChanged();
	}
	//未下载的条目标记为可取消
	public void onCancelDownload(String mp3Id){
		Mp3Info info = mp3map.get(mp3Id);
		// Only entries still marked as not downloaded get the cancel button.
		if(info!=null && "[未下载]".equals(info.getMp3Status())){
			info.setCanCancel(true);
		}
		notifyDataChanged();
	}
	//接收正在下载的条目
	public void onAcceptDownloading(ArrayList<String> downloadingItems){
		// Every id is passed through onCancelDownload, so observers are notified once per id.
		int array_size = downloadingItems.size();
		if(array_size == 0){
			Log.d("MusicListAdapter","the size of downloading is 0");
		}else{
			for(int i = 0; i < array_size; i++){
				onCancelDownload(downloadingItems.get(i));
			}		
		}	
	}

	@Override
	public boolean handleMessage(Message msg) {
		
		// 此处 Message执行的是下载音乐信息更新列表
		try{

			// obj is the downloaded text, or null when the fetch failed; for null, data.split
			// throws inside parseMp3InfoSet, which returns null, so the error branch runs.
			String result = (String) msg.obj;
			ArrayList<Mp3Info> music_list = parseMp3InfoSet(result);
			if (result != null && music_list!= null) {

			
			// 将新的music_list的item增加到map和list中
				FileUtils fu = new FileUtils();
			for(int i = 0; i < music_list.size(); i++){
				Mp3Info info = music_list.get(i);
				// Ids already present are skipped, so a repeated fetch keeps the existing entries
				// and their status. New entries are appended at the end and saved with
				// saveSongInfo.
				if(!mp3map.containsKey(info.getId())){
					musicinfos.add(info);
					mp3map.put(info.getId(), info);
					
					//手机存储
					
			 		fu.saveSongInfo(info);
			 		
			
				}
			}
			notifyDataChanged();
			Log.d("MusicListAdapter--webmusicinfs===>",musicinfos.toString());
			Log.d("MusicListAdapter--notifyDataChanged", "true");
			}else{
				Log.d("MusicListAdapter handleMessage", "网络出错 result=null");
				Toast toast = Toast.makeText(context, "网络错误，无法更新歌曲列表",
						Toast.LENGTH_LONG);
				toast.show();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		// Returns true on every path, including after an exception, so the message counts as
		// handled.
		return true;

		
	}

	// 按行解析文本列表
	protected ArrayList<Mp3Info> parseMp3InfoSet(String data) {

		ArrayList<Mp3Info> list;
		try {
			FileUtils fu = new FileUtils();
			String SDCardRoot = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + File.separator;
			list = new ArrayList<Mp3Info>();
			// Lines are split on "\n". Only lines whose fourth comma field contains 'b' are kept:
			// "a1,Song,1024,b" is parsed, while "a1,Song,1024,x" is dropped. A line with fewer
			// than four fields throws, and the whole result becomes null.
			String[] Items = data.split("\n");
			for (int i = 0; i < Items.length; i++) {
				// 只保留第四列含有字母b的条目

				if (Items[i].split(",")[3].indexOf('b') != -1) {
					
					Mp3Info mp3Info = analysisList(Items[i], SDCardRoot);
					if (mp3Info != null) {
						list.add(mp3Info);
					}
				}
			}
			Log.d("MusicListAdapter--music_info==", list.toString());
		} catch (Exception e) {
			// Any failure discards the whole list, not only the bad line.
			list = null;
			e.printStackTrace();
		}
		return list;
	}
	
	//通过分析txt解析成mp3info对象
	private Mp3Info analysisList(String music,String sdcardroot){
		Mp3Info mp3Info = new Mp3Info();
		// Field 0 is the id and is also used as the image name, field 1 is the name, and field 2
		// is the size in bytes. The fourth field is not read here.
		String[] detail = music.split(",");
		//解析出目标视频信息
		mp3Info.setId(detail[0]);
		//视频名
		mp3Info.setMp3Name(detail[1]);
		//视频大小
		mp3Info.setMp3Size(detail[2]);
		//截图名
		mp3Info.setMp3Album(detail[0]);
		mp3Info.setCanCancel(false);
		mp3Info.setIsCancel(false);
		//检测sd卡是否有此记录
		File file = new File(sdcardroot + dir + File.separator
				+ detail[0] + ".mp4");
		File baseDir = new File(sdcardroot + dir);
		// The id is resolved against the base directory both as "<id>.mp4" and on its own. If
		// either canonical path falls outside that directory, as an id such as "../x" would, the
		// entry is skipped.
		if (!isInsideDir(baseDir, file)
				|| !isInsideDir(baseDir, new File(baseDir, detail[0]))) {
			Log.d("MusicListAdapter--skip entry", detail[0]);
			return null;
		}
		// A non-numeric size throws here, and the exception reaches the caller's catch.
		int mp4size = Integer.parseInt(detail[2]);
		Log.d("MusicListAdapter--file====>", file + "");
		String music_status;
		if(mp3Info.isExist()){
			// A file of any other length counts as incomplete; it is listed as not downloaded and
			// deleted, unless the download service is still writing it.
			if(file.length() == mp4size)
				music_status = "[已下载]";
			else {
				if (!DownloadService.isDownloading(detail[0]))
					file.delete();
				music_status="[未下载]";
			}
		}else{
			music_status="[未下载]";
		}			
		mp3Info.setMp3Status(music_status);	
		
		return mp3Info;
	}

	//检测文件是否位于指定目录之内
	private boolean isInsideDir(File base, File file) {
		try {
			// The separator is appended so that a sibling directory sharing the prefix, for
			// example "music2" next to "music", is not counted as inside.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// If a canonical path can't be computed, the file is treated as outside, so the entry
			// is skipped.
			return false;
		}
	}
	

	//初始化
	public void initDataFromSDCard() {
		FileUtils fu = new FileUtils();
		// 查找babymusic目录
		// 查找list
		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator;

		Log.d("MusicListAdapter--red rom", "sd");
		// The directory is created before the list file is looked up.
		boolean isDirExist = fu.isDirExist(dir);
		if (!isDirExist) {
			//在sd卡上创建目录
			fu.createSDDir(dir);

		}
		try {
			
			boolean haveornot = FileUtils.isFileExist(fileName, dir);
			Log.d("MusicListAdapter--hava9rnotsd===", haveornot + "");
			if (haveornot) {
				// Saved lines are parsed without the fourth-column filter that parseMp3InfoSet
				// applies.
				String[] SDItems = fu.readSongInfo(fileName).split("\n");
				Log.d("SDITEMS.length ==", SDItems.length + "");
				
				for (int i = 0; i < SDItems.length; i++) {
					
					Mp3Info mp3Info = analysisList(SDItems[i],SDCardRoot);
					if (mp3Info != null) {
						musicinfos.add(mp3Info);
						mp3map.put(mp3Info.getId(), mp3Info);
						
					}

				}

			}

			Log.d("MusicListAdapter--sdmusicinfos===>", musicinfos.toString());

		} catch (Exception e) {

			e.printStackTrace();
			// Any failure while reading or parsing deletes the saved list file. Entries added
			// before the failure stay in memory.
			Toast toast = Toast.makeText(context, "您的歌曲列表，已经不是最新列表，请确保网络能正常更新", Toast.LENGTH_LONG);
			toast.show();
			File f = new File(SDCardRoot + dir + File.separator + fileName);
			Log.d("MusicListAdapter--file====>", f + "");
			f.delete();
			Log.d("MusicListAdapter--sdmusicinfos===>", musicinfos + "");
		}

	}

	public void loadDataFromServer() {
		// Handler(Callback) binds to the calling thread's Looper, so this must be called on a
		// thread that has one. handleMessage then runs there, where it can change adapter state
		// and show toasts.
		final Handler myHandler = new Handler(this);

		new Thread() {

			@Override
			public void run() {
				String rt;
				try {
					HttpDownloader httpDownloader = new HttpDownloader();
					rt = httpDownloader.download(txturl);
					// The text goes out as what 0; on an exception a null obj is sent, which makes
					// handleMessage take its error branch.
					myHandler.obtainMessage(0, rt).sendToTarget();
				} catch (Exception e) {

					e.printStackTrace();
					myHandler.obtainMessage(0, null).sendToTarget();
				}

			}

		}.start();

	}

	// 以下为Override的函数
	@Override
	public boolean areAllItemsEnabled() {
		// 全部可用，均为true
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		// 是否显示灰色，全显示，均为true
		return true;
	}

	@Override
	public int getCount() {
		// 返回视频个数
		return musicinfos.size();
	}

	@Override
	public Object getItem(int position) {
		// 被用于Adapter里通知View数据的更改，返回此Adapter中的对象及 MusicList[position]
		return musicinfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// 返回id,此处的为Arraylist的下标从0开始
		return position;
	}

	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	@Override
	// 生成Item
	public View getView(int position, View convertView, ViewGroup parent) {
		// 根据convertView判断是否可以循环使用，在listview滚动时出现调用
		MusicListItem view = null;
		// The root of mp3_list must be a MusicListItem for these casts to work; a recycled
		// convertView is simply rebound.
		if (convertView == null) {// 如果没有convertView,则创建新的mp3list条目
			view = ((MusicListItem) LayoutInflater.from(context).inflate(R.layout.mp3_list, null));
		} else {
			view = (MusicListItem) convertView;// 有则刷新
		}

		Mp3Info mp3_item = musicinfos.get(position);

		view.setMp3Info(mp3_item);
		return view;
	}

	@Override
	public int getViewTypeCount() {

		return 1;
	}

	@Override
	public boolean hasStableIds() {

		return false;
	}

	@Override
	public boolean isEmpty() {
		if (musicinfos.size() < 1) {
			return true;
		}
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	// 点击等处理事件
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator;
		Mp3Info mp3Info = musicinfos.get(position);
		// 通过intent将视频信息传到activity作播放指示

		Intent intent = new Intent();
		intent.putExtra("mp3Info", mp3Info);

		int mp4size = Integer.parseInt(mp3Info.getMp3Size());
		// 打开文件
		File file = new File(SDCardRoot + dir + File.separator
				+ mp3Info.getId() + ".mp4");
		Log.d("MusicListAdapter--mp4size===>", String.format(
				"string mp4size = %s, int mp4size = %d", mp3Info.getMp3Size(),
				mp4size));
		// This is the same completeness test as in onDownloadFinish. A complete file opens in
		// VideoActivity, and anything else leads to a download.
		if (mp3Info.isExist()&& file.length() == mp4size) {

			intent.setClass(context, VideoActivity.class);
			context.startActivity(intent);
		} else {
			// 用户没有点击已下载文件的歌曲，代表需要点击从网上下载歌曲，此时判断是否是wifi状态，不是，则警告用户流量提示，是，则开始下载
			Network network = new Network();
			Log.d(TAG+"onclicklistener==", "" + network.isWifiActive(context));
			
			// On wifi the download starts at once; otherwise the dialog below asks first.
			if (network.isWifiActive(context)) {

				Toast toast = Toast.makeText(context, "开始下载，请稍等...",
						Toast.LENGTH_SHORT);
				toast.show();

				
				
				intent.setClass(context, DownloadService.class);
				context.startService(intent);
			} else {
				// The dialog listener uses the same intent, which is pointed at the download service
				// only on Yes.
				// 将流量Byte转化
				// 流量计算：1M = 1024 * 1024 Byte;
				// Floors to two decimals, for example 5000000 bytes / 1048576 = 4.768..., shown as
				// 4.76.
				double music_size_div = (double) mp4size / (1024 * 1024);
				BigDecimal b = new BigDecimal(music_size_div);
				float music_size_show = b.setScale(2, BigDecimal.ROUND_FLOOR)
						.floatValue();
				// 弹出提示窗口

				AlertDialog.Builder builder = new AlertDialog.Builder(context);

				builder.setMessage(
						"歌曲--" + mp3Info.getMp3Name() + " 将会消耗您"
								+ music_size_show + "M手机流量，确定要下载吗？"
								+ "\n" + "建议使用无线网络下载")
						.setTitle("温馨提示")
						.setIcon(android.R.drawable.ic_dialog_info)
						.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										Toast toast = Toast.makeText(context,
												"开始下载，请稍等...",
												Toast.LENGTH_SHORT);
										toast.show();
										intent.setClass(context,
												DownloadService.class);

										context.startService(intent);
									}
								})
						.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// No only closes the dialog, and the intent is never sent.
										dialog.cancel();

									}
								});
				builder.create().show();

			}

		}

	}

}
