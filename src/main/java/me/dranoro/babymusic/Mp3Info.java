/*
 * Holds one music item as a serializable record: ID, name, size, status, album image name, album
 * size and two cancel flags. isExist and isPicExist check local files under the base folder
 * through FileUtils, naming the video file from the ID and the picture from the album field.
 */
package me.dranoro.babymusic;

import android.util.Log;

import java.io.Serializable;

import me.dranoro.babymusic.download.FileUtils;

public class Mp3Info implements Serializable {
	/**
	 * Kept fixed so serialized instances still match this class; changing it makes previously
	 * serialized data unreadable.
	 */
	private static final long serialVersionUID = 1;
	private String id;
	private String mp3Name;
	private String mp3Size;
	private String mp3Status;
	private String mp3Album;
	private String albumSize;
	private boolean isCancel;
	private boolean canCancel;
	public Mp3Info() {
		super();
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public void setMp3Status(String music_status) {
		this.mp3Status = music_status;
	}
	public String getMp3Status() {
		return mp3Status;
	}
	@Override
	public String toString() {
		return "Mp3Info [id=" + id + ",mp3Status=" + mp3Status 
				 + ",mp3Name=" + mp3Name + ",mp3Size=" + mp3Size + ",albumSize=" + albumSize +"canCancel==="+canCancel +"isCancel==="+isCancel+ "]";
	}
	public String getMp3Name() {
		return mp3Name;
	}
	/**
	 * This constructor stores mp3Album as given, while setMp3Album appends ".jpg", so callers pass
	 * a full file name here but only an ID to the setter.
	 */
	public Mp3Info(String id, String mp3Name, String mp3Size,String mp3Status,String mp3Album,String albumSize,boolean canCancel,boolean isCancel) {
		super();
		this.id = id;
		this.mp3Name = mp3Name;
		this.mp3Size = mp3Size;
		this.mp3Status=mp3Status;
		this.mp3Album=mp3Album;
		this.albumSize=albumSize;
		this.canCancel=canCancel;
		this.isCancel=isCancel;
	}
	
	public void setMp3Name(String mp3Name) {
		this.mp3Name = mp3Name;
	}
	public String getMp3Size() {
		return mp3Size;
	}
	public void setMp3Size(String mp3Size) {
		this.mp3Size = mp3Size;
	}
	public void setMp3Album(String id) {
		// Example: setMp3Album("12") stores "12.jpg".
		this.mp3Album = id+".jpg";
	}
	public String getMp3Album() {
		return mp3Album;
	}
	public void setAlbumSize(String albumSize) {
		this.albumSize = albumSize;
	}
	public String getAlbumSize() {
		return albumSize;
	}
	public void setIsCancel(boolean isCancel) {
		this.isCancel=isCancel;
	}
	public boolean getIsCancel() {
		return this.isCancel;
	}
	public void setCanCancel(boolean canCancel) {
		this.canCancel=canCancel;
	}
	public boolean getCanCancel() {
		return this.canCancel;
	}
	public boolean isExist() {
		// Example: an id of "7" checks for "7.mp4" in the babymusic folder.
		return FileUtils.isFileExist(getId()+".mp4", AppConstant.URL.BASE_DIR);
	}
	public boolean isPicExist() {
		Log.d("Mp3Info--isPicExist", this.getMp3Album());
		return FileUtils.isFileExist(this.getMp3Album(), AppConstant.URL.BASE_DIR);
	}
	
}
