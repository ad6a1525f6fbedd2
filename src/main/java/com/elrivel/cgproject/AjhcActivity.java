/*
 * Pull-to-refresh list of task records for the logged-in user. init posts the login token with
 * page "0" and parses the JSON array reply into AJ objects. The parsed list goes back to the main
 * thread as handler message 1; there setMylist binds it and the pull header is closed. One shared
 * list field holds the rows: each request refills it, the adapter draws from it, and the item
 * click reads from it. Coming back to the screen asks the list to refresh again. Tapping a row
 * opens Ajhs_Activity with that record.
 */
package com.elrivel.cgproject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivel.adapter.EmptyAdapter;
import com.elrivel.base.CGActivity;
import com.elrivel.entity.AJ;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.DensityUtil;
import com.elrivel.view.XListView;
import com.elrivel.view.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AjhcActivity extends CGActivity implements OnClickListener,
		OnItemClickListener, IXListViewListener {
	XListView mXListView;
	myadapter adapter;
	FrameLayout flt;
	/**
	 * Every request refills this list in place. setMylist, getView and onItemClick all work on
	 * this same instance, so they always see the same rows.
	 */
	private ArrayList<AJ> list = new ArrayList<AJ>();
	
	/**
	 * Runs on the main thread, so the parsed rows can be bound to the view here. The pull header
	 * is closed only after the list is updated.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// This local shadows the field but holds the same object, because onSuccess sends
				// the field itself.
				ArrayList<AJ> list = (ArrayList<AJ>) msg.obj;
				setMylist(list);
				DensityUtil.onLoad(true,mXListView);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ajhc);
		CgApplication.getInstance().addActivity(this);
		flt = (FrameLayout) this.findViewById(R.id.flt_beijing);
		init();
		initXList();
	}

	/**
	 * Requests the first page only. The reply body is parsed as a JSON array with one object per
	 * task.
	 */
	private void init() {
		AjaxParams ap = new AjaxParams();
		ap.put("token", LoginActivity.TOKEN);
		ap.put("page", "0");
		AfinalHttp.CGPost(LoginActivity.HEAD + "app/Rwhc!list.action", ap,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						AJ aj = null;
						// Cleared before parsing, so a refresh replaces the rows instead of
						// appending to them.
						list.clear();
						try {
							JSONArray arr = new JSONArray(t.toString());
							for (int i = 0; i < arr.length(); i++) {
								// Each element is parsed again from its string form. A missing key
								// throws and ends the loop at that row.
								JSONObject obj = new JSONObject(arr.get(i)
										.toString());
								aj = new AJ();
								aj.setId(obj
										.getString("id"));
								aj.setTid(obj
										.getString("task_num"));
								// Display strings get a fixed label prefix here, so the row layout
								// shows them as they are.
								aj.setCome("来自:"+obj.getString("income"));
								aj.setName(obj.getString("task_info"));
								// Keeps only the first ten characters; a shorter value is kept whole.
								String date = obj.getString("accept_date");
								aj.setTime(date.length() > 10 ? date.substring(0, 10) : date);
								aj.setType("所属分类:"+obj.getString("lv1name"));
								aj.setHtime("时限:"+obj.getString("show_deadline"));
								list.add(aj);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Also after a JSONException: the rows parsed so far are shown and the
						// header is closed.
						handler.obtainMessage(1, list).sendToTarget();
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// Binds whatever rows are already in the list, so the empty view is still
						// set. The header is not closed here; onRefresh's delayed call does that
						// when the request came from a refresh.
						setMylist(list);
						DensityUtil.makeText(AjhcActivity.this, "网络错误");
					}
				});
	}

	@Override
	protected void onResume() {
		// Asks the list to start refreshing each time the screen comes back to the foreground, for
		// example after leaving the detail page.
		mXListView.setAutoRefreshing();
		super.onResume();
	}

	private void initXList() {
		mXListView = (XListView) this.findViewById(R.id.isshi_list);
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(true);
		mXListView.setDivider(getResources().getDrawable(R.color.lucency));
		// Placeholder until the first reply arrives; setMylist then replaces it with the row
		// adapter.
		mXListView.setAdapter(new EmptyAdapter());
		mXListView.setOnItemClickListener(this);
		mXListView.setXListViewListener(this);
		String text = DensityUtil.formatDateTime(0L);
		mXListView.setRefreshTime(text);
		ImageView back=(ImageView) this.findViewById(R.id.this_return);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AjhcActivity.this.onBackPressed();
			}
			
		});
	}
	
	

	/**
	 * Creates the row adapter on the first call and sets it on the list; later calls swap the list
	 * in and notify. The empty view is set on every call, so flt appears whenever there are no
	 * rows.
	 */
	public void setMylist(List<AJ> beans) {
		if (adapter == null) {
			adapter = new myadapter(beans);
			mXListView.setAdapter(adapter);
		} else {
			adapter.onDataChange(beans);
		}
		mXListView.setEmptyView(flt);
	}

	/**
	 * Row count comes from person, but row contents come from the outer list field. The two match
	 * while person is that same object, as it is for every call made in this class.
	 */
	class myadapter extends BaseAdapter {
		List<AJ> person = new ArrayList<AJ>();

		public myadapter(List<AJ> person) {
			this.person = person;
		}

		public void onDataChange(List<AJ> list) {
			this.person = list;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return person.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row layout is inflated only when no recycled view is passed in. The text views are
			// looked up again on each call.
			if (convertView == null) {
				convertView = LayoutInflater.from(AjhcActivity.this).inflate(
						R.layout.item_ajhc, null);
			}
			TextView come = (TextView) convertView
					.findViewById(R.id.iteam_aj_come);
			TextView name = (TextView) convertView
					.findViewById(R.id.iteam_aj_name);
			TextView date = (TextView) convertView
					.findViewById(R.id.iteam_aj_date);
			TextView type = (TextView) convertView
					.findViewById(R.id.iteam_aj_type);
			TextView htime = (TextView) convertView
					.findViewById(R.id.iteam_aj_htime);
			come.setText(list.get(position).getCome());
			name.setText(list.get(position).getName());
			date.setText(list.get(position).getTime());
			type.setText(list.get(position).getType());
			htime.setText(list.get(position).getHtime());
			return convertView;
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onRefresh() {
		init();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				DensityUtil.onLoad(true,mXListView);
			}
		}, 6000);
	}

	@Override
	public void onLoadMore() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				DensityUtil.onLoad(true,mXListView);
			}
		}, 6000);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The tapped record travels as an intent extra, so AJ must be Serializable or Parcelable.
		// Tapping the first data row gives position 1, which is list index 0.
		Intent intent=new Intent(this,Ajhs_Activity.class);
		// position 0 is the list header
		intent.putExtra("ajid", list.get(position-1));
		startActivity(intent);
	}
}
