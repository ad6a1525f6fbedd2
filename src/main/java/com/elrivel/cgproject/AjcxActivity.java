/*
 * Shows a full-screen page with no title bar: the web address from the launching intent's "url"
 * extra is loaded into a WebView with JavaScript enabled, and a back button returns to the
 * previous screen.
 */
package com.elrivel.cgproject;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

public class AjcxActivity extends Activity {
	private WebView web;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 无标题栏
		setContentView(R.layout.activity_ajcx);
		CgApplication.getInstance().addActivity(this);
		// The launching intent must carry extras with a "url" entry.
		Bundle bundle=this.getIntent().getExtras();
		String url=bundle.getString("url");
		ImageView back=(ImageView) this.findViewById(R.id.this_return);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AjcxActivity.this.onBackPressed();
			}
			
		});
		web=(WebView) this.findViewById(R.id.aj_web);
		WebSettings set=web.getSettings();
		set.setJavaScriptEnabled(true);
		// Wide viewport plus overview mode lay the page out at its own width and then zoom out so
		// it fits the screen.
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);
		web.loadUrl(url);
	}
}
