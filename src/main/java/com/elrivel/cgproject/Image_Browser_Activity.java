/*
 * Shows a full-screen pager of images and lets the user save the current one to the device
 * gallery. The list of paths and the starting position come from the launching intent. A
 * "current/total" page label is kept in step as the user swipes. When the save label is tapped,
 * the adapter's bitmap for the current page is stored through MediaStore, and a toast reports the
 * result.
 */
package com.elrivel.cgproject;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.adapter.Image_Browser_Adapter;
import com.elrivel.base.CGActivity;

import java.util.ArrayList;
import java.util.List;

public class Image_Browser_Activity extends CGActivity implements
		OnClickListener {

	TextView mSaveText, mPageText;
	ViewPager mViewPager;
	List<String> paths = new ArrayList<String>();
	int position;
	Image_Browser_Adapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFullScreen();
		setContentView(R.layout.activity_image_browser);
		initData();
		initView();
		setData();
	}

	private void initData() {
		// setData reads both values, so initData has to run before it.
		paths = (List<String>) getIntent().getSerializableExtra("paths");
		position = getIntent().getIntExtra("position", 0);
	}

	private void initView() {
		mPageText = (TextView) findViewById(R.id.image_browser_tv2);
		mSaveText = (TextView) findViewById(R.id.image_browser_tv3);
		mViewPager = (ViewPager) findViewById(R.id.image_browser_viewpager);
		mSaveText.setOnClickListener(this);
		mViewPager.setOnPageChangeListener(listener);
	}

	private void setData() {
		adapter = new Image_Browser_Adapter(this, paths);
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(position);
		// The label counts from 1: start position 0 among 5 images shows 1/5.
		mPageText.setText((position + 1) + "/" + paths.size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_browser_tv3:
			Bitmap bitmap = adapter.getBitmap(mViewPager.getCurrentItem());
			String path = paths.get(mViewPager.getCurrentItem());
			// The image title is the path without its last extension, so a/b.jpg becomes a/b.
			String filename = path.substring(0, path.lastIndexOf("."));
			String home = MediaStore.Images.Media.insertImage(
					getContentResolver(), bitmap, filename, "BrowWBImage");
			// insertImage returns the new image's content URI string, or null when the save fails.
			if (home == null) {
				Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, "图片保存成功，路径：" + home, Toast.LENGTH_SHORT)
						.show();
			}
			break;

		default:
			break;
		}
	}

	private void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 页面滑动监听，滑动后更新页码显示
	 * */
	OnPageChangeListener listener = new OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the field on the page that is currently shown, so it no longer holds the
			// starting position.
			Image_Browser_Activity.this.position = position;
			mPageText.setText((Image_Browser_Activity.this.position + 1) + "/"
					+ paths.size());
		}
	};
}
