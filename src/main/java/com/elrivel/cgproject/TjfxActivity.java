/*
 * Lists report pages fetched from the server and opens the tapped one in TJWeb. onCreate fires the
 * request in init() before initXList() creates the list view. The callback later passes the shared
 * list field to setMylist, which either builds the adapter or refreshes it, and sets the frame
 * layout as the empty view. Pull-to-refresh and load-more are turned off, and init() runs only
 * from onCreate, so the data loads once per activity. Item clicks index the same list field.
 */
package com.elrivel.cgproject;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elrivel.adapter.EmptyAdapter;
import com.elrivel.base.CGActivity;
import com.elrivel.entity.TJFX;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.DensityUtil;
import com.elrivel.view.XListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TjfxActivity extends CGActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener,XListView.IXListViewListener {
	XListView mXListView;
	myadapter adapter;
	FrameLayout flt;
	/**
	 * Filled only by the request callback. The adapter holds this same instance and onItemClick
	 * reads it, so adapter rows and click lookups agree.
	 */
	private ArrayList<TJFX> list=new ArrayList<TJFX>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tjfx);
		CgApplication.getInstance().addActivity(this);
		flt = (FrameLayout) findViewById(R.id.flt_beijing);
		init();
		findViewById(R.id.this_return)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		initXList();
	}
	private void init()
	{
		AjaxParams ap=new AjaxParams();
		ap.put("token",LoginActivity.TOKEN);
		AfinalHttp.CGPost(LoginActivity.HEAD+"app/ReportList.action", ap, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				Log.e("suscc", t.toString());
				try {
					// Each array element must hold "name" and "purl". If parsing fails partway,
					// the entries already added are shown.
					JSONArray arr=new JSONArray(t.toString());
					for(int i=0;i<arr.length();i++)
					{
						TJFX tj=new TJFX();
						JSONObject obj=new JSONObject(arr.get(i).toString());
						tj.setName(obj.getString("name"));
						tj.setUrl(obj.getString("purl"));
						list.add(tj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after the loop whether or not parsing failed, so the list always appears,
				// even when the reply was bad.
				setMylist(list);
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				// On failure the list is still empty, so an adapter with no rows is attached, the
				// empty view shows, and a network error toast follows.
				setMylist(list);
				DensityUtil.makeText(TjfxActivity.this, "网络错误");
			}
		});
				
	}
	private void initXList() {
		mXListView = (XListView) findViewById(R.id.tjfx_list);
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(false);
		// An empty placeholder until the data arrives; the first setMylist call replaces it.
		mXListView.setAdapter(new EmptyAdapter());
		mXListView.setOnItemClickListener(this);
		mXListView.setXListViewListener(this);
		String text = DensityUtil.formatDateTime(0);
		mXListView.setRefreshTime(text);
	}

	public void setMylist(List<TJFX> beans) {
		// The first call creates and attaches the adapter; later calls only swap the data and
		// notify.
		if (adapter == null) {
			adapter = new myadapter(beans);
			mXListView.setAdapter(adapter);
		} else {
			adapter.onDataChange(beans);
		}
		mXListView.setEmptyView(flt);
	}

	@Override
	public void onClick(View v) {

	}

	class myadapter extends BaseAdapter {
		/**
		 * Row labels come from this array by position; rows past its end show their TJFX names.
		 */
		private String[] str={"案卷统计","案卷分析","案卷趋势","道路趋势"};
		/**
		 * Holds the caller's list rather than a copy, so items added to it appear after the next
		 * notify.
		 */
		List<TJFX> person = new ArrayList<TJFX>();

		public myadapter(List<TJFX> person) {
			this.person = person;
		}

		public void onDataChange(List<TJFX> person) {
			this.person = person;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The row count follows the data, not the label array. For example, with two items
			// only the first two labels show, and with six items rows 4 and 5 show their TJFX
			// names.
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
			// Recycled row views are reused as they are; only the text is set again for each row.
			if (convertView == null) {
				convertView = LayoutInflater.from(TjfxActivity.this).inflate(
						R.layout.item_tjfx, null);
			}
			TextView TV1 = (TextView) convertView.findViewById(R.id.item_tv1);
			TV1.setText(position < str.length ? str[position] : person.get(position).getName());
			return convertView;
		}

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Opens the chosen report with the TJFX itself as the extra that TJWeb reads.
		Intent intent=new Intent(TjfxActivity.this, TJWeb.class);
		// position 0 is the list header
		intent.putExtra("message",list.get(position - 1));
		startActivity(intent);
	}
}
