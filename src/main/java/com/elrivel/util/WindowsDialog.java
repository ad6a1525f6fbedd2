/*
 * Case-check dialog plus static photo helpers shared with the report screen. An instance owns a
 * GridAdapter and the pending camera path. dialog builds a title-less dialog for one case with an
 * opinion field and the photo grid, and on confirm posts the case id, result type, opinion and
 * photos. The photos live in Bimp.tempSelectBitmap, which both this dialog and UpProblemActivity
 * read and clear, so only one selection exists at a time. Because takePhoto starts the camera on
 * the host activity, that host has to pass request code 1 results to addPhoto(path) and then call
 * adapter.update().
 */
package com.elrivel.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivel.cgproject.LoginActivity;
import com.elrivel.cgproject.R;
import com.elrivel.entity.AJ;
import com.elrivel.intent.AfinalHttp;
import com.elrivel.view.ImageCompress;
import com.king.photo.util.Bimp;
import com.king.photo.util.FileUtils;
import com.king.photo.util.ImageItem;
import com.king.photo.util.PublicWay;

import java.io.File;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 案件核查弹窗：核查意见 + 现场照片；另含上报页共用的照片网格、拍照、压缩存图
 */
public class WindowsDialog {
	private Activity activity;
	/** 相机写入的照片文件 */
	public String path;
	/**
	 * One adapter for every dialog this instance opens.
	 */
	public GridAdapter adapter;

	public WindowsDialog(Activity activity) {
		this.activity = activity;
		// 登记本界面（返回时一并清空已选照片）
		PublicWay.activityList.add(activity);
		// Registering in the constructor means each new instance adds the activity to
		// PublicWay.activityList again.
		adapter = new GridAdapter(activity);
	}

	/** type：1 核查通过，2 核查不通过 */
	public void dialog(final int type, final AJ aj) {
		// A new dialog is built on every call, but the adapter and the photo list behind it are
		// shared across them.
		final Dialog dlg = new Dialog(activity);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(R.layout.popwindow, null);
		dlg.setContentView(view);
		((TextView) view.findViewById(R.id.pop2_result)).setText(type == 1 ? "核查通过" : "核查不通过");
		final EditText message = (EditText) view.findViewById(R.id.pop2_message);
		GridView grid = (GridView) view.findViewById(R.id.noScrollgridview);
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Only the trailing add cell reacts; tapping an existing photo does nothing.
				if (adapter.isAddCell(position)) {
					path = takePhoto(activity);
				}
			}
		});
		view.findViewById(R.id.popwindow_yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String ctx = message.getText().toString().trim();
				// Trimmed, so whitespace alone is rejected and no request is sent.
				if (ctx.length() == 0) {
					DensityUtil.makeText(activity, "请输入核查意见");
					return;
				}
				AjaxParams ap = new AjaxParams();
				ap.put("token", LoginActivity.TOKEN);
				ap.put("id", aj.getId());
				// Any type other than 1 is titled as a failed check but sent unchanged.
				ap.put("type", String.valueOf(type));
				ap.put("ctx", ctx);
				putPics(ap);
				AfinalHttp.CGPost(LoginActivity.HEAD + "app/Rwhc!check.action", ap, new AjaxCallBack<Object>() {
					@Override
					public void onSuccess(Object t) {
						super.onSuccess(t);
						// The dialog stays open on a rejected reply or a network failure, so the
						// same text and photos can be sent again.
						if (checkResult(activity, t)) {
							DensityUtil.makeText(activity, "提交成功");
							// Clearing the shared list and refreshing leaves the grid empty for
							// the next case.
							Bimp.tempSelectBitmap.clear();
							adapter.update();
							dlg.dismiss();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						DensityUtil.makeText(activity, "网络错误");
					}
				});
			}
		});
		view.findViewById(R.id.popwindow_no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/** 回复 {"result":"true"} 返回 true，否则提示 msg */
	public static boolean checkResult(Context context, Object t) {
		try {
			// The reply must be a JSON object with a string result; a non-JSON reply or a missing
			// key throws JSONException, which is logged and counted as failure with no toast.
			JSONObject obj = new JSONObject(t.toString());
			if (obj.getString("result").equals("true")) {
				return true;
			}
			// msg is read only on a non-true result; if it is missing, that also ends in the
			// catch.
			DensityUtil.makeText(context, obj.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	/** 打开相机（请求码 1），返回照片将写入的路径 */
	public static String takePhoto(Activity activity) {
		// The file is chosen before launch and its path returned, because the camera writes there
		// and nothing reads the location back from the result intent.
		File file = FileUtils.newFile(FileUtils.SDPATH, ".jpg");
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		activity.startActivityForResult(intent, 1);
		return file.getPath();
	}

	/** 读入相机照片，压缩后加入已选 */
	public static void addPhoto(String path) {
		// Full-size decode; if the file is missing or unreadable decodeFile returns null,
		// compressBitmap passes the null through, and bm.recycle below throws.
		Bitmap bm = BitmapFactory.decodeFile(path);
		ImageItem item = new ImageItem();
		// Keeps a recompressed copy aiming for at most 400 KB of JPEG data, so the full-size
		// original can be recycled straight after.
		item.setBitmap(ImageCompress.compressBitmap(bm, 400));
		item.setImagePath(path);
		// Timestamped in milliseconds; the bitmap is written there only when putPics runs at
		// upload time.
		item.setThumbnailPath(FileUtils.SDPATH2 + System.currentTimeMillis() + ".JPEG");
		Bimp.tempSelectBitmap.add(item);
		bm.recycle();
	}

	/** 把已选照片的压缩图存到 thumbnailPath，作为 pic0、pic1… 加入请求 */
	public static void putPics(AjaxParams ap) {
		// i follows list order, so a failed save leaves a gap in the names: if the second photo
		// fails to save, only pic0 and pic2 are sent.
		for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
			ImageItem item = Bimp.tempSelectBitmap.get(i);
			File f = FileUtils.saveBitmap(item.getBitmap(), item.getThumbnailPath());
			if (f != null) {
				ap.put("pic" + i, f);
			}
		}
	}

	/** 已选照片网格；未满 PublicWay.num 张时最后一格是“添加” */
	public static class GridAdapter extends BaseAdapter {
		private Context context;

		public GridAdapter(Context context) {
			this.context = context;
		}

		public void update() {
			notifyDataSetChanged();
		}

		/**
		 * True only for the slot right after the last photo, and only under the limit: with num 3
		 * and 2 photos, position 2 is the add cell; with 3 photos, none is.
		 */
		public boolean isAddCell(int position) {
			return position == Bimp.tempSelectBitmap.size() && position < PublicWay.num;
		}

		@Override
		public int getCount() {
			int n = Bimp.tempSelectBitmap.size();
			// Adds one cell for adding while under the limit: with num 3, 2 photos give 3 cells
			// and 3 photos also give 3.
			return n < PublicWay.num ? n + 1 : n;
		}

		@Override
		public Object getItem(int position) {
			// The add cell has no photo behind it, so null is returned for it.
			return isAddCell(position) ? null : Bimp.tempSelectBitmap.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.item_published_grida, parent, false);
			}
			// The image is set on every call, since a recycled cell may have shown the add icon or
			// another photo.
			ImageView img = (ImageView) convertView.findViewById(R.id.item_grida_image);
			if (isAddCell(position)) {
				img.setImageResource(R.drawable.icon_addpic_unfocused);
			} else {
				img.setImageBitmap(Bimp.tempSelectBitmap.get(position).getBitmap());
			}
			return convertView;
		}
	}
}
