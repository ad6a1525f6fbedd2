/*
 * Pages through images by path: each page is inflated on demand and loaded by ImageLoader, and its
 * decoded bitmap is cached by position once loading completes so callers can fetch it later
 * through getBitmap. Pages are added to and removed from the container directly, and destroying a
 * page leaves its cached bitmap in place.
 */
package com.elrivel.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elrivel.cgproject.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

/**
 * 图片浏览的分页适配器，记下每页加载出的图片以便保存
 */
public class Image_Browser_Adapter extends PagerAdapter {
	private Context context;
	private List<String> paths;
	/**
	 * Keyed by page position and filled asynchronously by the load listener, so a page has no
	 * entry until its image has finished loading.
	 */
	private SparseArray<Bitmap> bitmaps = new SparseArray<Bitmap>();

	public Image_Browser_Adapter(Context context, List<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	/** 该页已加载的图片，未加载完时为 null */
	public Bitmap getBitmap(int position) {
		return bitmaps.get(position);
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Works because instantiateItem returns the page view itself as the key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_image_browser, container, false);
		ImageView image = (ImageView) view.findViewById(R.id.item_image_browser_iv);
		ImageLoader.getInstance().displayImage(paths.get(position), image,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String uri, View v, Bitmap bitmap) {
						// position is captured by the listener, so a completion that arrives late
						// still stores the bitmap under the page it was started for.
						bitmaps.put(position, bitmap);
					}
				});
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
