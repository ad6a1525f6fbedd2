/*
 * Drives the report screens end to end under Robolectric: a logged-in user files a problem through
 * the map picker, the camera and a video, then pages, refreshes, deletes and opens rows on the
 * my-reports list, and finally posts a report straight to the server to check its detail screen
 * and picture browser. Work that finishes later is awaited by handing waitUntil a description and
 * a Callable polled until true. The helpers read a TextView, watch the map's private nowLocation
 * field, and wait for the my-reports adapter to reach a given size.
 */
package com.elrivel.cgproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.elrivel.entity.TJFX;
import com.elrivel.intent.AfinalHttp;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Reporting a problem, the map, my reports, report detail, picture browser. */
public class ReportFlowTest extends AppTestBase {

	/**
	 * Throws ClassCastException if the id names a view that is not a TextView.
	 */
	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The field is private, so it is opened once by reflection; the returned Callable reads it
	 * anew on each poll and throws NullPointerException while it is still null.
	 */
	static Callable<Boolean> address(final Map map, final String place) throws Exception {
		final Field now = Map.class.getDeclaredField("nowLocation");
		now.setAccessible(true);
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((String) now.get(map)).contains(place);
			}
		};
	}

	/**
	 * The adapter check comes first because the adapter is null until the list has loaded; with
	 * count 3 the wait is described as "3 reports".
	 */
	static AlreadlyUpActivity myReports(Intent intent, final int count) throws Exception {
		final AlreadlyUpActivity list = start(AlreadlyUpActivity.class, intent);
		waitUntil(count + " reports", new Callable<Boolean>() {
			public Boolean call() {
				return list.adapter != null && list.adapter.getCount() == count;
			}
		});
		return list;
	}

	@Test
	public void reportAProblemThroughTheMapWithPhotosAndVideo() throws Exception {
		// The screen started after login is consumed so it does not show up later as a started
		// activity.
		nextStarted(login("zhaoliu", "123456"));
		UpProblemActivity up = start(UpProblemActivity.class);
		up.findViewById(R.id.up_btn_commit).performClick();
		assertEquals("请输入问题描述", ShadowToast.getTextOfLatestToast());
		type(up, R.id.up_edi_message, "路灯不亮");

		// the map: back cancels, OK returns the dragged point and its address
		up.findViewById(R.id.up_btn_addr).performClick();
		ShadowActivity.IntentForResult asked = askedForResult(up);
		// Request code 2 is the map pick.
		assertEquals(2, asked.requestCode);
		Map cancelled = start(Map.class, asked.intent);
		cancelled.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
		// Feeding the cancel back leaves no location set, so the next commit is refused over the
		// place rather than the description.
		shadowOf(up).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		up.findViewById(R.id.up_btn_commit).performClick();
		assertEquals("请选择位置", ShadowToast.getTextOfLatestToast());

		Map map = start(Map.class, asked.intent);
		waitUntil("the address of the point", address(map, "天府广场"));
		// The drag end is called directly with a marker added at latitude 30.63, longitude 104.14.
		map.onMarkerDragEnd(((MapView) map.findViewById(R.id.map)).getMap()
				.addMarker(new MarkerOptions().position(new LatLng(30.63, 104.14))));
		waitUntil("the address of the dragged point", address(map, "成都东站"));
		map.findViewById(R.id.this_ok).performClick();
		Intent picked = shadowOf(map).getResultIntent();
		// mapx carries the longitude and mapy the latitude, the reverse of the LatLng argument
		// order.
		assertEquals("104.14", picked.getStringExtra("mapx"));
		assertEquals("30.63", picked.getStringExtra("mapy"));
		shadowOf(up).receiveResult(asked.intent, Activity.RESULT_OK, picked);
		assertTrue(text(up, R.id.up_edi_addr).contains("成都东站"));

		GridView grid = (GridView) up.findViewById(R.id.noScrollgridview);
		// Each of the first two grid cells is clicked, with its position as both position and id,
		// and a picture is taken for it.
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(null, i, i);
			camera(up);
		}
		up.findViewById(R.id.up_btn_usevideo).performClick();
		camera(up);
		assertTrue(text(up, R.id.video_size).startsWith("视频大小："));
		up.findViewById(R.id.up_btn_commit).performClick();
		Intent next = nextStarted(up);
		assertEquals("上报成功", ShadowToast.getTextOfLatestToast());
		assertTrue(up.isFinishing());
		// The intent started by the commit opens the list, which must then hold 3 reports with the
		// new one first.
		AlreadlyUpActivity mine = myReports(next, 3);
		assertEquals("路灯不亮", ((TJFX) mine.adapter.getItem(0)).getName());
	}

	@Test
	public void myReportsPageRefreshDeleteAndOpen() throws Exception {
		nextStarted(login("zhangsan", "123456"));
		final AlreadlyUpActivity list = myReports(new Intent(), 10);
		ListView lv = (ListView) list.findViewById(R.id.myself_lv);
		for (int i = 0; i < 10; i++) {
			// A null convertView makes the adapter build a fresh row; 已立案 must be brown, 未立案 red,
			// and any other state the ARGB literal 0xffffb70d.
			TextView state = (TextView) list.adapter.getView(i, null, lv).findViewById(R.id.al_stadio);
			String s = state.getText().toString();
			assertEquals(s.equals("已立案") ? list.getResources().getColor(R.color.brown)
					: s.equals("未立案") ? Color.RED : 0xffffb70d, state.getCurrentTextColor());
		}
		list.onLoadMore();
		waitUntil("page two", new Callable<Boolean>() {
			public Boolean call() {
				// 12 means page two added two rows to the first 10.
				return list.adapter.getCount() == 12;
			}
		});
		assertEquals("没有更多了", text(list, R.id.xlistview_footer_hint_textview));
		list.onRefresh();
		waitUntil("page one again", new Callable<Boolean>() {
			public Boolean call() {
				return list.adapter.getCount() == 10;
			}
		});

		// 已立案 is refused; a half swipe on another row asks, then deletes it
		int filed = 1;
		// The state text sits in the url field; filed ends one above the adapter index of the
		// first 已立案 row, e.g. index 2 gives 3, and getItem throws if none of the rows is filed.
		while (!((TJFX) list.adapter.getItem(filed - 1)).getUrl().equals("已立案")) {
			filed++;
		}
		list.swipeListener.HalfSwipeListView(filed);
		assertEquals("已立案项不能删除", ShadowToast.getTextOfLatestToast());
		// A refused row must open no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Pending main-thread work is run before the drag so it does not act on a list still
		// settling.
		shadowOf(Looper.getMainLooper()).idle();
		// The first id is kept so the wait can tell that the list really changed.
		final String first = ((TJFX) list.adapter.getItem(0)).getId();
		drag(lv, 1, 180);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil("the deletion", new Callable<Boolean>() {
			public Boolean call() {
				// After the delete the list is back to a full page of 10 and has a different first
				// row.
				return "删除成功".equals(ShadowToast.getTextOfLatestToast()) && list.adapter.getCount() == 10
						&& !first.equals(((TJFX) list.adapter.getItem(0)).getId());
			}
		});

		shadowOf(Looper.getMainLooper()).idle();
		// A drag of 0 acts as a tap on row 1, which opens the detail of adapter item 0.
		drag(lv, 1, 0);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(Wtxq_Activity.class.getName(), open.getComponent().getClassName());
		assertEquals(((TJFX) list.adapter.getItem(0)).getId(), open.getStringExtra("auid"));
		// Exactly one screen may be started by the tap.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void reportDetailAndPictureBrowser() throws Exception {
		nextStarted(login("lisi", "123456"));
		AjaxParams ap = new AjaxParams();
		String[][] fields = { { "token", LoginActivity.TOKEN }, { "taskDate", "2026-12-16 10:00:00" }, { "address", "天府广场" },
				{ "posX", "104.0657" }, { "posY", "30.6595" }, { "zoom", "16" }, { "ctx", "井盖破损" } };
		for (String[] f : fields) {
			ap.put(f[0], f[1]);
		}
		String tmp = System.getProperty("java.io.tmpdir");
		// The files make the form multipart; the two pictures are what the detail grid later
		// shows.
		ap.put("pic0", picture(new File(tmp, "a.png")));
		ap.put("pic1", picture(new File(tmp, "b.png")));
		ap.put("movie", picture(new File(tmp, "c.mp4")));
		// A one-element array lets the anonymous callback hand the body back.
		final String[] reply = new String[1];
		AfinalHttp.CGPost(HEAD + "app/AppearList!addTask.action", ap, new AjaxCallBack<Object>() {
			public void onSuccess(Object t) {
				reply[0] = t.toString();
			}
		});
		waitUntil("the new report", new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		// The detail is opened with the id from the server's JSON answer.
		final Wtxq_Activity detail = start(Wtxq_Activity.class, new Intent().putExtra("auid", new JSONObject(reply[0]).getString("id")));
		final GridView grid = (GridView) detail.findViewById(R.id.noScrollgridview);
		waitUntil("the report and its static map", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && ((ImageView) detail.findViewById(R.id.wtxq_bitmap)).getDrawable() != null;
			}
		});
		assertEquals("待处理", text(detail, R.id.wtxq_state));
		assertEquals("天府广场", text(detail, R.id.wtxq_address));
		assertEquals("井盖破损", text(detail, R.id.wtxq_llt_message));
		assertEquals(2, grid.getAdapter().getCount());
		detail.findViewById(R.id.wtxq_play).performClick();
		Intent video = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertTrue(video.getDataString().startsWith(HEAD + "upload/"));
		// The video is opened by another app as an ACTION_VIEW of an upload URL.
		assertEquals("video/*", video.getType());

		grid.performItemClick(null, 1, 1);
		final Image_Browser_Activity browser = start(Image_Browser_Activity.class, shadowOf(detail).getNextStartedActivity());
		// The counter reads position plus one over the total, so item 1 of 2 shows 2/2.
		assertEquals("2/2", text(browser, R.id.image_browser_tv2));
		((ViewPager) browser.findViewById(R.id.image_browser_viewpager)).setCurrentItem(0);
		assertEquals("1/2", text(browser, R.id.image_browser_tv2));
		waitUntil("the picture", new Callable<Boolean>() {
			public Boolean call() {
				return browser.adapter.getBitmap(0) != null;
			}
		});
		browser.findViewById(R.id.image_browser_tv3).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("图片保存成功，路径：content://media/"));

		// a report with no pictures and no video hides both parts
		final Wtxq_Activity plain = start(Wtxq_Activity.class, new Intent().putExtra("auid", "2001"));
		waitUntil("the plain report", new Callable<Boolean>() {
			public Boolean call() {
				return plain.findViewById(R.id.wtxq_llt_video).getVisibility() == View.GONE;
			}
		});
		assertEquals(View.GONE, plain.findViewById(R.id.wtxq_llt_bitmaps).getVisibility());

		// an answer that stops after the state leaves no video to play
		LoginActivity.HEAD = answering("{\"state\":\"1\"}");
		final Wtxq_Activity partial = start(Wtxq_Activity.class, new Intent().putExtra("auid", "2001"));
		waitUntil("the state", new Callable<Boolean>() {
			public Boolean call() {
				return text(partial, R.id.wtxq_state).equals("待处理");
			}
		});
		partial.findViewById(R.id.wtxq_play).performClick();
		// With no video in the answer, play must start nothing.
		assertNull(shadowOf(partial).getNextStartedActivity());
	}
}
