/*
 * Detail screen for one task record, which arrives as the "ajid" extra. The record's id is posted
 * with the login token, and the HTML reply is rendered in a WebView. The two buttons open
 * WindowsDialog in mode 1 or 2 for this record. A result with request code 1 decodes the picture
 * at window.path, compresses it, and adds it to the shared Bimp.tempSelectBitmap selection. Going
 * back finishes every activity in PublicWay.activityList and clears that selection.
 */
package com.elrivel.cgproject;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.elrivel.base.CGActivity;
import com.elrivel.entity.AJ;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.WindowsDialog;
import com.elrivel.view.ImageCompress;
import com.king.photo.util.Bimp;
import com.king.photo.util.FileUtils;
import com.king.photo.util.ImageItem;
import com.king.photo.util.PublicWay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class Ajhs_Activity extends CGActivity implements OnClickListener{
	private ImageView back;
	private WebView web;
	private AJ ajid;
	Button bt1, bt2;
	WindowsDialog window;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		window = new WindowsDialog(this);
		setContentView(R.layout.activity_ajhs);
		CgApplication.getInstance().addActivity(this);
		Bundle bundle = this.getIntent().getExtras();
		ajid = (AJ) bundle.get("ajid");
		// The request is sent before initView assigns web. This works because the callback arrives
		// later on the main thread, after onCreate has finished.
		init();
		initView();
	}
	private void init() {
		AjaxParams ap=new AjaxParams();
		ap.put("token", LoginActivity.TOKEN);
		ap.put("id", ajid.getId());
		AfinalHttp.CGPost(LoginActivity.HEAD+"app/Rwhc!view.action", ap, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// The reply is treated as an HTML page. The base URL lets relative links and
				// resources in it resolve against the server's app path.
				web.loadDataWithBaseURL(LoginActivity.HEAD+"/app", t.toString(), "text/html", "utf-8", null);
			}
		});
	}
	private void initView() {
		web = (WebView) this.findViewById(R.id.ajweb);
		back = (ImageView) this.findViewById(R.id.this_return);
		bt1 = (Button) this.findViewById(R.id.ajhs_bt1);
		bt2 = (Button) this.findViewById(R.id.ajhs_bt2);
		back.setOnClickListener(this);
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);
		WebSettings set = web.getSettings();
		set.setJavaScriptEnabled(true);
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.this_return:
			onBackPressed();
			break;
		case R.id.ajhs_bt1:
			window.dialog(1,ajid);
			break;
		case R.id.ajhs_bt2:
			window.dialog(2,ajid);
			break;
		}
	}
	@Override
	protected void onRestart() {
		// After a 200 ms delay, the dialog's adapter is refreshed once the screen comes back.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (window != null) {
					window.adapter.update();
				}
			}
		}, 200);
		super.onRestart();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// Adds the picture only when the result is OK and the selection is below
			// PublicWay.num. For example, with a limit of 9 and 9 already selected, the result is
			// ignored.
			if (Bimp.tempSelectBitmap.size() < PublicWay.num && resultCode == RESULT_OK) {

				// The current time in milliseconds becomes the thumbnail file name under
				// FileUtils.SDPATH2.
				String fileName = String.valueOf(System.currentTimeMillis());
				Bitmap bm = decodeBitmap(window.path);
				Bitmap bm2 = ImageCompress.compressBitmap(bm, 400);
				ImageItem takePhoto = new ImageItem();
				takePhoto.setBitmap(bm2);
				takePhoto.setImagePath(window.path);
				takePhoto.setThumbnailPath(FileUtils.SDPATH2 + fileName + ".JPEG");
				takePhoto.setImageId(null);
				Bimp.tempSelectBitmap.add(takePhoto);
				// The full-size decode is freed once it has been compressed.
				if (bm != null)
					bm.recycle(); // 回收
				File file = new File(window.path);
				Log.e("this", "path:" + window.path + "　  大小：" + file.length());
			}
			break;
		}
	}
	/**
	 * Opens the file and decodes it through its file descriptor, using a 12 KB temporary buffer.
	 * Returns null if the file cannot be opened or read. The stream is closed whenever it was
	 * opened.
	 */
	private Bitmap decodeBitmap(String path) {
		Bitmap bmp = null;
		BitmapFactory.Options bfOptions = new BitmapFactory.Options();
		bfOptions.inDither = false;
		bfOptions.inPurgeable = true;
		bfOptions.inTempStorage = new byte[12 * 1024];
		File file = new File(path);
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		try {
			if (fs != null) {
				bmp = BitmapFactory.decodeFileDescriptor(fs.getFD(), null,
						bfOptions);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bmp;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishes every tracked activity, then clears the selected pictures.
		for (int i = 0; i < PublicWay.activityList.size(); i++) {
			if (null != PublicWay.activityList.get(i)) {				
				PublicWay.activityList.get(i).finish();
			}
		}
		Bimp.tempSelectBitmap.clear();
	}
}
