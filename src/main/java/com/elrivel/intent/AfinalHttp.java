/*
 * Thin static wrapper that routes every POST and GET through one shared FinalHttp client; results
 * arrive on the supplied callback.
 */
package com.elrivel.intent;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

/**
 * 所有服务器请求的入口
 */
public class AfinalHttp {
	/**
	 * Shared by all callers, so client-wide settings apply to every request.
	 */
	private static final FinalHttp http = new FinalHttp();

	public static void CGPost(String url, AjaxParams params, AjaxCallBack<Object> callBack) {
		http.post(url, params, callBack);
	}

	public static void CGGet(String url, AjaxParams params, AjaxCallBack<Object> callBack) {
		http.get(url, params, callBack);
	}
}
