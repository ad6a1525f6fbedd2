/*
 * Checks the app's way in: the loading screen's choice between the login screen and a new login
 * from stored values, the login screen's field checks and its list of saved servers, the profile,
 * and the password change. Stored values go through StoreUtil under KeyMap keys. A successful
 * login leaves LoginActivity.TOKEN set for later screens. resetServer runs before each test, so
 * each one starts from the server's initial users.
 */
package com.elrivel.cgproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivel.util.KeyMap;
import com.elrivel.util.SqlHelper;
import com.elrivel.util.StoreUtil;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, login, profile, change password. */
public class LoginFlowTest extends AppTestBase {

	@Test
	public void startWithNothingStoredOpensLoginAfterASecond() throws Exception {
		LoadingAcitvity loading = start(LoadingAcitvity.class);
		// With nothing stored, the loading screen waits: no screen has started after 900 ms of
		// looper time, and one has after 1100 ms, so the delay lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		assertNull(shadowOf(loading).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(LoginActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startWithStoredUserLogsInAgainOrFallsBackToLogin() throws Exception {
		StoreUtil.setString(KeyMap.HEAD_URL, HEAD);
		StoreUtil.setString(KeyMap.USER_NAME, "zhangsan");
		StoreUtil.setString(KeyMap.PASS_WORD, "123456");
		// A stored server, user and password make the loading screen log in by itself and open
		// MainActivity.
		assertEquals(MainActivity.class.getName(), nextStarted(start(LoadingAcitvity.class)).getComponent().getClassName());
		assertTrue(LoginActivity.TOKEN.length() > 0);

		// A wrong stored password sends it back to the login screen with a failure toast.
		StoreUtil.setString(KeyMap.PASS_WORD, "wrong");
		LoadingAcitvity loading = start(LoadingAcitvity.class);
		assertEquals(LoginActivity.class.getName(), nextStarted(loading).getComponent().getClassName());
		assertEquals("登录失败,请重新登录", ShadowToast.getTextOfLatestToast());

		// an answer that is not the login reply also falls back to the login screen
		StoreUtil.setString(KeyMap.HEAD_URL, answering("<html>busy</html>"));
		assertEquals(LoginActivity.class.getName(), nextStarted(start(LoadingAcitvity.class)).getComponent().getClassName());
	}

	@Test
	public void loginSucceedsStoresAndSavesTheServerOnce() throws Exception {
		// login() types HEAD as the server; on success all three fields are stored as typed.
		assertEquals(MainActivity.class.getName(), nextStarted(login("zhangsan", "123456")).getComponent().getClassName());
		assertEquals(HEAD, StoreUtil.getString(KeyMap.HEAD_URL, null));
		assertEquals("zhangsan", StoreUtil.getString(KeyMap.USER_NAME, null));
		assertEquals("123456", StoreUtil.getString(KeyMap.PASS_WORD, null));
		// A second login to the same server adds no second row to the cg_service table.
		nextStarted(login("zhangsan", "123456"));
		Cursor c = new SqlHelper(CgApplication.getInstance()).getReadableDatabase().query("cg_service", null, null, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();

		// the saved server shows under the list button, and a tap fills the field
		LoginActivity screen = start(LoginActivity.class);
		ListView lv = (ListView) screen.findViewById(R.id.login_lv);
		EditText server = (EditText) screen.findViewById(R.id.log_edi_server);
		// The field is emptied first, so the check below shows that the tap filled it.
		server.setText("");
		screen.findViewById(R.id.log_img_showList).performClick();
		assertEquals(View.VISIBLE, lv.getVisibility());
		assertEquals(1, lv.getAdapter().getCount());
		lv.performItemClick(null, 0, 0);
		assertEquals(HEAD, server.getText().toString());
		// Choosing an entry hides the list, and the button shows it again.
		assertEquals(View.GONE, lv.getVisibility());
		screen.findViewById(R.id.log_img_showList).performClick();
		assertEquals(View.VISIBLE, lv.getVisibility());
	}

	@Test
	public void loginEmptyFieldsRefusalAndNetworkErrorToast() throws Exception {
		LoginActivity screen = start(LoginActivity.class);
		// Each row holds the server, user and password to type, then the toast expected when that
		// one field is empty.
		String[][] cases = { { "", "u", "p", "请输入服务器地址" }, { HEAD, "", "p", "请输入用户名" }, { HEAD, "u", "", "请输入口令" } };
		for (String[] c : cases) {
			type(screen, R.id.log_edi_server, c[0]);
			type(screen, R.id.log_edi_user, c[1]);
			type(screen, R.id.log_edi_pwd, c[2]);
			screen.login_click(null);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// rl_sb stays hidden for each of these attempts.
			assertEquals(View.GONE, screen.findViewById(R.id.rl_sb).getVisibility());
		}
		type(screen, R.id.log_edi_server, HEAD);
		type(screen, R.id.log_edi_user, "zhangsan");
		type(screen, R.id.log_edi_pwd, "bad");
		screen.login_click(null);
		waitUntil("the refusal", toast("用户名或密码错误"));
		// A refused login stores no user name.
		assertNull(StoreUtil.getString(KeyMap.USER_NAME, null));

		// The test relies on nothing listening on port 9 here, so the request fails with the
		// network error toast and no new screen.
		type(screen, R.id.log_edi_server, "http://127.0.0.1:9/szcg");
		screen.login_click(null);
		waitUntil("the network error", toast("网络错误"));
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void profileShowsServerValuesAndLogsOut() throws Exception {
		nextStarted(login("lisi", "123456"));
		final MyselfActivity me = start(MyselfActivity.class);
		waitUntil("the profile", new Callable<Boolean>() {
			public Boolean call() {
				return me.adapter != null;
			}
		});
		// The profile has seven rows; their second-column texts are read through getView, with lv
		// only as the parent.
		assertEquals(7, me.adapter.getCount());
		ListView lv = (ListView) me.findViewById(R.id.myself_lv);
		String[] values = new String[7];
		for (int i = 0; i < 7; i++) {
			values[i] = ((TextView) me.adapter.getView(i, null, lv).findViewById(R.id.item_tv2)).getText().toString();
		}
		// Index 1 holds the user name, 3 a status, 4 a number followed by 次, and 5 a yyyy-MM-dd
		// HH:mm:ss timestamp.
		assertEquals("lisi", values[1]);
		assertEquals("有效", values[3]);
		assertTrue(values[4].matches("\\d+次"));
		assertTrue(values[5].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// List position 7, one past the adapter's last index 6, opens RePassWordActivity.
		lv.performItemClick(null, 7, 7);
		assertEquals(RePassWordActivity.class.getName(), shadowOf(me).getNextStartedActivity().getComponent().getClassName());

		me.findViewById(R.id.this_remove).performClick();
		// Confirming the logout dialog opens the login screen and clears the stored user name.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(me).getComponent().getClassName());
		assertNull(StoreUtil.getString(KeyMap.USER_NAME, null));
	}

	@Test
	public void changePasswordChecksFieldsAndChangesItOnTheServer() throws Exception {
		nextStarted(login("wangwu", "123456"));
		RePassWordActivity screen = start(RePassWordActivity.class);
		// Rows hold the old, new and repeated password; toasts holds each row's expected message:
		// an empty field, a mismatch, a wrong old password.
		String[][] cases = { { "123456", "", "n" }, { "123456", "new1", "new2" }, { "bad", "new1", "new1" } };
		String[] toasts = { "不能有空", "两次输入的密码不一致", "原密码错误" };
		for (int i = 0; i < cases.length; i++) {
			type(screen, R.id.old_pwd, cases[i][0]);
			type(screen, R.id.new_pwd, cases[i][1]);
			type(screen, R.id.again_pwd, cases[i][2]);
			screen.changePwd_click(null);
			waitUntil(toasts[i], toast(toasts[i]));
		}
		// The new fields still hold new1 twice from the last row, so only the old password is
		// typed again.
		type(screen, R.id.old_pwd, "123456");
		screen.changePwd_click(null);
		assertEquals(LoginActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
		// The server now refuses the old password, and the new one logs in.
		login("wangwu", "123456");
		waitUntil("the old password refused", toast("用户名或密码错误"));
		assertEquals(MainActivity.class.getName(), nextStarted(login("wangwu", "new1")).getComponent().getClassName());
	}
}
