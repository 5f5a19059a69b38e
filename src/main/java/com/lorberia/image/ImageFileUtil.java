/*
 * Maps an image URI to a file in AsynImageLoader.CACHE_DIR, creating the directory if it is
 * missing.
 */
package com.lorberia.image;

import com.lorberia.Lin.tool.LinLog;

import java.io.File;

/**
 * 图片缓存文件操作工具类
 */
public class ImageFileUtil {
	/**
	 * 获得文件缓存文件名，防止部分特殊字符串出现在文件名当中
	 * 
	 */
	public static File getCacheFile(String imageUri){
		  String fileName=getFileName(imageUri);
		  
		  File dir = new File(AsynImageLoader.CACHE_DIR);
		  if (!dir.exists()) {
		   dir.mkdirs();
		  }
		 
		  File cacheFile = new File(dir,fileName);
		  // The file's existence is only logged, so the returned File may not exist yet.
		  LinLog.log("image", "ImageFileUtil exists:"+cacheFile.exists()+",dir:"+dir+",file:"+fileName);
		  return cacheFile;
	 }
	 
	 /** 
	  * 将URI中的 "/"、":"、"?"、"&" 等特殊字符串变为""空字符串。
	  * 
	  */
	 public static String getFileName(String path){
		  return path.replaceAll("[/:?&]","");
	 }

}
