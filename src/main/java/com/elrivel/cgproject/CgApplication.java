/*
 * Process-wide setup: keeps a static reference to itself for code that has no Context, initialises
 * the image loader with default settings before any activity runs, and tracks registered
 * activities so exit can finish them together.
 */
package com.elrivel.cgproject;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.LinkedList;
import java.util.List;

/**
 * 应用入口：初始化图片加载，记录打开的界面以便一并退出
 */
public class CgApplication extends Application {
	private static CgApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();

	public static CgApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	/** 关闭所有记录的界面 */
	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		// Cleared after the loop, so the list is not modified while it is being iterated.
		activityList.clear();
	}
}
