/*
 * Shrinks a bitmap's JPEG encoding by lowering quality in steps of 10, then returns a new bitmap
 * decoded from the final bytes; a null input returns null.
 */
package com.elrivel.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 图片质量压缩
 */
public class ImageCompress {

	/**
	 * 按 JPEG 质量逐步压缩，直到不超过 maxKb 千字节（质量降到 10 为止），再解码回 Bitmap
	 */
	public static Bitmap compressBitmap(Bitmap image, int maxKb) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Tries 100, 90 and so on down to 10 at most; if even quality 10 is over the limit, that
		// encoding is used anyway. With maxKb 400 it stops at the first quality whose output is at
		// most 409,600 bytes.
		while (baos.size() > maxKb * 1024 && quality > 10) {
			// Reset so each pass measures only the new encoding.
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		byte[] data = baos.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
