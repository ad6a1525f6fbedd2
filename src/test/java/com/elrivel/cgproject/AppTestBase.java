package com.elrivel.cgproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Runs the screens against the server stand-in (stubs/server), which .ci/run and the README start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String HEAD = "http://127.0.0.1:" + System.getProperty("stub.port", "18081") + "/szcg/";

	@Before
	public void resetServer() throws Exception {
		Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
		HttpURLConnection c = (HttpURLConnection) new URL(HEAD + "__reset").openConnection();
		c.setDoOutput(true);
		OutputStream out = c.getOutputStream();
		out.close();
		assertEquals(200, c.getResponseCode());
	}

	/** A new server on this machine that answers every request with the text; returns its address, for HEAD. */
	static String answering(final String text) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				byte[] body = text.getBytes("UTF-8");
				x.sendResponseHeaders(200, body.length);
				x.getResponseBody().write(body);
				x.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Lets the main looper run (the clock moves on) until the condition holds. */
	static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent());
	}

	/** Waits for the activity to start another one and returns its intent. */
	static Intent nextStarted(final Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		waitUntil("a new screen from " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
			}
		});
		return next[0];
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Logs in through the login screen; nextStarted on it gives the screen it opens. */
	static LoginActivity login(String user, String password) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.log_edi_server, HEAD);
		type(login, R.id.log_edi_user, user);
		type(login, R.id.log_edi_pwd, password);
		login.login_click(null);
		return login;
	}

	/** The next start for a result (Robolectric also queues the plain starts there: they are passed over). */
	static ShadowActivity.IntentForResult askedForResult(Activity screen) {
		ShadowActivity.IntentForResult asked;
		do {
			asked = shadowOf(screen).getNextStartedActivityForResult();
		} while (asked != null && asked.requestCode < 0);
		shadowOf(screen).clearNextStartedActivities();
		return asked;
	}

	/** Stands in for the camera: writes a picture (or a video) where the screen asked and answers OK. */
	static String camera(Activity screen) throws Exception {
		ShadowActivity.IntentForResult asked = askedForResult(screen);
		String path = ((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		picture(new File(path));
		shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
		return path;
	}

	/** Writes a small red PNG into the file. */
	static File picture(File file) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** A finger moved across the view: down, two moves, up. */
	static void swipe(View v, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		if (x1 != x0 || y1 != y0) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) / 6, y0 + (y1 - y0) / 6, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x1, y1, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	/** A finger moved sideways across a row of the list (dx 0: a tap on it). */
	static void drag(ListView lv, int row, float dx) {
		View child = lv.getChildAt(row - lv.getFirstVisiblePosition());
		float y = child.getTop() + child.getHeight() / 2f;
		swipe(lv, 10, y, 10 + dx, y);
	}

	/** The texts of every shown TextView under the view, in layout order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
