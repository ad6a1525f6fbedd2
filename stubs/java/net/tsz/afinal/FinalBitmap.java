/*
 * Stand-in for the afinal library's FinalBitmap (no registry serves afinal): shows a picture from
 * a URL in an ImageView, decoded no larger than the configured size; hands on to Universal Image
 * Loader, which CgApplication initialises.
 */
package net.tsz.afinal;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class FinalBitmap {
	private int maxWidth, maxHeight;

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	public FinalBitmap configBitmapMaxHeight(int height) {
		maxHeight = height;
		return this;
	}

	public FinalBitmap configBitmapMaxWidth(int width) {
		maxWidth = width;
		return this;
	}

	public void display(ImageView imageView, String uri) {
		ImageSize size = maxWidth > 0 && maxHeight > 0 ? new ImageSize(maxWidth, maxHeight) : null;
		ImageLoader.getInstance().displayImage(uri, imageView, size);
	}
}
