/*
 * Fetches data over HTTP. download reads a text resource into a string, and downFile saves
 * <id>.mp4 through FileUtils and checks its length against the size recorded in Mp3Info.
 * downloadImage decodes an image and stores it as a JPEG. downFile and downloadImage open their
 * streams through getInputStreamFromUrl, which sets a 60-second connect timeout, while download
 * opens its own connection with 30 seconds.
 */
package me.dranoro.babymusic.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import me.dranoro.babymusic.AppConstant;
import me.dranoro.babymusic.Mp3Info;

public class HttpDownloader {  
	
	/**
	 * Holds the most recently opened URL; every download method overwrites it.
	 */
	private URL url = null;  
 
	/**

	 * 根据URL下载文件，前提是这个文件当中的内容是文本，函数的返回值就是文件当中的内容

	 * @param urlStr

	 * @return

	 */

	public String download(String urlStr){   
		
		Log.d("urlStr>>>===",urlStr);

		StringBuffer sb = new StringBuffer();

		String line = null;

		BufferedReader buffer = null;

		try{

			// Only a connect timeout is set, so a stalled read can block. Lines are rejoined with
			// "\n", and any failure, including one while closing, returns null.
			url = new URL(urlStr);
			Log.d("urlStr>>>===",urlStr);
			HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
			urlConn.setConnectTimeout(30000);

			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			while((line = buffer.readLine()) != null){   

				sb.append(line+"\n"); 

			}

		}catch(Exception e){   

			e.printStackTrace(); 

			return null; 

		}finally{   

			try{      

				buffer.close();    

			}catch (Exception e) {
				e.printStackTrace(); 

				return null; 

			}   

		}

		return sb.toString();

	}  
 
	/**

	 * 下载歌曲视频文件到SD卡，文件已存在且大小一致时返回1，下载成功返回0，失败返回-1

	 */

	public int downFile(Mp3Info info ,final String path,ProgressCallback callback){   

		Log.d("HttpDownloader--","Mp3Info=="+info.toString());
		String urlStr;

		InputStream inputStream = null;

		try{

			FileUtils fileUtils = new FileUtils();

			String SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
			String fileName=info.getId()+".mp4";
			// 目标URL
			urlStr = "http://media.example/babymusic/"+fileName;
			// The recorded size must parse as an int byte count; otherwise the catch below returns
			// -1.
			int orifilesize=Integer.parseInt(info.getMp3Size());
			final File target = new File(SDCardRoot+path+File.separator+fileName);
			Log.d("HttpDownloader==downFile==",target+"");
			// Skips the download when the file exists with exactly the expected length: a size of
			// "1048576" and a 1048576-byte file return 1.
			if(FileUtils.isFileExist(fileName,path) && target.length()==orifilesize){
				return 1;
			}else{
				inputStream = getInputStreamFromUrl(urlStr);  

				System.out.println("test");

				// The output stream is closed inside write2SDFromInput, while the input stream is
				// closed in this method's finally block.
				File resultFile = fileUtils.write2SDFromInput(path,info,inputStream,callback);

				Log.d("filesize==",String.format("downfile=%d, orifile=%d",resultFile.length(),orifilesize));
				if (resultFile==null) {
				return -1;
				} else if (resultFile.length() != orifilesize) {
					return -1;
				} else {
					return 0;
				}
			}
		}catch(Exception e){   

			e.printStackTrace();   

			return -1;   

		}finally{

			try{
				if (inputStream != null)
					inputStream.close();
			}catch (Exception e) {
				e.printStackTrace();
			}

		}


	}
	
	public Bitmap downloadImage(String imageName, String saveDir) {
		String imageUrl;
		Bitmap bitmap;

		try {
			// The image is saved under BASE_DIR with imageName as its file name.
			imageUrl = "http://media.example/babymusic/"+imageName;
			String dir=AppConstant.URL.BASE_DIR;
			Log.d("HttpDownloader--imageUrl--->",imageUrl);

		 	InputStream inputStream=getInputStreamFromUrl(imageUrl);
			// Reads and decodes the whole stream into memory before the stream is closed.
			bitmap= BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			
			FileUtils fileUtils =new FileUtils();
			
			File file = fileUtils.saveImage2SDFromInput(dir,imageName,bitmap);
			if (file==null) {
				return null;
			}else{
				return bitmap;
			}
		} catch(Exception e){  
			bitmap = null;

			e.printStackTrace();
		} 
		return null;
	}
	

	/**

	 * 根据URL打开连接并返回其输入流

	 * @param urlStr

	 * @return

	 */
	public InputStream getInputStreamFromUrl(String urlStr)

	throws MalformedURLException,IOException{   
		url = new URL(urlStr);  
		Log.d("downloadurl--->",urlStr);
 
		HttpURLConnection urlConn = (HttpURLConnection)url .openConnection();  
		// Only the connect phase is timed. getInputStream sends the request and throws IOException
		// when the connection fails or the server answers with an error status.
		urlConn.setConnectTimeout(60000);
		InputStream input=urlConn.getInputStream();
		return input;   
 
	} 
	
	/**
	 * Receives the byte count of each chunk that write2SDFromInput writes.
	 */
	public interface ProgressCallback {
		void progress(int progress);
	}
}
