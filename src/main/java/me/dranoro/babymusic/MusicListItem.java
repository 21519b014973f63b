/*
 * Binds one Mp3Info to a list row showing an album image, name, size in megabytes, a colored
 * status and a cancel button. The image comes from external storage when isPicExist reports it;
 * otherwise it is loaded through ImageHandler, and the nopic placeholder is used when that returns
 * null. When the entry can be cancelled, the text block is swapped for a cancel button. Pressing
 * the button marks the entry cancelled, broadcasts its id to DownloadService and deletes its file
 * through FileUtils. The adapter recycles rows, so each call sets the visibility and the isCancel
 * flag again.
 */
package me.dranoro.babymusic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.math.BigDecimal;

import me.dranoro.babymusic.download.FileUtils;
import me.dranoro.babymusic.service.DownloadService;

class MusicListItem extends LinearLayout{
	private ImageHandler imageHandler;
	private String dir = AppConstant.URL.BASE_DIR;
	private final Context context;
	public MusicListItem(Context context) {
		super(context);
	
		this.context = context;
	}
	public MusicListItem(Context context, AttributeSet atts) {
		super(context,atts);
	
		this.context = context;
	}
	public void setMp3Info(final Mp3Info mp3Info){
		//获取图片路径	
		String SDCardRoot = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator;
		File image = new File(SDCardRoot+dir+File.separator+mp3Info.getMp3Album());
		Log.d("MusicListItem--imagesd==",image+"");
		ImageView imageView = (ImageView)findViewById(R.id.music_album);
		//检测sd卡是否有图片
		if(mp3Info.isPicExist()){
			Log.d("MusicListItem--ispcexist==",mp3Info.isPicExist()+",,,");
			String imagePath = SDCardRoot+dir+File.separator+mp3Info.getMp3Album();
			Log.d("MusicListItem--imagesdurl==",imagePath+"");
			 
			 Drawable sdAlbum = Drawable.createFromPath(imagePath);
			 imageView.setImageDrawable(sdAlbum);
		}else{
			//sd没有该图片，通过ImageHandler加载
			ImageHandler imageHandler = new ImageHandler(imageView);
				Bitmap bitmap =  imageHandler.loadImage(mp3Info.getMp3Album(), dir);
			if(bitmap == null){
				imageView.setImageResource(R.drawable.nopic);
			}else
					imageView.setImageBitmap(bitmap);
		}
		//获取音频名称
		TextView musicName = (TextView) findViewById(R.id.music_name);
		musicName.setText(mp3Info.getMp3Name());
		
		//动画大小
		TextView music_size = (TextView) findViewById(R.id.music_size);
		
		int music_size_info = Integer.parseInt(mp3Info.getMp3Size());
		// Bytes become megabytes floored to two decimals, for example 1500000 / 1048576 =
		// 1.4305..., shown as "1.43M".
		double music_size_div = (double)music_size_info/(1024*1024);  
		BigDecimal b = new BigDecimal(music_size_div);  
        float music_size_show =  b.setScale(2,BigDecimal.ROUND_FLOOR).floatValue();
		Log.d("music+size===:",String.format("music_size in byte = %d, in M = %f",music_size_info,music_size_show));
			
		music_size.setText("视频大小: " +music_size_show+"M");
		
		//获取音频状态，未下载则设置为红色，已下载设为绿色
		TextView music_status = (TextView) findViewById(R.id.music_status);
		
		String status = mp3Info.getMp3Status();
		Log.d("MusicListItem--music_status",status);
		
		// Any status other than the not-downloaded marker, including the downloaded one, is shown
		// in green.
		if("[未下载]".equals(status)){
			music_status.setTextColor(Color.RED);
		}else{
			music_status.setTextColor(Color.GREEN);
		}
		music_status.setText(mp3Info.getMp3Status());
		
		LinearLayout txt_layout= (LinearLayout)findViewById(R.id.text);
		final Button cancel_btn = (Button)findViewById(R.id.cancel);
		
		Log.d("MusicListItem---", "the status of download cancancel ==" +mp3Info.getCanCancel());
		if(mp3Info.getCanCancel()){
			cancel_btn.setVisibility(View.VISIBLE);
			txt_layout.setVisibility(View.GONE);		
			// The listener is replaced on each bind, because the same row view may show a
			// different entry after recycling.
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Log.d("MusicListItem===","click cancel button ok");
					mp3Info.setIsCancel(true);
					cancel_btn.setVisibility(View.GONE);
					//发送取消广播到Download
					
					Intent intent = new Intent();
			
					// The broadcast carries the id under "mp3Id" with DownloadService.ACTION, and
					// the file is deleted right after it is sent.
					intent.setAction(DownloadService.ACTION);
					intent.putExtra("mp3Id", mp3Info.getId());
					context.sendBroadcast(intent);
					//取消的同时删除sd卡中该视频的文件
					
					FileUtils fu = new FileUtils();
					
					fu.delSongs(mp3Info.getId());
		
					Log.d("MusicListItem", "mp3 is going canceled == " + mp3Info.getIsCancel());
					Log.d("MusicListItem", "mo3Info====="+ mp3Info.getId());
				}
			});
			
		}else{
			cancel_btn.setVisibility(View.GONE);
			txt_layout.setVisibility(View.VISIBLE);
			// Rows shown without the cancel button always have isCancel reset to false.
			mp3Info.setIsCancel(false);
		}
		
		
	}
	
}
