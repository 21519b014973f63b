/*
 * Plays a downloaded video full screen, chosen by the Mp3Info passed in the intent under
 * "mp3Info", with a banner ad strip laid over it in a layout built in code. The file path is built
 * from the external storage root, BASE_DIR and the item's id. The controller's next and previous
 * buttons rescan that directory, sort the ids as numbers and step through them with wraparound,
 * updating path and currentMp3Id, which the next press depends on. Touching the video toggles the
 * ad strip and shows the controller, and a finished video restarts. MyVideoView sizes itself from
 * the screen and its rotation rather than from the measure specs.
 */
package me.dranoro.babymusic;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dorlavo.momark.AdManager;
import com.dorlavo.momark.view.view.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class VideoActivity extends Activity {
	private MyVideoView videoView; //自定义VideoView,可以设置全屏显示
	private LinearLayout adLayout;
	private String path="";
	private String currentMp3Id;//当前音乐ID
	private Mp3Info videoInfo=null;
	private String SDCardRoot=null;
	private String dir = AppConstant.URL.BASE_DIR;
	/**
	 * True while the ad strip is shown; flipped on each touch-down in the video view.
	 */
	private boolean controller_show=true;

    static {
        // A static block runs once, when the class loads, so the ad library is set up before any
        // onCreate builds an AdView.
        String appId = "YOUR_APP_ID";  //应用ID
        String devId = "YOUR_DEV_ID";  //应用密钥ID
        AdManager.init(appId, devId);//初始化MOMark SDK
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState){//创建视频加载activity
		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);//新建一布局
		videoView = new MyVideoView(this);
		RelativeLayout.LayoutParams params_video=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_video.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setClickable(true);
		videoView.setId(1);
		layout.addView(videoView, params_video);//增加video view 到布局中
		int width;
		DisplayMetrics dm=getScreenSize();
		// Takes the shorter screen side so the strip fits in either orientation: a 1080x1920
		// screen gives 1080.
		if(dm.widthPixels-dm.heightPixels<0){
			width=dm.widthPixels;
		}else{
			width=dm.heightPixels;
		}
		adLayout = new LinearLayout(this);
		// The strip is 80 pixels tall and centred horizontally; with no vertical rule,
		// RelativeLayout places it at the top, over the video.
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(width, 80);
		adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		AdView adView = new AdView(this);//广告条
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, 80);
		adLayout.addView(adView, params);
		layout.addView(adLayout, adParams);
		// The extra is required here; its id becomes the file name and must parse as an int for
		// the next and previous buttons to work.
		videoInfo = (Mp3Info)getIntent().getSerializableExtra("mp3Info");
		currentMp3Id=videoInfo.getId();
		SDCardRoot=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;
		// For id "12" this gives <root>/<BASE_DIR>/12.mp4.
		path =SDCardRoot+dir+File.separator+currentMp3Id+".mp4";
		final MediaController mediaController = new MediaController(this,false);//创建视频播放控制器
		// The next listener is passed first and the previous one second, which is the order this
		// method takes them in.
		mediaController.setPrevNextListeners(mNextListener, mPrevListener);
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	// Restarting the same view loops the current video until the user skips to
            	// another.
            	videoView.start();
            }
        });
		//隐藏与显示广告条和控制条
		Log.d("VideoActivity---","Clickable === "+videoView.isClickable());
		videoView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v,MotionEvent event){
				Log.d("VideoActivity---","click now "+controller_show);
				// Only ACTION_DOWN toggles, so a tap flips the strip once even though move and up
				// events also arrive; the controller is shown on every event.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					Log.d("VideoActivity-----","Now is ol");
					if(controller_show){
						controller_show=false;
						adLayout.setVisibility(View.GONE);
					}else{
						controller_show=true;
						adLayout.setVisibility(View.VISIBLE);
					}
				}
				mediaController.show();
				return true;//返回真的时候，视频暂停后单击触摸屏不会播放
			}
		});
		videoView.setMediaController(mediaController);//为视频播放器指定视频控制器
		videoView.setVideoPath(path); //指定视频位置
		videoView.requestFocus();  //初始化时获取焦点
		videoView.start();  //开始播放
		setContentView(layout);  //展示
	}

	private DisplayMetrics getScreenSize(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * Returns the base name, the text before the first dot, of every entry in the directory whose
	 * name contains ".mp4". For "7.mp4" it returns "7". The list keeps the order File.list gives
	 * and is not sorted.
	 */
	private ArrayList<String> getVideoList(){
		SDCardRoot=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;
		File sdDir=new File(SDCardRoot+dir);
		String[] allFiles=sdDir.list();
		ArrayList<String> allVideos=new ArrayList<String>();
		for(String file:allFiles){
			if(file.lastIndexOf(".mp4")!=-1){
				String videoId=file.split("\\.")[0];
				allVideos.add(videoId);
			}
		}
		return allVideos;
	}
	
	/**
	 * Rebuilds the list on each press, so newly downloaded files are included. The ids are sorted
	 * as ints, and the current one is found by binary search and followed by the next one. With
	 * ids 3, 5 and 9 and the current id 9, the position is 2, which equals len-1, so it wraps to
	 * 3.
	 */
	private View.OnClickListener mNextListener =new View.OnClickListener(){
		@Override
		public void onClick(View v){
			SDCardRoot=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;
			ArrayList<String> allVideos=getVideoList();
			int len=allVideos.size();
			int[] musicId=new int[len];
			for(int i=0;i<len;i++){
				String fileId=allVideos.get(i);
				musicId[i]=Integer.parseInt(fileId);
			}
			Arrays.sort(musicId);
			int currentId=Integer.parseInt(currentMp3Id);
			int position=Arrays.binarySearch(musicId, currentId);
			Log.d("position===",""+position);
			int next;
			if(position==len-1){
				next=musicId[0];
			}else{
				next=musicId[position+1];
			}
			// Maps the chosen int back to its original string, so the file name keeps its exact
			// spelling, for example "05" rather than "5". It then updates both path and
			// currentMp3Id for the next press.
			for(int i=0;i<len;i++){
				String nextId=allVideos.get(i);
				if(next==Integer.parseInt(nextId)){
					path=SDCardRoot+dir+File.separator+nextId+".mp4";
					currentMp3Id=nextId;
					Log.d("new path == ",path);
					break;
				}
			}
			videoView.setVideoPath(path);
			videoView.start();
		}
	};
	
	/**
	 * This mirrors the next listener but steps backwards: with ids 3, 5 and 9 and the current id
	 * 3, the position is 0, so it wraps to 9.
	 */
	private View.OnClickListener mPrevListener=new View.OnClickListener(){
		@Override
		public void onClick(View v){
			SDCardRoot=Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator;
			ArrayList<String> allVideos=getVideoList();
			int len=allVideos.size();
			int[] musicId=new int[len];
			for(int i=0;i<len;i++){
				String fileId=allVideos.get(i);
				musicId[i]=Integer.parseInt(fileId);
			}
			Arrays.sort(musicId);
			int currentId=Integer.parseInt(currentMp3Id);
			int position=Arrays.binarySearch(musicId, currentId);
			Log.d("position===",""+position);
			int next;
			if(position==0){
				next=musicId[len-1];
			}else{
				next=musicId[position-1];
			}
			for(int i=0;i<len;i++){
				String nextId=allVideos.get(i);
				if(next==Integer.parseInt(nextId)){
					path=SDCardRoot+dir+File.separator+nextId+".mp4";
					currentMp3Id=nextId;
					Log.d("prev path == ",path);
					break;
				}
			}
			videoView.setVideoPath(path);
			videoView.start();
		}
	};

	//设置视频屏幕大小
	class MyVideoView extends VideoView{
		public MyVideoView(Context context) {
			super(context);
		}
		
		/**
		 * Ignores both specs. It swaps the screen sides so that width is the longer one, then
		 * assumes a 4:3 source of 320x240. On a 1080x1920 screen, rotation 0 or 180 gives 1080
		 * wide by 240*1080/320 = 810 tall, and rotation 90 or 270 gives 320*1080/240 = 1440 wide
		 * by 1080 tall.
		 */
		@Override
		protected void onMeasure(int widthMesureSpec,int heightMesureSpec){
			DisplayMetrics dm=getScreenSize();
			int width=dm.widthPixels;
			int height=dm.heightPixels;
			if(width-height<0){
				width=dm.heightPixels;
				height=dm.widthPixels;
			}
			Log.d("VideoActivity--","width=="+width+"height=="+height);
			int video_width_origin=320,video_height_origin=240,video_height_show,video_width_show;
			// Stores the current display rotation in the outer field newConfigOrient, which only
			// this method writes.
			newConfigOrient=VideoActivity.this.getWindowManager().getDefaultDisplay().getOrientation();
			Log.d("VideoActivity===","newConfigOrient =="+newConfigOrient);
			if(newConfigOrient==Surface.ROTATION_0||newConfigOrient==Surface.ROTATION_180){
				video_height_show=video_height_origin*height/video_width_origin;
				Log.d("VideoActivity===portait","video width = "+height+"height  =="+video_height_show);
				setMeasuredDimension(height,video_height_show);

			}else if(newConfigOrient==Surface.ROTATION_90||newConfigOrient==Surface.ROTATION_270){
				video_width_show=video_width_origin*height/video_height_origin;
				Log.d("VideoActivity===landscape","video width = "+video_width_show+"height =="+height);
				setMeasuredDimension(video_width_show,height);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Calls the override directly so the view re-reads the rotation and sets its new size; the
		// arguments are ignored by that override.
		videoView.onMeasure(320,240);
		super.onConfigurationChanged(newConfig);
		Log.d(" == onConfigurationChanged","===");
	}	
	
	private int newConfigOrient; //创建一个整形变量,获得当前屏幕状态（横向纵向）
	
	@Override
	protected void onResume(){
		// Shows the ad strip again each time the activity returns to the foreground.
		adLayout.setVisibility(View.VISIBLE);
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
}
