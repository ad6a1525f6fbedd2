/*
 * Login screen where the user picks or types a server base, a user name and a password. Server
 * bases saved earlier come from the SQLite table cg_service and appear in a toggleable dropdown.
 * login_click adds a trailing slash to the base and stores it in the static HEAD, then login
 * checks the fields and posts the credentials. On success the base and credentials are saved for
 * auto-login, a new base is added to cg_service, TOKEN is set and the main screen opens.
 */
package com.elrivel.cgproject;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elrivel.base.CGActivity;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.KeyMap;
import com.elrivel.util.SqlHelper;
import com.elrivel.util.StoreUtil;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆窗口
 * */
public class LoginActivity extends CGActivity {

	/**
	 * Server base URL ending in a slash, set here or by the splash screen; every action path is
	 * appended to it.
	 */
	public static String HEAD;
	/**
	 * Token from the last successful login, which other screens send as their token parameter.
	 */
	public static String TOKEN;

	private EditText edi_server, edi_user, edi_pwd;

	private RelativeLayout sb;

	private ImageView showList;

	private SqlHelper helper;
	private ListView lv;
	private boolean isLvShow = false;

	private Cursor mCursor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CgApplication.getInstance().addActivity(this);
		setContentView(R.layout.activity_login);
		helper = new SqlHelper(this);
		initView();
	}

	private void initView() {
		edi_server = (EditText) findViewById(R.id.log_edi_server);
		// Prefilled with the last saved server base, or with a default base when none is stored.
		edi_server.setText(StoreUtil.getString(KeyMap.HEAD_URL,
				"http://203.0.113.10:8081/szcg/"));
		showList = (ImageView) findViewById(R.id.log_img_showList);
		edi_user = (EditText) findViewById(R.id.log_edi_user);
		edi_pwd = (EditText) findViewById(R.id.log_edi_pwd);
		lv = (ListView) findViewById(R.id.login_lv);
		sb = (RelativeLayout) findViewById(R.id.rl_sb);

		// The cursor stays open because the dropdown adapter and the item clicks read from it;
		// onDestroy closes it.
		mCursor = helper.getReadableDatabase().query("cg_service", null, null,
				null, null, null, null);

		// The dropdown adapter is attached only when at least one saved server exists.
		if (mCursor.moveToFirst()) {
			lv.setAdapter(new SimpleCursorAdapter(LoginActivity.this,
					R.layout.item_test, mCursor, new String[] { "serName" },
					new int[] { R.id.item_lv_str }, 0));
		}

		showList.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Visibility is read again on each tap, so the image simply toggles the list
				// between shown and gone.
				isLvShow = lv.getVisibility() == View.VISIBLE;
				if (isLvShow) {
					lv.setVisibility(View.GONE);
				} else {
					lv.setVisibility(View.VISIBLE);
				}
			}
		});

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				lv.setVisibility(View.GONE);
				// Moving the cursor to the clicked position works because the adapter is built
				// directly on this cursor.
				mCursor.moveToPosition(position);
				edi_server.setText(mCursor.getString(mCursor
						.getColumnIndex("serName")));
			}
		});
	}

	private void login(final String userName, final String password) {
		AjaxParams ap = new AjaxParams();
		ap.put("userName", userName);
		ap.put("password", password);

		// Fields are checked in the order server, user, password, and only the first empty one is
		// reported; no request is sent in that case.
		if (TextUtils.isEmpty(edi_server.getText())) {
			Toast.makeText(this, "请输入服务器地址", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(edi_user.getText())) {
			Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(edi_pwd.getText())) {
			Toast.makeText(this, "请输入口令", Toast.LENGTH_SHORT).show();
		} else {

			AfinalHttp.CGPost(HEAD + "app/Login!login.action", ap,
					new AjaxCallBack<Object>() {
						@Override
						public void onStart() {
							// The progress overlay is shown for the duration of the request and
							// hidden on both success and failure.
							sb.setVisibility(View.VISIBLE);
							super.onStart();
						}

						@Override
						public void onSuccess(Object t) {
							super.onSuccess(t);
							sb.setVisibility(View.GONE);
							try {
								JSONObject obj = new JSONObject(t.toString());
								if (obj.getString("result").equals("true")) {

									// These saved values are what the splash screen reads for its
									// automatic login.
									StoreUtil.setString(KeyMap.HEAD_URL, HEAD);
									StoreUtil.setString(KeyMap.USER_NAME,
											userName);
									StoreUtil.setString(KeyMap.PASS_WORD,
											password);

									Cursor cursor = helper
											.getReadableDatabase()
											.query("cg_service",
													null,
													"serName=?",
													new String[] { HEAD },
													null, null, null);
									// A base is inserted only when no row with the same serName
									// exists, so this path adds no duplicate.
									if (!cursor.moveToFirst()) {
										ContentValues values = new ContentValues();

										values.put("serName", HEAD);
										helper.getWritableDatabase().insert(
												"cg_service", null, values);
									}
									cursor.close();

									TOKEN = obj.getString("token");

									startActivity(new Intent(
											LoginActivity.this,
											MainActivity.class));
									finish();
								}

								// Result is tested again so the success toast still shows after
								// navigation, while a failure shows the server's msg text.
								if (obj.getString("result").equals("true")) {
									Toast.makeText(LoginActivity.this, "登录成功",
											Toast.LENGTH_SHORT).show();
								} else {
									String msg = obj.getString("msg");
									Toast.makeText(LoginActivity.this, msg,
											Toast.LENGTH_SHORT).show();
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo,
								String strMsg) {
							super.onFailure(t, errorNo, strMsg);
							sb.setVisibility(View.GONE);
							Toast.makeText(LoginActivity.this, "网络错误",
									Toast.LENGTH_SHORT).show();
						}
					});
		}
	}

	public void login_click(View view) {
		// Makes sure the base ends in a slash, so abc becomes abc/, and action paths can be
		// appended directly.
		if (edi_server.getText().toString().endsWith("/")) {
			HEAD = edi_server.getText().toString();
		} else {
			HEAD = edi_server.getText().toString() + "/";
		}
		login(edi_user.getText().toString(), edi_pwd.getText().toString());
	}

	@Override
	protected void onDestroy() {
		// Closes the dropdown cursor and the database helper before the activity is torn down.
		if (mCursor != null) {
			mCursor.close();
		}
		helper.close();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Calls exit on the application instance before the default back handling.
		CgApplication.getInstance().exit();
		super.onBackPressed();
	}
}
