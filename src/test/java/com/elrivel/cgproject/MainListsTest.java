/*
 * Covers the screens reached from the main menu, mostly after a login so that LoginActivity.TOKEN
 * and LoginActivity.HEAD are set. Several tests point LoginActivity.HEAD at a one-off server from
 * answering() to feed a fixed JSON answer, then set it back to HEAD when the screen should use the
 * shared server again. A fresh screen is started for such answers, since requests of an earlier
 * screen may still be answered. In the menu and case lists, position 0 is the header, so an item
 * click uses the adapter index plus one.
 */
package com.elrivel.cgproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivel.entity.AJ;
import com.elrivel.entity.TJFX;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Main menu, case query, case verification list, statistics. */
public class MainListsTest extends AppTestBase {

	/**
	 * The text of the TextView with this id inside a row view.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void mainLoadsMenuAndTemperatureAndOpensEachScreen() throws Exception {
		nextStarted(login("zhangsan", "123456"));
		final MainActivity main = start(MainActivity.class);
		waitUntil("the menu", new Callable<Boolean>() {
			public Boolean call() {
				// The server's menu has four entries; the test waits on the adapter because a
				// request fills it.
				return main.adapter != null && main.adapter.getCount() == 4;
			}
		});
		final ListView lv = (ListView) main.findViewById(R.id.activity_main_XList);
		final View row = main.adapter.getView(0, null, lv);
		assertEquals("问题上报", text(row, R.id.item_main_tv1));
		assertTrue(text(row, R.id.item_main_tv2).length() > 0);
		// The row's picture arrives after its text, so it is waited for separately.
		waitUntil("the menu picture", new Callable<Boolean>() {
			public Boolean call() {
				return ((ImageView) row.findViewById(R.id.item_main_img1)).getDrawable() != null;
			}
		});
		waitUntil("the temperature", new Callable<Boolean>() {
			public Boolean call() {
				// The temperature comes from a request of its own; the shared server answers 18℃.
				return "18℃".equals(((TextView) main.findViewById(R.id.wendu)).getText().toString());
			}
		});
		assertEquals(View.GONE, main.findViewById(R.id.network_error).getVisibility());

		// a refresh with fewer entries, and a tap on a row before they are bound
		LoginActivity.HEAD = answering("[{\"pic\":\"a.png\",\"name\":\"问题上报\",\"note\":\"\"},"
				+ "{\"pic\":\"b.png\",\"name\":\"案件查询\",\"note\":\"\",\"url\":\"page\"}]");
		// The one-off server answers two entries; main.person reaches two before the adapter does,
		// and the adapter is checked after the tap.
		main.onRefresh();
		waitUntil("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return main.person.size() == 2;
			}
		});
		// The tap lands while the adapter may still show the four earlier rows.
		drag(lv, 1, 0);
		waitUntil("two entries", new Callable<Boolean>() {
			public Boolean call() {
				return main.adapter.getCount() == 2;
			}
		});
		// Drops any screen that tap started, so the loop below reads only its own starts.
		shadowOf(main).clearNextStartedActivities();
		LoginActivity.HEAD = HEAD;

		// a refresh replaces the rows rather than adding to them
		main.onRefresh();
		waitUntil("the refresh", new Callable<Boolean>() {
			public Boolean call() {
				// Four entries again, not six; the ListView's own adapter counts two more than the
				// menu adapter.
				return main.adapter.getCount() == 4 && lv.getAdapter().getCount() == 4 + 2;
			}
		});

		Class<?>[] screens = { UpProblemActivity.class, AjcxActivity.class, AjhcActivity.class, TjfxActivity.class };
		for (int position = 1; position <= 4; position++) {
			// Positions 1 to 4 are menu entries 0 to 3 after the header, each opening the screen
			// at the same index in screens.
			lv.performItemClick(null, position, position);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[position - 1].getName(), next.getComponent().getClassName());
			if (position == 2) {
				// The case query entry passes a url extra under HEAD followed by page/ajcx.
				assertTrue(next.getStringExtra("url").startsWith(HEAD + "page/ajcx"));
			}
		}
		main.main_click_myself(null);
		assertEquals(MyselfActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void mainShowsNetworkErrorThatLeadsToLogin() throws Exception {
		LoginActivity.HEAD = HEAD;
		// An expired token makes the menu request fail without a new login.
		LoginActivity.TOKEN = "expired";
		final MainActivity main = start(MainActivity.class);
		final View error = main.findViewById(R.id.network_error);
		// the weather's answer hides the banner: let it come first, then refresh the menu
		waitUntil("the temperature", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) main.findViewById(R.id.wendu)).getText().length() > 0;
			}
		});
		// Refreshing after the weather has answered leaves the failed menu request as the last to
		// set the banner.
		main.onRefresh();
		waitUntil("the network error", new Callable<Boolean>() {
			public Boolean call() {
				return error.getVisibility() == View.VISIBLE;
			}
		});
		// Tapping the banner opens the login screen.
		error.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void caseQueryShowsThePageOfMenuEntryTwo() throws Exception {
		nextStarted(login("zhangsan", "123456"));
		String url = HEAD + "page/ajcx?token=" + LoginActivity.TOKEN;
		AjcxActivity query = start(AjcxActivity.class, new Intent().putExtra("url", url));
		// The query screen loads the given url unchanged into its WebView.
		assertEquals(url, shadowOf((WebView) query.findViewById(R.id.aj_web)).getLastLoadedUrl());
		query.findViewById(R.id.this_return).performClick();
		assertTrue(query.isFinishing());
	}

	@Test
	public void caseVerificationListsOpenCasesAndOpensOne() throws Exception {
		nextStarted(login("zhangsan", "123456"));
		final AjhcActivity list = start(AjhcActivity.class);
		waitUntil("the cases", new Callable<Boolean>() {
			public Boolean call() {
				return list.adapter != null && list.adapter.getCount() == 3;
			}
		});
		ListView lv = (ListView) list.findViewById(R.id.isshi_list);
		View row = list.adapter.getView(0, null, lv);
		assertTrue(text(row, R.id.iteam_aj_come).startsWith("来自:"));
		// Row dates are ten characters long.
		assertEquals(10, text(row, R.id.iteam_aj_date).length());
		assertTrue(text(row, R.id.iteam_aj_type).startsWith("所属分类:"));
		assertTrue(text(row, R.id.iteam_aj_htime).startsWith("时限:"));

		// a pull down past the header refreshes, and the rows are replaced
		final TextView hint = (TextView) list.findViewById(R.id.xlistview_header_hint_textview);
		// Pressing at y 5 and moving to y 260 pulls the header down far enough to start a refresh,
		// and the loading hint shows at once.
		swipe(lv, 100, 5, 100, 260);
		assertEquals("正在加载...", hint.getText().toString());
		waitUntil("the refresh", new Callable<Boolean>() {
			public Boolean call() {
				// The hint leaving its loading text, with three rows rather than six, shows the
				// refresh replaced the rows.
				return !hint.getText().toString().equals("正在加载...") && list.adapter.getCount() == 3;
			}
		});
		// position 0 is the refresh header: row 1 is the first case
		lv.performItemClick(null, 1, 1);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(Ajhs_Activity.class.getName(), next.getComponent().getClassName());
		AJ aj = (AJ) next.getSerializableExtra("ajid");
		assertNotNull(aj.getId());
		// The opened case matches the row drawn for adapter index 0.
		assertEquals(aj.getName(), text(row, R.id.iteam_aj_name));

		// a date shorter than ten characters is shown as it is
		String shortDate = "{\"id\":\"9\",\"task_num\":\"9\",\"income\":\"热线\",\"task_info\":\"井盖\","
				+ "\"accept_date\":\"12-01\",\"lv1name\":\"设施\",\"show_deadline\":\"\"}";
		// (a new screen: the requests of the one above may still be answered)
		LoginActivity.HEAD = answering("[" + shortDate + "," + shortDate + "]");
		// A fresh screen, so answers meant for the list above cannot land here.
		final AjhcActivity cases = start(AjhcActivity.class);
		ListView casesList = (ListView) cases.findViewById(R.id.isshi_list);
		final TextView casesHint = (TextView) cases.findViewById(R.id.xlistview_header_hint_textview);
		waitUntil("the cases with a short date", new Callable<Boolean>() {
			public Boolean call() {
				return !casesHint.getText().toString().equals("正在加载...") && cases.adapter != null && cases.adapter.getCount() == 2;
			}
		});
		// A five-character date is shown as it came.
		assertEquals("12-01", text(cases.adapter.getView(0, null, casesList), R.id.iteam_aj_date));
		// an answer whose second case lacks fields closes the header and shows the first case
		LoginActivity.HEAD = answering("[" + shortDate + ",{\"id\":\"9\"}]");
		// The same pull-down gesture refreshes from the new answer.
		swipe(casesList, 100, 5, 100, 260);
		waitUntil("the answer", new Callable<Boolean>() {
			public Boolean call() {
				// The case that lacks fields is not listed; the first case stays, and the hint
				// leaves its loading text.
				return cases.adapter.getCount() == 1;
			}
		});
		assertTrue(!casesHint.getText().toString().equals("正在加载..."));
		// A tap on the remaining row after that partial answer.
		drag(casesList, 1, 0);
	}

	@Test
	public void statisticsListReportsAndShowsOneInTJWeb() throws Exception {
		nextStarted(login("zhangsan", "123456"));
		final TjfxActivity list = start(TjfxActivity.class);
		waitUntil("the reports", new Callable<Boolean>() {
			public Boolean call() {
				// The shared server lists four reports.
				return list.adapter != null && list.adapter.getCount() == 4;
			}
		});
		ListView lv = (ListView) list.findViewById(R.id.tjfx_list);
		assertEquals("道路趋势", text(list.adapter.getView(3, null, lv), R.id.item_tv1));
		// The started intent carries the chosen TJFX under the key message.
		lv.performItemClick(null, 2, 2);
		Intent next = shadowOf(list).getNextStartedActivity();
		TJFX tj = (TJFX) next.getSerializableExtra("message");
		assertEquals("案卷分析", tj.getName());

		// TJWeb is started with that same intent, so it shows the report's name as its title and
		// loads its url.
		TJWeb page = start(TJWeb.class, next);
		assertEquals("案卷分析", ((TextView) page.findViewById(R.id.tj_tittle)).getText().toString());
		WebView web = (WebView) page.findViewById(R.id.tj_web);
		assertEquals(tj.getUrl(), shadowOf(web).getLastLoadedUrl());
		View bar = page.findViewById(R.id.progressBar1);
		// The chrome client is called directly: the progress bar shows below 100 and hides at 100.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());

		// a fifth report shows under its own name
		LoginActivity.HEAD = answering("[{\"name\":\"a\",\"purl\":\"\"},{\"name\":\"b\",\"purl\":\"\"},{\"name\":\"c\",\"purl\":\"\"},"
				+ "{\"name\":\"d\",\"purl\":\"\"},{\"name\":\"绿化统计\",\"purl\":\"\"}]");
		// The one-off server answers with five reports.
		final TjfxActivity five = start(TjfxActivity.class);
		waitUntil("five reports", new Callable<Boolean>() {
			public Boolean call() {
				return five.adapter != null && five.adapter.getCount() == 5;
			}
		});
		// The fifth row shows the name from the answer; lv serves only as the parent for getView.
		assertEquals("绿化统计", text(five.adapter.getView(4, null, lv), R.id.item_tv1));
	}
}
