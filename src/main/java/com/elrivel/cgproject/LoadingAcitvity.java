/*
 * Splash screen that waits one second, then either logs in automatically or sends the user to the
 * login screen. When a user name is stored, it restores the server base into LoginActivity.HEAD
 * and posts the stored credentials. If the reply's result is "true", it saves the token and opens
 * the main screen. Every other outcome runs the fallback that shows an error and opens
 * LoginActivity.
 */
package com.elrivel.cgproject;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.elrivel.base.CGActivity;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.util.KeyMap;
import com.elrivel.util.StoreUtil;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingAcitvity extends CGActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loding);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// Only the presence of a stored user name decides whether auto-login is tried.
				if(StoreUtil.getString(KeyMap.USER_NAME, null)!=null){
					Log.e("........", "have id");
					// HEAD has to be restored first, because the login URL is built from it.
					LoginActivity.HEAD=StoreUtil.getString(KeyMap.HEAD_URL, "");
					login(StoreUtil.getString(KeyMap.USER_NAME, ""), StoreUtil.getString(KeyMap.PASS_WORD, ""), new Runnable(){

						@Override
						public void run() {
							Toast.makeText(LoadingAcitvity.this, "登录失败,请重新登录", Toast.LENGTH_SHORT).show();
							startActivity(new Intent(LoadingAcitvity.this, LoginActivity.class));
							finish();
						}
						
					});
				}else{
					startActivity(new Intent(LoadingAcitvity.this, LoginActivity.class));
					finish();
				}
			}
		}, 1000);
	}
	
	/**
	 * failRunnable runs on a non-"true" result, on an unparsable reply and on network failure, so
	 * each failing path ends at the login screen.
	 */
	private void login(String userName,String password,final Runnable failRunnable) {
		AjaxParams ap = new AjaxParams();
		ap.put("userName", userName);
		ap.put("password", password);


		AfinalHttp.CGPost(LoginActivity.HEAD + "app/Login!login.action", ap,
				new AjaxCallBack<Object>() {

					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);

						try {
							JSONObject obj = new JSONObject(t.toString());
							if (obj.getString("result").equals("true")) {
								LoginActivity.TOKEN = obj.getString("token");

								startActivity(new Intent(LoadingAcitvity.this, MainActivity.class));
								finish();
							} else {
								failRunnable.run();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							failRunnable.run();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						failRunnable.run();
					}
				});
	}
	
}
