/*
 * Home screen that lists top-level menu entries fetched from the server and shows the current
 * temperature from a weather service. onCreate starts the weather request and sets up the
 * pull-to-refresh list with a placeholder adapter. Each refresh calls init, which parses the
 * response into a fresh Menu list and passes it to setMylist through the han handler after a
 * 1.5-second delay. Tapping a row opens another screen chosen by its position, and one of those
 * screens also receives the url taken from the second menu entry. If either request fails, the
 * network-error view is shown, and tapping it leads back to login.
 */
package com.elrivel.cgproject;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivel.adapter.EmptyAdapter;
import com.elrivel.base.CGActivity;
import com.elrivel.entity.Menu;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.DensityUtil;
import com.elrivel.view.XListView;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CGActivity implements AdapterView.OnItemClickListener,XListView.IXListViewListener {
	FrameLayout flt;
	myadapter adapter;
	private XListView mXListView;
	private TextView networkErr;
	List<Menu> person=new ArrayList<Menu>();
	/**
	 * Only message 1 is handled: it waits 1.5 seconds, pushes the current person list into the
	 * list view and ends the refresh animation. Any other what value is ignored.
	 */
	@SuppressLint("HandlerLeak")
	Handler han=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						setMylist(person);
						DensityUtil.onLoad(true,mXListView);
					}
				}, 1500);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Url read from the second menu entry on each successful load. It stays null until one has
	 * arrived, and onItemClick passes it to AjcxActivity.
	 */
	private String AJCX;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		CgApplication.getInstance().addActivity(this);
		networkErr = (TextView) findViewById(R.id.network_error);
		flt=(FrameLayout) findViewById(R.id.flt_beijing);
		// Tapping the error view opens the login screen and finishes this one, so Back does not
		// return here.
		networkErr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent(MainActivity.this,LoginActivity.class);
				startActivity(intent);
				finish();
			}
		});
		initWd();
		initXList();
	}
/**
 * 加载列表并将返回值进行分装
 */
	private void init() {
		// The login token goes with the request. The reply is read as a JSON array of objects with
		// pic, name and note, and pic becomes a full url by prefixing HEAD.
		AjaxParams ap=new AjaxParams();
		ap.put("token", LoginActivity.TOKEN);
		AfinalHttp.CGPost(LoginActivity.HEAD+"app/Menus!topMenu.action", ap, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				super.onSuccess(t);
				networkErr.setVisibility(View.GONE);
				// Each refresh fills a new list, so the adapter keeps the old one until setMylist
				// hands this one over.
				person = new ArrayList<Menu>();
				JSONArray arr;
				try {
					arr = new JSONArray(t.toString());
					for (int i = 0; i < arr.length(); i++) {
						JSONObject obj = new JSONObject(arr.get(i).toString());
						Menu m = new Menu();
						m.setUrl(LoginActivity.HEAD + obj.getString("pic"));
						m.setQuestion(obj.getString("name"));
						m.setMessage(obj.getString("note"));
						person.add(m);
					}
					// The reply needs at least two entries. With fewer, get(1) throws
					// JSONException, the catch only logs it and no message is sent, so the list
					// keeps its previous contents.
					JSONObject url = new JSONObject(arr.get(1).toString());
					AJCX=url.getString("url");
					han.sendEmptyMessage(1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			public void onFailure(Throwable t, int errorNo, String strMsg) {
				networkErr.setVisibility(View.VISIBLE);
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	private void initWd(){
		 final TextView wd=(TextView) findViewById(R.id.wendu);
		 AjaxParams addr=new AjaxParams();
		 addr.put("cityname", "成都");
		 
		// Reads retData.temp from the response and shows it with a degree sign, so a temp of "23"
		// displays as "23℃".
		AfinalHttp.CGGet("http://apis.baidu.com/apistore/weatherservice/cityname", addr, new AjaxCallBack<Object>() {
		public void onSuccess(Object t) {
			super.onSuccess(t);
			networkErr.setVisibility(View.GONE);
			try {
				JSONObject obj = new JSONObject(t.toString());
				JSONObject retData = new JSONObject(obj.getString("retData"));
				String temp=retData.getString("temp");
				wd.setText(temp+"℃");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public void onFailure(Throwable t, int errorNo, String strMsg) {
			networkErr.setVisibility(View.VISIBLE);
			super.onFailure(t, errorNo, strMsg);
		}
	});
		
	}
	
	/**
	 * 跳转到"个人信息"界面
	 * @param view
	 */
	public void main_click_myself(View view){
		startActivity(new Intent(this,MyselfActivity.class));
	}
	private void change_Page(Class<?> c) {
		startActivity(new Intent(this, c));
	}
	
	private void initXList() {
		mXListView = (XListView) findViewById(R.id.activity_main_XList);
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(true);
		mXListView.setDivider(getResources().getDrawable(R.color.lucency));
		// EmptyAdapter fills the list until the first load, when setMylist swaps in myadapter.
		mXListView.setAdapter(new EmptyAdapter());
		mXListView.setOnItemClickListener(this);
		mXListView.setXListViewListener(this);
		String text = DensityUtil.formatDateTime(0);
		mXListView.setRefreshTime(text);
		mXListView.setAutoRefreshing();
	}

	/**
	 * The first call creates the adapter and attaches it; later calls only swap the list inside it
	 * and notify. flt becomes the empty view once real data has been applied, so it shows when a
	 * loaded list has no entries.
	 */
	public void setMylist(List<Menu> beans) {
		if (adapter == null) {
			adapter=new myadapter(beans);
			mXListView.setAdapter(adapter);
		} else {
			adapter.onDataChange(beans);
		}
		mXListView.setEmptyView(flt);
	}

	/**
	 * Each row shows the image at the entry's url plus its name and note.
	 */
	class myadapter extends BaseAdapter{
		List<Menu> person;
		private FinalBitmap bitMap;//图片加载
		public myadapter(List<Menu> person) {
			this.person = person; 
			initBitMap();
		}
		
		/**
		 * 图片加载
		 */
		private void initBitMap() {
			bitMap=FinalBitmap.create(MainActivity.this);
			// Images are capped at 140 in width and height.
			bitMap.configBitmapMaxHeight(140);
			bitMap.configBitmapMaxWidth(140);
		}
		
		public void onDataChange(List<Menu> person){
			this.person = person;
			this.notifyDataSetChanged();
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
			// Recycled row views are reused, but their child views are looked up again on every
			// call.
			if(convertView==null){
				convertView=LayoutInflater.from(MainActivity.this).inflate(R.layout.item_main, null);
			}
			ImageView img=(ImageView) convertView.findViewById(R.id.item_main_img1);
			TextView TV1=(TextView) convertView.findViewById(R.id.item_main_tv1);
			TextView TV2=(TextView) convertView.findViewById(R.id.item_main_tv2);
			bitMap.display(img, person.get(position).getUrl());
			TV1.setText(person.get(position).getQuestion());
			TV2.setText(person.get(position).getMessage());
			return convertView;
		}
		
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
		// Nothing is loaded; the footer is only reset after 2 seconds.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				DensityUtil.onLoad(true,mXListView);
			}
		}, 2000);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		// Positions 1 to 4 open screens; any other position, including 0, does nothing.
		switch (position) {
		case 1:
			change_Page(UpProblemActivity.class);
			break;
		case 2:
			Intent ajcx=new Intent(this,AjcxActivity.class);
			ajcx.putExtra("url", AJCX);
			startActivity(ajcx);
			break;
		case 3:
			change_Page(AjhcActivity.class);
			break;
		case 4:
			change_Page(TjfxActivity.class);
			break;
		}
	}

}
