/*
 * Shows the details of one reported task, whose id arrives in the "auid" extra. A single request
 * fills the state, time, address and text, plus a static map centred on the reported position, a
 * grid of picture thumbnails and an optional video. Picture URLs collected in maps feed both the
 * grid adapter and the image browser opened from it. The url field holds the video address that
 * the play button opens in an external player. initView() runs before init() because the request
 * callback writes into the views it finds.
 */
package com.elrivel.cgproject;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrivel.adapter.AppAdpter;
import com.elrivel.base.CGActivity;
import com.elrivel.intent.AfinalHttp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wtxq_Activity extends CGActivity implements View.OnClickListener {
	private TextView state;
	private EditText message;
	private ImageView mImageView;
	private Button play;
	EditText mTimeText, mAddressText, mEditText3;
	LinearLayout llt_video, llt_bitmaps;
	ImageView iv_return;
	GridView mGridView;
	private String url;
	boolean flag1 = false, flag2 = false;
	private FinalBitmap bitMap;
	/**
	 * Shared by the grid adapter and the browser intent. Each entry is LoginActivity.HEAD followed
	 * by a picture name.
	 */
	private ArrayList<String> maps = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wtxq);
		bitMap = FinalBitmap.create(this);
		initView();
		init();
	}

	private void init() {
		String id = getIntent().getExtras().getString("auid");
		AjaxParams ap = new AjaxParams();
		ap.put("token", LoginActivity.TOKEN);
		ap.put("id", id);
		AfinalHttp.CGPost(LoginActivity.HEAD + "app/AppearList!getTask.action",
				ap, new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						try {
							JSONObject obj = new JSONObject(t.toString());
							String st = obj.getString("state");
							// Only the last character of "state" is checked: "1" means pending,
							// "2" means filed, and anything else means not filed. For example,
							// "11" counts as pending.
							if (st.endsWith("1")) {
								state.setText("待处理");
							} else if (st.endsWith("2")) {
								state.setText("已立案");
							} else {
								state.setText("未立案");
							}
							mTimeText.setText(obj.getString("taskDate"));
							mAddressText.setText(obj.getString("address"));
							message.setText(obj.getString("ctx"));
							String localX = obj.getString("posX");
							String localY = obj.getString("posY");
							String zoom = obj.getString("zoom");
							// static map image with a marker at the reported location
							String url = "http://restapi.amap.com/v3/staticmap?"
									+ "location=" + localX + "," + localY
									+ "&zoom=" + zoom+ "&size=530*240&markers=-1,http://webapi.amap.com/images/marker_sprite.png,0:"+localX+","+localY
									+ "&key=YOUR_AMAP_KEY";
							ImageLoader.getInstance().displayImage(url, mImageView);
							// Pictures are parsed in their own try, so a missing or malformed
							// "pics" still leaves the rest of the page filled. An error partway
							// through leaves the grid without an adapter, because setAdapter comes
							// after the loop.
							try {
								JSONArray arr = new JSONArray(obj
										.getString("pics"));
								// An empty array hides the picture row, but the adapter is still
								// set with an empty list.
								if (arr.length() == 0) {
									llt_bitmaps.setVisibility(View.GONE);
								}
								for (int i = 0; i < arr.length(); i++) {
									JSONObject json = new JSONObject(arr.get(i)
											.toString());
									maps.add(LoginActivity.HEAD
											+ json.getString("picname"));
								}
								mGridView.setAdapter(new AppAdpter(
										Wtxq_Activity.this, maps));

							} catch (Exception e) {
							}
							// Only the first entry of "movies" is used. If that entry is missing,
							// empty or malformed, the exception hides the video row and url stays
							// null.
							try {
								String movie = new JSONObject(obj
										.getJSONArray("movies").get(0)
										.toString()).getString("moviename");
								// Qualified with Wtxq_Activity.this because the local url built
								// for the map shadows the field.
								Wtxq_Activity.this.url = LoginActivity.HEAD + movie;
							} catch (Exception e) {
								llt_video.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							// A failure before these steps, such as a missing "state" or
							// "taskDate", leaves every later view unset, including the map,
							// pictures and video.
							e.printStackTrace();
						}

					}
				});
	}

	private void initView() {
		iv_return = (ImageView) findViewById(R.id.this_return);
		iv_return.setOnClickListener(this);
		state = (TextView) findViewById(R.id.wtxq_state);
		mTimeText = (EditText) findViewById(R.id.wtxq_time);
		mAddressText = (EditText) findViewById(R.id.wtxq_address);
		mImageView = (ImageView) findViewById(R.id.wtxq_bitmap);
		message = (EditText) findViewById(R.id.wtxq_llt_message);
		llt_bitmaps = (LinearLayout) findViewById(R.id.wtxq_llt_bitmaps);
		llt_video = (LinearLayout) findViewById(R.id.wtxq_llt_video);
		mGridView = (GridView) findViewById(R.id.noScrollgridview);
		play = (Button) findViewById(R.id.wtxq_play);
		play.setOnClickListener(this);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Wtxq_Activity.this,
						Image_Browser_Activity.class);
				// The whole list goes along with the tapped index, so the browser can start at
				// that picture and page through the rest.
				intent.putExtra("paths", maps);
				intent.putExtra("position", position);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.this_return:
			onBackPressed();
			break;
		case R.id.wtxq_play:
			// Nothing to play until a video address has come.
			if (url == null) {
				break;
			}
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), "video/*");
			Log.e("adsfas", url);
			startActivity(intent);
			break;
		}
	}
}
