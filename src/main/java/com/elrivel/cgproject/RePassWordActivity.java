/*
 * Lets a signed-in user change their password. The three fields are checked on the device first.
 * The old and new passwords are then posted together with the session token. On a "true" result
 * the activity logs out and opens the login screen. Both requests read LoginActivity.TOKEN and
 * LoginActivity.HEAD, so those must be set before this screen opens.
 */
package com.elrivel.cgproject;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elrivel.base.CGActivity;
import com.elrivel.intent.AfinalHttp;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

public class RePassWordActivity extends CGActivity {
	private EditText oldpwd,newpwd,againpwd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repassword);
		CgApplication.getInstance().addActivity(this);
		initView();
	}
	private void initView()
	{
		oldpwd=(EditText) findViewById(R.id.old_pwd);
		newpwd=(EditText) findViewById(R.id.new_pwd);
		againpwd=(EditText) findViewById(R.id.again_pwd);
	}
	/**
	 * Any empty field shows the "cannot be empty" toast, and a new password that differs from the
	 * repeated one shows a mismatch toast; in both cases no request is sent.
	 */
	public void changePwd_click(View view)
	{
		if(TextUtils.isEmpty(newpwd.getText())||TextUtils.isEmpty(againpwd.getText())||TextUtils.isEmpty(oldpwd.getText())){
			Toast.makeText(this, "不能有空", Toast.LENGTH_LONG).show();
		}
		else {
			if(newpwd.getText().toString().equals(againpwd.getText().toString()))
			{
				AjaxParams param=new AjaxParams();
				param.put("token", LoginActivity.TOKEN);
				param.put("oldPsd",oldpwd.getText().toString());
				param.put("newPsd",newpwd.getText().toString());
				AfinalHttp.CGPost(LoginActivity.HEAD+"app/UInfo!chgpsd.action", param, new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						try {
							JSONObject obj=new JSONObject(t.toString());
							// Any other "result" value, including "false", shows the server's
							// "msg" text. A reply that is not a JSON object, or lacks "result", is
							// only logged.
							if(obj.getString("result").equals("true"))
							{
								// out() only starts the logout request, so the success toast
								// appears first. The login screen opens later, and only if the
								// logout call succeeds.
								out();
								Toast.makeText(RePassWordActivity.this, "成功修改", Toast.LENGTH_LONG).show();
							}else {
								Toast.makeText(RePassWordActivity.this, obj.getString("msg"), Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}else {
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
			}
			
		}
	}
	private void out()
	{
		AjaxParams param=new AjaxParams();
		param.put("token", LoginActivity.TOKEN);
		// The logout request has no failure callback, so after a network error the user stays on
		// this screen.
		AfinalHttp.CGPost(LoginActivity.HEAD+"app/Login!logout.action?userId=1",param, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				startActivity(new Intent(RePassWordActivity.this, LoginActivity.class));
			}
		});
	}
	public void repass_onclik_back(View view)
	{
		onBackPressed();
	}
}
