/*
 * Problem-report screen. It collects a time (prefilled with now), a map-picked location, a
 * description, camera photos and a recorded video, then posts them all in one multipart request.
 * Photos live in the static Bimp.tempSelectBitmap list shared with WindowsDialog, so that list is
 * cleared on entry, after a successful upload and on back. Camera, map and video screens are
 * started for results with request codes 1, 2 and 3, and onActivityResult fills the matching
 * fields. commit refuses to send until a description and a location are present.
 */
package com.elrivel.cgproject;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.elrivel.base.CGActivity;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.DensityUtil;
import com.elrivel.util.WindowsDialog;
import com.king.photo.util.Bimp;
import com.king.photo.util.FileUtils;

import java.io.File;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 问题上报：时间、地点（地图选点）、描述、照片、视频
 */
public class UpProblemActivity extends CGActivity implements OnClickListener {
	private EditText time, addr, message;
	private TextView videoSize;
	private View loading;
	/**
	 * Grid over the shared photo list; its trailing cell opens the camera while fewer than
	 * PublicWay.num photos are chosen.
	 */
	private WindowsDialog.GridAdapter adapter;
	/** 相机照片、录像写入的文件 */
	private String path, videoPath;
	/** 录好的视频，没有为 null */
	private File video;
	/** 选中的经度、纬度（未选为 null） */
	private String posX, posY;
	/**
	 * Map zoom returned by the picker; it is sent rounded to an int, e.g. 15.6 becomes "16".
	 */
	private float zoom = 16;
	// 下次打开地图的中心，默认天府广场
	private double lat = 30.6595, lng = 104.0657;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upproblem);
		CgApplication.getInstance().addActivity(this);
		// Starts with no photos left over from an earlier report or check dialog.
		Bimp.tempSelectBitmap.clear();
		time = (EditText) findViewById(R.id.up_edi_time);
		addr = (EditText) findViewById(R.id.up_edi_addr);
		message = (EditText) findViewById(R.id.up_edi_message);
		videoSize = (TextView) findViewById(R.id.video_size);
		loading = findViewById(R.id.up_problem_FL);
		// Shown as yyyy-MM-dd HH:mm:ss and sent as typed.
		time.setText(DensityUtil.formatDateTime(System.currentTimeMillis()));
		findViewById(R.id.this_return).setOnClickListener(this);
		findViewById(R.id.up_question_list).setOnClickListener(this);
		findViewById(R.id.up_btn_addr).setOnClickListener(this);
		findViewById(R.id.up_btn_usevideo).setOnClickListener(this);
		findViewById(R.id.add_image).setOnClickListener(this);
		findViewById(R.id.up_btn_commit).setOnClickListener(this);
		adapter = new WindowsDialog.GridAdapter(this);
		GridView grid = (GridView) findViewById(R.id.noScrollgridview);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (adapter.isAddCell(position)) {
					// The target path must be remembered here, because the result for request code
					// 1 is handled by reading this field, not the returned intent.
					path = WindowsDialog.takePhoto(UpProblemActivity.this);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.this_return:
			onBackPressed();
			break;
		case R.id.up_question_list:
			startActivity(new Intent(this, AlreadlyUpActivity.class));
			break;
		case R.id.up_btn_addr:
			Intent map = new Intent(this, Map.class);
			// The current centre goes out as sdkX/sdkY; after a pick these hold the last chosen
			// point, so the map reopens there.
			map.putExtra("sdkX", lat);
			map.putExtra("sdkY", lng);
			startActivityForResult(map, 2);
			break;
		case R.id.up_btn_usevideo:
		case R.id.add_image:
			// The output file is created before capture starts, and its path is kept in videoPath
			// for the result with request code 3.
			File file = FileUtils.newFile(FileUtils.SDPATH, ".mp4");
			videoPath = file.getPath();
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			startActivityForResult(intent, 3);
			break;
		case R.id.up_btn_commit:
			commit();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results change nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case 1:
			// Decodes the file the camera wrote to path, compresses it and appends it to the
			// shared list; the grid is then refreshed to show it.
			WindowsDialog.addPhoto(path);
			adapter.update();
			break;
		case 2:
			// Coordinates arrive as strings and are kept as strings for upload, then parsed so the
			// next map opens at the chosen point; a non-numeric value throws NumberFormatException
			// here.
			posX = data.getStringExtra("mapx");
			posY = data.getStringExtra("mapy");
			lng = Double.parseDouble(posX);
			lat = Double.parseDouble(posY);
			addr.setText(data.getStringExtra("adr"));
			// Keeps the previous zoom when the picker sends none.
			zoom = data.getFloatExtra("zoom", zoom);
			break;
		case 3:
			video = new File(videoPath);
			// Size shown in whole kilobytes by integer division, e.g. 5,000,000 bytes shows
			// 4882KB.
			videoSize.setText("视频大小：" + video.length() / 1024 + "KB");
			break;
		}
	}

	private void commit() {
		String ctx = message.getText().toString().trim();
		// The text is trimmed first, so whitespace-only input counts as empty.
		if (ctx.length() == 0) {
			DensityUtil.makeText(this, "请输入问题描述");
			return;
		}
		// posX is set only by a map result, so a typed address alone does not pass this check.
		if (posX == null) {
			DensityUtil.makeText(this, "请选择位置");
			return;
		}
		AjaxParams ap = new AjaxParams();
		ap.put("token", LoginActivity.TOKEN);
		ap.put("taskDate", time.getText().toString());
		ap.put("address", addr.getText().toString());
		ap.put("posX", posX);
		ap.put("posY", posY);
		ap.put("zoom", String.valueOf(Math.round(zoom)));
		ap.put("ctx", ctx);
		// Adds each chosen photo as pic0, pic1 and so on; a photo whose file fails to save is left
		// out.
		WindowsDialog.putPics(ap);
		// The video is attached only after a recording has returned successfully.
		if (video != null) {
			ap.put("movie", video);
		}
		// The overlay stays up until one of the callbacks hides it.
		showLoading(true);
		AfinalHttp.CGPost(LoginActivity.HEAD + "app/AppearList!addTask.action", ap, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				showLoading(false);
				// checkResult already shows the server's msg on a non-true result, so only the
				// success path is handled here.
				if (WindowsDialog.checkResult(UpProblemActivity.this, t)) {
					DensityUtil.makeText(UpProblemActivity.this, "上报成功");
					// Cleared so the next report or check dialog starts empty.
					Bimp.tempSelectBitmap.clear();
					startActivity(new Intent(UpProblemActivity.this, AlreadlyUpActivity.class));
					finish();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				showLoading(false);
				DensityUtil.makeText(UpProblemActivity.this, "网络错误");
			}
		});
	}

	/** 提交中显示遮罩 */
	private void showLoading(boolean show) {
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// 离开上报页时清空已选照片，免得带到案件核查里
		Bimp.tempSelectBitmap.clear();
	}
}
