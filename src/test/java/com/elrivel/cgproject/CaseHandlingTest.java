/*
 * Drives case verification end to end against the server at HEAD: a login as zhaoliu, the case
 * list in AjhcActivity, a case page in Ajhs_Activity, and the answer dialog that one of its two
 * buttons opens. Photos for an answer come through camera(), which writes a picture where the
 * screen's capture request points. They gather in the static Bimp.tempSelectBitmap list, and the
 * tests check that this list empties on a submit and on leaving the case. resetServer runs before
 * each test, so zhaoliu begins with two open cases.
 */
package com.elrivel.cgproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elrivel.entity.AJ;
import com.king.photo.util.Bimp;
import com.king.photo.util.PublicWay;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A case's page and its verification, with photos, through WindowsDialog. */
public class CaseHandlingTest extends AppTestBase {

	/**
	 * Taps the list row and starts Ajhs_Activity from the intent that the tap queued; position 1
	 * is the first case, because position 0 belongs to the list's refresh header.
	 */
	static Ajhs_Activity openCase(final AjhcActivity list, int position) throws Exception {
		((ListView) list.findViewById(R.id.isshi_list)).performItemClick(null, position, position);
		return start(Ajhs_Activity.class, shadowOf(list).getNextStartedActivity());
	}

	/**
	 * Starts a fresh case list and waits until its adapter holds exactly count cases, so any other
	 * count, more as well as fewer, fails by timeout.
	 */
	static AjhcActivity caseList(final int count) throws Exception {
		final AjhcActivity list = start(AjhcActivity.class);
		waitUntil(count + " cases", new Callable<Boolean>() {
			public Boolean call() {
				return list.adapter != null && list.adapter.getCount() == count;
			}
		});
		return list;
	}

	/**
	 * Opens the answer dialog with the given button, found as the latest dialog shown, and types
	 * the message into it without submitting.
	 */
	static Dialog answer(Ajhs_Activity detail, int button, String message) {
		detail.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.pop2_message)).setText(message);
		return dialog;
	}

	@Test
	public void verifyTwoCasesWithAndWithoutPhotos() throws Exception {
		nextStarted(login("zhaoliu", "123456"));
		final Ajhs_Activity detail = openCase(caseList(2), 1);
		final WebView web = (WebView) detail.findViewById(R.id.ajweb);
		waitUntil("the case page", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(web).getLastLoadDataWithBaseURL() != null;
			}
		});
		AJ aj = (AJ) detail.getIntent().getSerializableExtra("ajid");
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(aj.getName()));

		Dialog dialog = answer(detail, R.id.ajhs_bt1, "已核实，已处理");
		assertEquals("核查通过", ((TextView) dialog.findViewById(R.id.pop2_result)).getText().toString());
		GridView grid = (GridView) dialog.findViewById(R.id.noScrollgridview);
		for (int i = 0; i < 2; i++) {
			// The add cell sits after the chosen photos, so tapping position size() asks for the
			// camera: position 0 the first time, 1 the second.
			grid.performItemClick(null, Bimp.tempSelectBitmap.size(), 0);
			camera(detail);
		}
		assertEquals(2, Bimp.tempSelectBitmap.size());
		shadowOf(Looper.getMainLooper()).idle();
		// Idling lets layout run; a width above zero shows the submit button was laid out before
		// it is tapped.
		assertTrue("提交 is laid out with a width", dialog.findViewById(R.id.popwindow_yes).getWidth() > 0);
		dialog.findViewById(R.id.popwindow_yes).performClick();
		waitUntil("the answer", toast("提交成功"));
		assertFalse(dialog.isShowing());
		// A successful submit empties the shared photo list.
		assertEquals(0, Bimp.tempSelectBitmap.size());

		// the photo of a report left unsent does not go out with the next check
		UpProblemActivity up = start(UpProblemActivity.class);
		((GridView) up.findViewById(R.id.noScrollgridview)).performItemClick(null, 0, 0);
		camera(up);
		up.findViewById(R.id.this_return).performClick();
		assertTrue(up.isFinishing());
		// Only one case remains after the first answer, so the list is expected to hold one.
		dialog = answer(openCase(caseList(1), 1), R.id.ajhs_bt2, "不属实");
		// A count of 1 is the add cell alone: the photo taken on UpProblemActivity did not come
		// into this dialog.
		assertEquals(1, ((GridView) dialog.findViewById(R.id.noScrollgridview)).getAdapter().getCount());
		dialog.findViewById(R.id.popwindow_yes).performClick();
		waitUntil("the second answer", toast("提交成功"));
		// Both answered cases have left the list.
		caseList(0);
	}

	@Test
	public void emptyMessagePhotoLimitAndCancelledCamera() throws Exception {
		nextStarted(login("zhaoliu", "123456"));
		Ajhs_Activity detail = openCase(caseList(2), 1);
		Dialog dialog = answer(detail, R.id.ajhs_bt2, "");
		assertEquals("核查不通过", ((TextView) dialog.findViewById(R.id.pop2_result)).getText().toString());
		dialog.findViewById(R.id.popwindow_yes).performClick();
		// An empty message is refused with a toast, and the dialog stays open.
		assertEquals("请输入核查意见", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		GridView grid = (GridView) dialog.findViewById(R.id.noScrollgridview);
		grid.performItemClick(null, 0, 0);
		Intent camera = askedForResult(detail).intent;
		// A cancelled camera adds no photo.
		shadowOf(detail).receiveResult(camera, Activity.RESULT_CANCELED, new Intent());
		assertEquals(0, Bimp.tempSelectBitmap.size());

		for (int i = 0; i < PublicWay.num; i++) {
			grid.performItemClick(null, Bimp.tempSelectBitmap.size(), 0);
			camera(detail);
		}
		// With PublicWay.num photos the grid shows no add cell, so its last position is a photo,
		// and tapping it asks for no camera.
		assertEquals(PublicWay.num, grid.getAdapter().getCount());
		grid.performItemClick(null, PublicWay.num - 1, 0);
		assertNull(askedForResult(detail));
		// An OK answer to the earlier request, arriving at the limit, adds no photo.
		shadowOf(detail).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(PublicWay.num, Bimp.tempSelectBitmap.size());

		// leaving the case drops the selected photos
		detail.onBackPressed();
		assertEquals(0, Bimp.tempSelectBitmap.size());
		// Nothing was submitted, so both cases are still listed.
		caseList(2);
	}
}
