/*
 * Backs a grid of images, one cell per entry in the path list, each loaded asynchronously through
 * the shared ImageLoader singleton, which CgApplication.onCreate initialises.
 */
package com.elrivel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elrivel.cgproject.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 问题详情的图片网格，按地址加载
 */
public class AppAdpter extends BaseAdapter {
	private Context context;
	/**
	 * Held by reference, not copied, so the caller's later changes show only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<String> paths;

	public AppAdpter(Context context, ArrayList<String> paths) {
		this.context = context;
		this.paths = paths;
	}

	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return paths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are reused as they are, so the image is rebound on every call rather than
		// only when a cell is first inflated.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_published_grida, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
		ImageLoader.getInstance().displayImage(paths.get(position), image);
		return convertView;
	}
}
