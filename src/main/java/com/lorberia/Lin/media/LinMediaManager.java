/*
 * Keeps one folder on external storage for avatar image files and moves raw bytes between it and
 * disk. getInstance hands out one shared instance, and init creates the folder. writeFile,
 * getFile, deleteFiles and genFullPath all resolve names against the same dirPath. writeFile and
 * getFile write I/O failures to the file log instead of throwing them, so callers see only a null
 * result or a file that was never written.
 */
package com.lorberia.Lin.media;

import android.os.Environment;

import com.lorberia.Lin.tool.LinLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LinMediaManager {
	static LinMediaManager mInstance;
	static final Object mInstanceSync = new Object();
	
	/**
	 * Evaluated once when the class loads; the three file names below are built from it, so they
	 * point inside this folder.
	 */
	public static final String dirPath = Environment.getExternalStorageDirectory() + "/.lin/avatarFiles";
	public static String captureFileName = dirPath + "/lin_capture";
	public static String tempFileName = dirPath + "/lin_temp";
	public static String avatarFileName = dirPath + "/lin_avatar";
	/**
	 * Read from the system property when the class loads, falling back to the given default when
	 * the property is unset.
	 */
	public static String qiniuUrl = System.getProperty("lin.media.url", "http://media.example/");
	
	private LinMediaManager() {
		
	}
	
	public static LinMediaManager getInstance() {
		synchronized(mInstanceSync) {
			if(mInstance != null)
				return mInstance;
			
			mInstance = new LinMediaManager();
		}
		
		return mInstance;		
	}
	
	public void init() {
		createTempDir();
	}
	
	// 创建临时文件夹
	private void createTempDir() {
		File file = new File(dirPath);
		if (!file.exists())	file.mkdirs();
	}
	
	// blob,将byte[]内容写入到本地文件中
	public void writeFile(byte[] content, String fileName) {
		// The folder is recreated here so a write still works if deleteFiles or something outside
		// the app removed it.
		createTempDir();
		
		File file = new File(dirPath, fileName);
		OutputStream fsos = null;
		try {
			fsos = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			LinLog.log(LinLog.LOG_FILE, "LinMediaManager FileNotFoundException: " + e.getMessage());
		}
		// Stream creation failed and was already logged, so there is nothing to write.
		if (fsos == null) return;
		try {
			fsos.write(content);
			fsos.close();
		} catch (IOException e) {
			LinLog.log(LinLog.LOG_FILE, "LinMediaManager IOException: " + e.getMessage());
		}
	}
	
	// blob，获得byte[]格式的本地文件
	public byte[] getFile(String file_name) {
		FileInputStream fis = null;
		byte[] data = null;
		try {
			fis = new FileInputStream(dirPath + '/' + file_name);
		} catch (FileNotFoundException e) {
			LinLog.log(LinLog.LOG_FILE, "LinMediaManager file not found: " + e.getMessage());
		}
		if (fis == null) return data;
		try {
			// The buffer is sized from available() and filled by a single read call.
			data = new byte[fis.available()];
			fis.read(data);
			fis.close();
		} catch(IOException e) {
			LinLog.log(LinLog.LOG_FILE, "LinMediaManager file io exception: " + e.getMessage());
		}
		
		return data;
	}
	
	// 删除临时文件夹中的文件
	public void deleteFiles() {
		File temp = new File(dirPath);
		if (temp.isDirectory()) {
			File[] files = temp.listFiles();
			// Only direct children are deleted; the folder itself stays.
			for (File f : files) {
				f.delete();
			}
		} else {
			temp.delete();
		}
	}
	
	// 生成完整路径名
	public static String genFullPath(String file_name) {
		StringBuffer sBuffer = new StringBuffer("");
		sBuffer.append( dirPath ).append('/').append( file_name );
		return sBuffer.toString();
	}
	
}
