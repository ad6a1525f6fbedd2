/*
 * Reads and writes string values in one private preferences file, reached through the application
 * instance.
 */
package com.elrivel.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrivel.cgproject.CgApplication;

/**
 * 以 SharedPreferences 保存登录信息
 */
public class StoreUtil {
	private static SharedPreferences sp() {
		// Needs CgApplication.onCreate to have run, because the preferences come from its static
		// instance.
		return CgApplication.getInstance().getSharedPreferences("cg_store",
				Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return sp().getString(key, defValue);
	}

	public static void setString(String key, String value) {
		// commit writes synchronously on the calling thread before returning.
		sp().edit().putString(key, value).commit();
	}

	public static void clear() {
		sp().edit().clear().commit();
	}
}
