/*
 * Shows one report page in a WebView. The TJFX passed as the "message" extra supplies both the
 * title and the URL. A progress bar tracks loading and is hidden once it reaches 100 percent.
 */
package com.elrivel.cgproject;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrivel.base.CGActivity;
import com.elrivel.entity.TJFX;

public class TJWeb extends CGActivity {
	private TextView tittle;
	private WebView web;
	private  ProgressBar bar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tjweb);
		CgApplication.getInstance().addActivity(this);
		// The extra must be present and must be a TJFX; TjfxActivity puts it under this key.
		TJFX tf=(TJFX) getIntent().getExtras().get("message");
		tittle=(TextView) findViewById(R.id.tj_tittle);
		tittle.setText(tf.getName());
		web=(WebView) findViewById(R.id.tj_web);
		bar=(ProgressBar) findViewById(R.id.progressBar1);
		
		// Wide viewport plus overview mode zooms out pages laid out for wide screens so they fit
		// the screen width.
		WebSettings set=web.getSettings();
		set.setJavaScriptEnabled(true);
		set.setUseWideViewPort(true);
		set.setLoadWithOverviewMode(true);
		web.loadUrl(tf.getUrl());
		web.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onProgressChanged(WebView view, int progress) {
				super.onProgressChanged(view, progress);
				// 设置ProgressBar进度
				bar.setProgress(progress);
				// Nothing makes the bar visible again, so later navigations inside the page load
				// without a progress bar.
				if (progress == 100)
					bar.setVisibility(View.GONE);
			}
		});
		findViewById(R.id.this_return).setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
	}
}
