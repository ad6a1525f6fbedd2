/*
 * Stand-in for the photo-picker module's util classes, which no registry serves: the photo limit
 * and the screens to close together.
 */
package com.king.photo.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

public class PublicWay {
	/** 最多可选图片数 */
	public static int num = 4;
	public static List<Activity> activityList = new LinkedList<Activity>();
}
