/*
 * Base activity that locks its screen to portrait when created; subclasses get this by calling
 * super.onCreate.
 */
package com.elrivel.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

public class CGActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 设置竖屏
	}
}
