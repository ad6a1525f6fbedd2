/*
 * Stand-in for the afinal library's AjaxCallBack (no registry serves afinal): the callbacks of one
 * request, all on the main thread.
 */
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {
	public void onStart() {
	}

	public void onSuccess(T t) {
	}

	/** errorNo is the HTTP status, or -1 when no answer came */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
