/*
 * Shows the logged-in user's profile as seven labelled rows and offers logout and password change.
 * init requests the profile once and converts its fields into display strings in the same order as
 * the adapter's labels. It then hands the list to setMylist, which replaces the placeholder
 * adapter with myadapter. The request starts before initXList runs, and both callbacks use
 * mXListView, so they rely on the response arriving after onCreate returns. Logout first asks for
 * confirmation; it then posts a logout request and, on success, clears stored data and opens the
 * login screen.
 */
package com.elrivel.cgproject;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.adapter.EmptyAdapter;
import com.elrivel.base.CGActivity;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.DensityUtil;
import com.elrivel.util.StoreUtil;
import com.elrivel.view.XListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class MyselfActivity extends CGActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener,XListView.IXListViewListener {
	TextView title_remove;
	ImageView title_return;
	myadapter adapter;
	XListView mXListView;
	FrameLayout flt;
	/**
	 * Display values for the rows, index-aligned with myadapter's labels. init only appends to it,
	 * and init runs once per screen.
	 */
	private ArrayList<String> messages = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myself);
		CgApplication.getInstance().addActivity(this);
		initView();
		init();
		initXList();
	}

	private void init() {
		AjaxParams ap=new AjaxParams();
		ap.put("token", LoginActivity.TOKEN);
		AfinalHttp.CGPost(LoginActivity.HEAD+"app/UInfo.action", ap, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				super.onSuccess(t);
				JSONObject obj;
				try {
					obj = new JSONObject(t.toString());
					messages.add(obj.getString("staff_id"));
					messages.add(obj.getString("login_name"));
					messages.add(obj.getString("dept"));
					// A state of "1" becomes 有效 and any other value 无效. log_cnt gets 次 appended,
					// so "5" shows as "5次".
					messages.add(obj.getString("state").equals("1")?"有效":"无效");
					messages.add(obj.getString("log_cnt")+"次");
					// log_date is a nested JSON object whose time field holds epoch milliseconds,
					// formatted in the device's time zone.
					JSONObject data = new JSONObject(obj.getString("log_date"));
					Log.e("date", data.getString("time"));
					SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					messages.add("" + sdf.format(new Date(Long.valueOf(data.getString("time"))) ));
					// The last value is the text for the password row, matched to the label at the
					// same index.
					messages.add("点击修改");
					setMylist(messages);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// On failure the still-empty list is applied anyway, so the empty view appears,
				// and the refresh indicator is reset.
				setMylist(messages);
				DensityUtil.onLoad(true,mXListView);
				DensityUtil.makeText(MyselfActivity.this, "网络错误");
			}
		});
	}

	private void initView() {
		flt=(FrameLayout) findViewById(R.id.flt_beijing);
		title_remove = (TextView) findViewById(R.id.this_remove);
		title_return = (ImageView) findViewById(R.id.this_return);
		title_remove.setOnClickListener(this);
		title_return.setOnClickListener(this);
	}
	
	private void initXList() {
		mXListView = (XListView) findViewById(R.id.myself_lv);
		mXListView.setPullLoadEnable(false);
		// Neither pull direction is enabled, which is why onRefresh and onLoadMore have nothing to
		// do.
		mXListView.setPullRefreshEnable(false);
		mXListView.setDivider(getResources().getDrawable(R.color.lucency));
		mXListView.setAdapter(new EmptyAdapter());
		mXListView.setOnItemClickListener(this);
		mXListView.setXListViewListener(this);
		String text = DensityUtil.formatDateTime(0);
		mXListView.setRefreshTime(text);
	}

	/**
	 * The first call creates and attaches myadapter; later calls replace its list and notify.
	 */
	public void setMylist(List<String> beans) {
		if (adapter == null) {
			adapter=new myadapter(beans);
			mXListView.setAdapter(adapter);
		} else {
			adapter.onDataChange(beans);
		}
		 mXListView.setEmptyView(flt);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.this_return:
			this.onBackPressed();
			break;

		case R.id.this_remove:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确认注销？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AjaxParams param = new AjaxParams();
							param.put("token", LoginActivity.TOKEN);
							// Only success is handled; a failed logout leaves this screen open and
							// shows nothing.
							AfinalHttp.CGPost(LoginActivity.HEAD+"app/Login!logout.action?userId=1", param, new AjaxCallBack<Object>() {
								public void onSuccess(Object t) {
									super.onSuccess(t);
									StoreUtil.clear();
									Toast.makeText(MyselfActivity.this, "成功注销", Toast.LENGTH_SHORT).show();
									startActivity(new Intent(MyselfActivity.this,LoginActivity.class));
								}
							});
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		switch (position) {
		// Position 7 opens the password-change screen; taps on other rows are ignored.
		case 7:
			Intent intent = new Intent(this, RePassWordActivity.class);
			startActivity(intent);
			break;
		}
	}

	class myadapter extends BaseAdapter{
		/**
		 * Labels for the left column, picked by position; the seven entries match the seven values
		 * init builds.
		 */
		private String[] str = { "登录名", "用户名", "所属部门", "账号状态", "登录次数", "上次登录时间",
				"修改密码" };
		List<String> person=new ArrayList<String>();
		
		public myadapter(List<String> person) {
			this.person=person;
		}
		public void onDataChange(List<String> person){
			this.person = person;
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return person.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns no item; rows are read by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=LayoutInflater.from(MyselfActivity.this).inflate(R.layout.item_myself, null);
			}
			TextView TV1=(TextView) convertView.findViewById(R.id.item_tv1);
			TextView TV2=(TextView) convertView.findViewById(R.id.item_tv2);
				TV1.setText(str[position]);
				if(person!=null&&person.size()>=str.length){
					TV2.setText(person.get(position));
				}
				TV2.setText(person.get(position));
				// The row with the last label, at index 6 (the password entry), is drawn in blue,
				// ARGB 0xFF26B1F1, and every other value in black. Both branches set the colour
				// because recycled views keep the old one.
				if(position!=str.length-1){
					TV2.setTextColor(android.graphics.Color.BLACK);
				}else{
					TV2.setTextColor(0xFF26B1F1);
				}
			return convertView;
		}
		
	}
	@Override
	public void onRefresh() {
		
	}
	@Override
	public void onLoadMore() {
		
	}

}
