/*
 * Stand-in for the photo-picker module's util classes, which no registry serves: the picture
 * folders and writing a bitmap out.
 */
package com.king.photo.util;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
	/** 相机拍的照片、录的视频 */
	public static String SDPATH = Environment.getExternalStorageDirectory() + "/cgproject/camera/";
	/** 压缩后的图片 */
	public static String SDPATH2 = Environment.getExternalStorageDirectory() + "/cgproject/thumb/";

	/** dir 下以当前时间命名的新文件（目录不存在则先建） */
	public static File newFile(String dir, String suffix) {
		File folder = new File(dir);
		folder.mkdirs();
		return new File(folder, System.currentTimeMillis() + suffix);
	}

	/** 把 bm 存为 JPEG；失败返回 null */
	public static File saveBitmap(Bitmap bm, String path) {
		if (bm == null || path == null) {
			return null;
		}
		File f = new File(path);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			return f;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
