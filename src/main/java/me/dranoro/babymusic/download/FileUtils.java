/*
 * Reads and writes files under external storage for the downloader. It creates directories and
 * files, streams a download into <id>.mp4 while reporting each chunk, saves bitmaps as JPEG,
 * appends "id,name,size" lines to the music list file in BASE_DIR, reads that file back and
 * deletes downloaded videos. The static SDCardRoot is set only by the constructor, so the static
 * isFileExist and resolveInDir need a FileUtils to have been constructed first. createSDFile,
 * readSongInfo and delSongs go through resolveInDir, which keeps the resolved file inside the
 * given directory.
 */
package me.dranoro.babymusic.download;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import me.dranoro.babymusic.AppConstant;
import me.dranoro.babymusic.Mp3Info;

public class FileUtils {   		
  /**
   * Shared by all instances; until the first constructor runs it is null, and concatenation would
   * then produce paths starting with "null".
   */
  public static String SDCardRoot = null;  
 
  private File f=null;
  private String line = null;
  private BufferedReader br = null;
  private String fileName=AppConstant.URL.MUSIC_LIST;
  private String dir=AppConstant.URL.BASE_DIR;
  
  public FileUtils() {
      //得到当前外部存储设备的目录
      SDCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;  
      Log.d("FileUtils--SDcardroot==",SDCardRoot);
  }
  
  /**   
   * 在SD卡上创建文件 
   *    
   * @throws IOException   
   */  
  public File createSDFile(String fileName,String path) throws IOException{
     // createNewFile leaves an existing file in place and returns false, so the same file is
     // returned either way; any truncation happens later, when a FileOutputStream opens it.
     File file = resolveInDir(path, fileName);
     System.out.println("FileUtils--file-->"+file);  
     file.createNewFile();  
     return file;  
  }  
  
  /**
   * Compares canonical paths and adds a trailing separator to the base, so "/x/music" does not
   * match "/x/music2/a". A name such as "../a" that resolves outside the base throws IOException.
   */
  private static File resolveInDir(String path, String fileName) throws IOException {
     File base = new File(SDCardRoot+path);
     File file = new File(base, fileName);
     String basePath = base.getCanonicalPath();
     if (!basePath.endsWith(File.separator)) {
        basePath = basePath + File.separator;
     }
     if (!file.getCanonicalPath().startsWith(basePath)) {
        throw new IOException("Invalid file name: " + fileName);
     }
     return file;
  }

  /**   
   * 在SD卡上创建目录   
   *    
   * @param path   
   */  
  public File createSDDir(String path) {  
     File dir = new File(SDCardRoot+path+File.separator);  
     // mkdir creates only the last level and returns false if it already exists; the result is
     // printed, not checked.
     System.out.println("create dir "+dir.mkdir());   
     
     return dir;  
  }  
  
  /**
   * 判断SDCard上的文件是否已经存在   
   */
   public static boolean isFileExist(String fileName,String path){   
	   File file = new File(SDCardRoot+path+File.separator+fileName);
	   return file.exists();   
   }
   
   /**
    * 判断sd上的目录是否存在
    */
   public boolean isDirExist(String path){
	   File dir=new File(SDCardRoot+path+File.separator);
	   return dir.exists();
   }
   
  /**   
   * 将一个InputStream里面的数据写入到SD卡中   
   */ 
   public File write2SDFromInput(final String path,Mp3Info info,InputStream input,HttpDownloader.ProgressCallback callback){  
      File file = null;  
      FileOutputStream output = null;  
      try{  
          // The file name comes from the item id, so the same item always writes to the same file.
          String fileName=info.getId()+".mp4";
          createSDDir(path);
          file = createSDFile(fileName,path);  
          output = new FileOutputStream(file);  
          byte buffer [] = new byte[4*1024];  
          int temp;
          
          // The cancel flag is checked before each write, so cancelling stops the copy after at
          // most one more 4 KB chunk and leaves a partial file. The callback gets each chunk's
          // byte count, not a running total.
          while((temp = input.read(buffer)) != -1 && !info.getIsCancel()){  
             output.write(buffer, 0, temp); 
             callback.progress(temp);
          }  
          output.flush();  
      }catch(Exception e){  
         e.printStackTrace();  
      }finally{  
         try{  
            output.close();  
         }catch(Exception e){  
            e.printStackTrace();  
         }   
      }
      Log.d("FileUtils--filesize==",""+file.length());
      return file;  
   }  
  
  /** 
   * 将Bitmap以JPEG格式保存到SD卡中 
   */ 
   public File saveImage2SDFromInput(String path,String imageName,Bitmap bitmap){  
      File file = null;  
      BufferedOutputStream output = null;  
      try{  
          createSDDir(path);
          file = createSDFile(imageName,path);  
          output = new BufferedOutputStream(new FileOutputStream(file));  
          // JPEG at quality 80 on a 0 to 100 scale.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
          
          output.flush();  
      }catch(Exception e){  
         e.printStackTrace();  
      }finally{  
         try{  
            output.close();  
         }catch(Exception e){  
            e.printStackTrace();  
         }   
      }  
      return file;  
   }  
  
   //检查sd卡上是否存在了music_list.txt文件,然后将已下载的歌曲id,name,size写入txt文件
   public void saveSongInfo(Mp3Info info){
	   try {
		String music_id =info.getId();
		String music_name=info.getMp3Name();
		String music_size=info.getMp3Size();
		// Both branches append the same line; the first only creates the file beforehand.
		boolean haveornot =isFileExist(fileName,dir);
		if(!haveornot){
			f=createSDFile(fileName,dir);
			saveMessage(music_id,music_name,music_size,f);
		}else{
			f=new File(SDCardRoot+dir+File.separator+fileName);
			saveMessage(music_id,music_name,music_size,f);
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	   
   }
   
   //写入歌曲基本的信息
   public void saveMessage(String music_id,String music_name,String music_size,File file){
	   try{
		   FileWriter fw = new FileWriter(file,true);
		   // Adds one line per call, with fields joined by commas, so saving the same song twice
		   // leaves two lines.
		   fw.write(music_id+","+music_name+","+music_size+"\n");
		   fw.flush();
		   fw.close();
		   Log.d("FileUtils--songinfo.txt===>",music_id+","+music_name+","+music_size+"\n");
	   }catch(Exception e){
		   e.printStackTrace();
	   }
   }
   
   //读取sd卡上指定的歌曲信息文件
   public String readSongInfo(String fileName){
	   // Every line read is followed by "\n". On any error it returns what was read so far, which
	   // is an empty string if the file is missing.
	   StringBuffer sb = new StringBuffer(); 
	   try {
		   File file = resolveInDir(dir, fileName);
		   Log.d("FileUtils--file--->",SDCardRoot+dir+File.separator+fileName);
		   br = new BufferedReader(new FileReader(file));
		   while((line = br.readLine())!=null){
			   sb.append(line+"\n");
		   }
	} catch (Exception e) {
		e.printStackTrace();
	}  finally {
		try {
			if (br != null) {
				br.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}  
	}
	Log.d("FileUtils--sb--->",sb.toString());
	return sb.toString();
   }
   
 //删除之前下载的音乐
   public int delSongs(String music_id){
	   // Returns 1 only when the file was deleted, and 0 if it is missing, cannot be deleted or
	   // resolves outside the directory.
	   int flag=0;
	   try {
		File file=resolveInDir(dir, music_id+".mp4");
		Log.d("FileUtils---","delFile ==="+file);
		flag = file.delete() ? 1 : 0;
	} catch (Exception e) {
		e.printStackTrace();
		flag = 0;
	}
	   return flag;
   }
}
