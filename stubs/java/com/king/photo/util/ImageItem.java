/*
 * Stand-in for the photo-picker module's util classes, which no registry serves: one selected
 * picture (the file the camera wrote, where its compressed copy goes, and that copy's bitmap).
 */
package com.king.photo.util;

import android.graphics.Bitmap;

public class ImageItem {
	private String imageId;
	private String thumbnailPath;
	private String imagePath;
	private Bitmap bitmap;

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}

	public String getThumbnailPath() {
		return thumbnailPath;
	}

	public void setThumbnailPath(String thumbnailPath) {
		this.thumbnailPath = thumbnailPath;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
