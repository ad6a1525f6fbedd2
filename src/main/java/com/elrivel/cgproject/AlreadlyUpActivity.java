/*
 * Shows the user's submitted items as a paged, pull-to-refresh list that can also be swiped to
 * delete and tapped to open details. init posts the token and the page index stored in index. Its
 * reply is parsed into TJFX rows that are appended to list and handed to setMylist. index and flag
 * are shared between requests: onRefresh resets them so the next reply replaces the list, while
 * onLoadMore keeps them so the next page is appended. flag takes the server's hasNext value and
 * stops later replies from being parsed. setMylist builds the adapter and swipe handling on its
 * first call and only refreshes the data after that.
 */
package com.elrivel.cgproject;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.adapter.EmptyAdapter;
import com.elrivel.base.CGActivity;
import com.elrivel.entity.TJFX;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.DensityUtil;
import com.elrivel.view.ListViewSwipeGesture;
import com.elrivel.view.XListView;
import com.elrivel.view.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlreadlyUpActivity extends CGActivity implements OnClickListener, OnItemClickListener, IXListViewListener {

	XListView mXListView;
	myadapter adapter;
	FrameLayout flt;
	private ImageView back;
	/**
	 * Holds every loaded page in order; it is cleared only when a page-0 reply arrives, and the
	 * swipe callbacks index into it directly.
	 */
	private ArrayList<TJFX> list = new ArrayList<TJFX>();
	/**
	 * Next page number to request; it grows by one per parsed page and goes back to 0 on refresh
	 * or after a successful delete.
	 */
	int index = 0;
	ListViewSwipeGesture touchListener;
	/**
	 * Mirrors the server's hasNext flag; once it is false, load-more replies are no longer parsed.
	 */
	boolean flag = true;
	ImageView title_return;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alreadlyup);

		flt = (FrameLayout) findViewById(R.id.flt_beijing);

		initXList();

	}

	/**
	 * The request is asynchronous, so index and flag are read when the reply comes back, not when
	 * it is sent.
	 */
	private void init() {
		AjaxParams ap = new AjaxParams();
		ap.put("token", LoginActivity.TOKEN);
		ap.put("page", index + "");
		AfinalHttp.CGPost(LoginActivity.HEAD + "app/AppearList.action", ap,
				new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						try {
							// A page-0 reply marks a fresh load, so earlier rows are dropped
							// before this page is appended.
							if (index == 0) {
								list.clear();
							}

							// With flag already false, the reply body is ignored and only the
							// loading indicator is stopped.
							if (flag) {
								index++;
								JSONObject obj = new JSONObject(t.toString());
								flag = obj.getBoolean("hasNext");
								Log.e("this", t.toString());
								JSONArray arr = new JSONArray(obj
										.getString("rows"));
								for (int i = 0; i < arr.length(); i++) {
									JSONObject json = new JSONObject(arr.get(i)
											.toString());
									TJFX m = new TJFX();
									m.setId(json.getString("id"));
									m.setName(json.getString("ctx"));
									// The numeric state is stored as a display label in the url
									// field: "1" gives 待处理, "2" gives 已立案, and any other value
									// gives 未立案. The colouring and the delete guard compare
									// against these labels.
									m.setUrl(json.getString("state").equals("1") ? "待处理"
											: (json.getString("state").equals(
													"2") ? "已立案" : "未立案"));
									m.setDate(json.getString("taskDate"));
									list.add(m);
								}
								// Passes the whole accumulated list, not just this page, so the
								// adapter shows every page loaded so far.
								setMylist(list);
								DensityUtil.onLoad(flag, mXListView);
							} else {
								DensityUtil.onLoad(flag, mXListView);
							}

						} catch (JSONException e) {
							e.printStackTrace();
							// After a parse error the list is told more pages remain, so the user
							// can pull again.
							DensityUtil.onLoad(true, mXListView);
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						// The current list is still shown, so the adapter and the empty view get
						// set up even when the first request fails.
						setMylist(list);
						DensityUtil.onLoad(true, mXListView);

						DensityUtil.makeText(AlreadlyUpActivity.this, "网络错误");
					}
				});
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initXList() {

		back = (ImageView) findViewById(R.id.this_return);
		back.setOnClickListener(this);

		mXListView = (XListView) findViewById(R.id.myself_lv);
		mXListView.setPullLoadEnable(true);
		mXListView.setPullRefreshEnable(true);

		mXListView.setDivider(getResources().getDrawable(R.color.lucency));

		// A placeholder adapter stays in place until setMylist installs myadapter with the first
		// results.
		mXListView.setAdapter(new EmptyAdapter());
		mXListView.setXListViewListener(this);
		String text = DensityUtil.formatDateTime(0L);

		mXListView.setRefreshTime(text);

		mXListView.setAutoRefreshing();

		
		mXListView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(AlreadlyUpActivity.this,
						Wtxq_Activity.class);
				// The detail screen receives the item id under the key auid, as it does in
				// OnClickListView.
				intent.putExtra("auid",
						((TJFX) parent.getAdapter().getItem(position)).getId());
				startActivity(intent);
				
			}});
	}

	/**
	 * The swipe gesture is attached only when the adapter is first created, so repeated loads do
	 * not stack touch listeners. Later calls pass the same list instance to the adapter again and
	 * notify it.
	 */
	private void setMylist(List<TJFX> beans) {
		if (adapter == null) {
			adapter = new myadapter(beans);

			mXListView.setAdapter(adapter);

			touchListener = new ListViewSwipeGesture(
					mXListView, swipeListener, this);

			touchListener.SwipeType = ListViewSwipeGesture.Double;

			mXListView.setOnTouchListener(touchListener);
		} else {

			adapter.onDataChange(beans);
		}
		// flt is displayed in place of the list whenever the adapter has no rows.
		mXListView.setEmptyView(flt);
	}

	/**
	 * Only the half swipe, which deletes, and the click, which opens details, do anything; the
	 * other callbacks are empty.
	 */
	ListViewSwipeGesture.TouchCallbacks swipeListener = new ListViewSwipeGesture.TouchCallbacks() {

		public void FullSwipeListView(final int position) {

		}

		public void HalfSwipeListView(final int position) {

			// position 含列表头，取数据时需减一
			if (list.get(position - 1).getUrl().equals("已立案")) {
				Toast.makeText(AlreadlyUpActivity.this, "已立案项不能删除", Toast.LENGTH_LONG).show();
				return;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(
					AlreadlyUpActivity.this);
			builder.setMessage("确认删除？");
			builder.setTitle("提示");
			builder.setPositiveButton("确认",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AjaxParams ap = new AjaxParams();
							ap.put("token", LoginActivity.TOKEN);
							ap.put("id", list.get(position - 1).getId());

							// getChildAt counts only visible rows, so the list position is shifted
							// by the first visible position. For example, position 7 with first
							// visible 5 gives child 2.
							final View child = mXListView
									.getChildAt(position
											- mXListView
													.getFirstVisiblePosition());

							// The row is dismissed at once, before the server has answered the
							// delete request.
							touchListener.performDismiss(child, position);
							AfinalHttp.CGPost(LoginActivity.HEAD
									+ "app/AppearList!delTask.action", ap,
									new AjaxCallBack<Object>() {

										@Override
										public void onSuccess(Object t) {
											super.onSuccess(t);

											Log.e("是否成功", t.toString());
											// A delete counts as successful when the raw reply
											// text ends in 1. Success then reloads from page 0, so
											// the rows and positions match the server again.
											if (t.toString().endsWith("1")) {
												Toast.makeText(
														AlreadlyUpActivity.this,
														"删除成功", Toast.LENGTH_LONG).show();
												index = 0;
												flag = true;
												init();
											} else {
												Toast.makeText(
														AlreadlyUpActivity.this,
														"删除失败", Toast.LENGTH_LONG).show();
											}
										}
									});

						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					});

			builder.create().show();
		}

		public void LoadDataForScroll(int count) {
		}

		public void OnClickListView(final int position) {

			Intent intent = new Intent(AlreadlyUpActivity.this,
					Wtxq_Activity.class);
			intent.putExtra("auid", list.get(position - 1).getId());
			startActivity(intent);
		}

		@Override
		public void onDismiss(ListView listView, int[] reverseSortedPositions) {

		}
	};

	class myadapter extends BaseAdapter {
		List<TJFX> person = new ArrayList<TJFX>();

		public myadapter(List<TJFX> person) {
			this.person = person;
		}

		/**
		 * Swaps in the given list and redraws the rows.
		 */
		public void onDataChange(List<TJFX> person) {

			this.person = person;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return person.size();
		}

		@Override
		public Object getItem(int position) {
			return person.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {

				convertView = LayoutInflater.from(AlreadlyUpActivity.this)
						.inflate(R.layout.manager_group_list_item_parent,
								parent, false);

			}
			TextView type = (TextView) convertView.findViewById(R.id.al_stadio);
			type.setText(list.get(position).getUrl());
			((TextView) convertView.findViewById(R.id.al_type)).setText(list
					.get(position).getName());

			String time = list.get(position).getDate();

			// Dates longer than 10 characters are cut to their first 10; null or shorter dates
			// leave the view's text as it is.
			if (time != null && time.length() > 10) {
				((TextView) convertView.findViewById(R.id.al_date)).setText(time
						.substring(0, 10));
			}
			// Text colour follows the status label: red for 未立案, the brown resource for 已立案, and
			// the fixed opaque ARGB value 0xffffb70d for 待处理.
			if (list.get(position).getUrl().equals("未立案")) {
				type.setTextColor(Color.RED);
			} else if (list.get(position).getUrl().equals("已立案")) {
				type.setTextColor(getResources().getColor(R.color.brown));
			} else {
				type.setTextColor(0xffffb70d);
			}

			return convertView;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onRefresh() {
		// Starting again from page 0 with flag re-enabled makes the next reply clear and rebuild
		// the list.
		index = 0;
		flag = true;
		init();
	}

	@Override
	public void onLoadMore() {
		// Keeps the current index and flag; once hasNext has been false, the reply is ignored.
		init();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.this_return:
			onBackPressed();
			break;
		default:
			break;
		}
	}
}
