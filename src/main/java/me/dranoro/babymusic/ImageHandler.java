/*
 * Downloads an image on a background thread and shows it in one ImageView. The result is posted
 * through a Handler created in the constructor, so handleMessage updates the view on that
 * Handler's thread.
 */
package me.dranoro.babymusic;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import me.dranoro.babymusic.download.HttpDownloader;

public class ImageHandler implements Handler.Callback {

	private Handler myHandler;
	private Bitmap bitmap = null;
	private ImageView imageView = null;

	public ImageHandler(ImageView imageView) {
		// The Handler binds to the constructing thread's Looper, so this object must be created on
		// a thread with one, normally the UI thread, because handleMessage touches the view.
		this.myHandler = new Handler(this);
		this.imageView = imageView;
	}

	public Bitmap loadImage(final String imageName, final String saveDir) {
		new Thread() {
			public void run() {
				try {
					HttpDownloader httpDownloader = new HttpDownloader();
					bitmap = httpDownloader
							.downloadImage(imageName, saveDir);
					Log.d("ImageHander--loadImageThead==", "" + Thread.currentThread().getId());
					Log.d("ImageHandler--loadImage", "" + bitmap);
					// 当加载完图片后将Bitmap对象传递到创建myHandler的线程中去
					myHandler.obtainMessage(0, bitmap).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.obtainMessage(0, null).sendToTarget();
					bitmap = null;
				}
			}
		}.start();

		// Returns the field as it is at this moment, before the new thread has finished; the
		// downloaded image reaches the view through handleMessage.
		return bitmap;
	}

	@Override
	public boolean handleMessage(Message msg) {
		Log.d("ImageHandler--handleMessageThread--->", "" + Thread.currentThread().getId());
		Bitmap bitmap = (Bitmap) msg.obj;
		Log.d("ImageHandler--handleMessage", "" + bitmap);
		Log.d("ImageHandler--handleMessage", "here");
		// A null bitmap, either from a failed download or from an exception, shows the nopic
		// placeholder.
		if (bitmap != null) {
			Log.d("ImageHandler--drawable", "" + bitmap);
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageResource(R.drawable.nopic);
		}

		return true;
	}

}
