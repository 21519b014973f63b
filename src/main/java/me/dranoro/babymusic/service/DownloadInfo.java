/*
 * Plain holder for one download's state, shared between the download service's main-thread handler
 * and its worker thread; every field is public and set directly.
 */
package me.dranoro.babymusic.service;

import android.app.Notification;
import android.widget.RemoteViews;

import me.dranoro.babymusic.Mp3Info;

/**
 * 下载信息封装类
 */
class DownloadInfo
{
	public Mp3Info mp3Info;	//该条下载所对应的媒体信息
	public int status;	//下载状态
	public RemoteViews remoteViews;	//下载进度条
	public Notification notification;	//显示信息
	public int downloadId;	//下载ID，用于标识各条下载
	public int currentPercent;	//当前下载百分比
}
