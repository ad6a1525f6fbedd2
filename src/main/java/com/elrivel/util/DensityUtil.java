/*
 * Small shared helpers for ending a list's refresh or load, formatting timestamps and showing
 * short toasts.
 */
package com.elrivel.util;

import android.content.Context;
import android.widget.Toast;

import com.elrivel.view.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DensityUtil {

	/**
	 * 结束刷新和加载更多，记下刷新时间
	 * @param hasMore 是否还有更多可加载
	 */
	public static void onLoad(boolean hasMore, XListView listView) {
		// Stops both states together, so one call closes whichever was started; stopRefresh does
		// nothing if no refresh is running. The header time then becomes now.
		listView.stopRefresh();
		listView.stopLoadMore(hasMore);
		listView.setRefreshTime(formatDateTime(System.currentTimeMillis()));
	}

	/** 0 表示尚未刷新过 */
	public static String formatDateTime(long time) {
		if (time == 0) {
			return "";
		}
		// A new formatter is made on each call, using the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	public static void makeText(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
