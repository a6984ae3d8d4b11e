/*
 * Lets the user replace a theme's background image and hands the server's stored value back to the
 * caller. Tapping change opens GalleryActivity for one image, and the returned path goes to the
 * system crop screen, which writes a 720x720 JPEG to a new file. That file becomes newPath and the
 * preview. On confirm, uploadPic compresses the file on a background thread and uploads it to an
 * OSS bucket under a hashed key, then commitPic sends that key and the theme id to the server.
 * mOutPath is kept in the saved instance state so the crop result still resolves if the activity
 * is recreated.
 */
package cn.lannedor.flygift.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;

import com.alibaba.sdk.android.oss.model.AccessControlList;
import com.alibaba.sdk.android.oss.model.OSSException;
import com.alibaba.sdk.android.oss.storage.OSSBucket;
import com.alibaba.sdk.android.oss.storage.OSSFile;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.BitmapUtil;
import com.lannedor.tools.FileUtil;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.MD5;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.URLImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditThemeActivity extends BaseActivity {
	public static final String EXTRA_DATA = "edittheme:data";
	public static final String EXTRA_ID = "edittheme:id";

	/**
	 * Request code for the gallery pick; its result carries the chosen file path under the "data"
	 * extra.
	 */
	private static final int REQUEST_CODE_BG = 0x89;
	private static final int REQUEST_IMG_CROP = 0xA0;
	private URLImageView iv_bg = null;
	private Button btn_confirm = null;
	private Button btn_change = null;
	/**
	 * Current background URL from the caller, used only for the first preview; mTID below is sent
	 * to the server as "tid".
	 */
	private String imgPath = null;
	private String mTID = null;
	/**
	 * Holds the gallery path until cropping finishes, then the crop output path; a non-empty value
	 * is what makes confirm upload instead of just closing.
	 */
	private String newPath = null;
	/**
	 * Crop output path, chosen before the crop screen starts and kept in the saved state, because
	 * the activity may be recreated while the crop screen is in front.
	 */
	private String mOutPath = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_theme);
		// Called by hand so mOutPath is back before the crop result arrives; the system calls it
		// again after onStart, which just rereads the same key.
		onRestoreInstanceState(savedInstanceState);
		getIntentData();
		initView();
	}

	private void getIntentData() {

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			imgPath = bundle.getString(EXTRA_DATA);
			mTID = bundle.getString(EXTRA_ID);
		}
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(R.string.edit_time_bg);
		btn_confirm = (Button) findViewById(R.id.btn_edit_theme_confirm);
		btn_change = (Button) findViewById(R.id.btn_edit_theme_change);
		iv_bg = (URLImageView) findViewById(R.id.iv_edit_theme_bg);
		btn_change.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toSelectPic();
			}
		});
		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no new image the screen closes without setResult, so the caller gets the
				// default RESULT_CANCELED.
				if (!TextUtils.isEmpty(newPath)) {
					uploadPic();
				} else {
					finish();
				}
			}
		});
		if (!TextUtils.isEmpty(imgPath)) {
			iv_bg.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP).setUrl(imgPath);
		} else {
			// Falls back to a bundled drawable when the caller passed no current background.
			iv_bg.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP).setUrl("drawable://2130837638");
		}
	}

	private void toSelectPic() {
		Bundle bundle = new Bundle();
		// Asks the gallery for a single image; its path comes back in onActivityResult.
		bundle.putString("_mode", "single");
		toActivityForResult(GalleryActivity.class, bundle, REQUEST_CODE_BG);
	}

	private void startCropImage() {
		Intent intent = new Intent();
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(newPath)), "image/*");
		intent.putExtra("crop", "true");// 才能出剪辑的小方框，不然没有剪辑功能，只能选取图片
		intent.putExtra("aspectX", 1); // 放大缩小比例的X
		intent.putExtra("aspectY", 1);// 放大缩小比例的Y 这里的比例为：1:1
		intent.putExtra("outputX", 720); // 这个是输出截图的宽
		intent.putExtra("outputY", 720);// 这个是输出截图的高
		intent.putExtra("scale", true);
		// With return-data false the crop screen writes the image to the output Uri below instead
		// of returning a bitmap in the intent.
		intent.putExtra("return-data", false);
		// The name is the current time in milliseconds with no extension, so each crop writes a
		// new file in the app image directory.
		File file = new File(FileUtil.getInstance().getImagePath(), System.currentTimeMillis() + "");
		mOutPath = file.getPath();
		intent.putExtra("output", Uri.fromFile(file)); // 输出的路径
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		// 203 is matched by the second check in onActivityResult.
		startActivityForResult(intent, 203);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_BG && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				// Cropping starts only when the gallery returned extras; a cancelled pick leaves
				// newPath and the preview unchanged.
				newPath = bundle.getString("data");
				startCropImage();
			}
		}
		if (requestCode == 203 && resultCode == RESULT_OK) {
			// Takes the path fixed in startCropImage; if that field was lost, newPath ends up null
			// and confirm just closes.
			newPath = mOutPath;
			if (!TextUtils.isEmpty(newPath)) {
				iv_bg.setUrl("file://" + newPath);
			}

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("data", mOutPath);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mOutPath = savedInstanceState.getString("data");
		}
	}

	@SuppressWarnings("unchecked")
	private void uploadPic() {
		new AsyncTask<String, Void, String>() {
			// Set on the background thread when the file is missing or OSS rejects the upload, and
			// read in onPostExecute to skip the server commit.
			boolean isError = false;

			protected void onPreExecute() {
				super.onPreExecute();
				if (mLoadDialog != null) {
					// Cancelling the load dialog cancels this task, so onCancelled runs instead of
					// onPostExecute and nothing is committed.
					mLoadDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							cancel(true);
						}
					});
					mLoadDialog.show();
				}
			};

			@Override
			protected String doInBackground(String... params) {
				initOssServices();
				String path = EditThemeActivity.this.newPath;
				if (path.startsWith("file://")) {
					path = path.replace("file://", "");
				}
				File file = new File(path);
				String filename = file.getName();
				File outFile = new File(FileUtil.getInstance().getImagePath(), filename);
				if (outFile.getParentFile() != null) {
					outFile.getParentFile().mkdirs();
				}
				try {
					outFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The compressed copy, not the crop output, is what gets uploaded.
				BitmapUtil.compressBitmapFileToFile(file, outFile);
				int[] value = new int[2];
				BitmapUtil.getBitmpaSize(outFile.getPath(), value);
				String filepath = getFilePath(outFile);
				OSSFile ossFile = ossService.getOssFile(getBucket(), filepath);
				try {
					// Only FileNotFoundException and OSSException mark the upload as failed; the
					// IOException from createNewFile above is only logged.
					ossFile.setUploadFilePath(outFile.getPath(), "image/jpg");
					ossFile.enableUploadCheckMd5sum();
					ossFile.upload();
				} catch (FileNotFoundException e) {
					isError = true;
					e.printStackTrace();
				} catch (OSSException e) {
					isError = true;
					e.printStackTrace();
				}
				// The object key is returned even on failure; onPostExecute checks isError to
				// decide whether to use it.
				return filepath;
			}

			protected void onPostExecute(String filePath) {
				super.onPostExecute(filePath);
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
				if (!isError) {
					commitPic(filePath);
				}
			};

			protected void onCancelled() {
				super.onCancelled();
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			};
		}.execute();
	}

	/**
	 * Sends the uploaded object key and the theme id with a GET request; on a good reply the
	 * response's "data" string goes back to the caller under the "data" extra and the screen
	 * closes.
	 */
	private void commitPic(String filePath) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("tid", mTID);
		params.put("img", filePath);
		addGetRequest("http://shop.api.example/index.php?m=times&a=setTimesImg", params, new OnRequestCallBack() {

			@Override
			public void onStart() {
				if (mLoadDialog != null) {
					mLoadDialog.show();
				}
			}

			@Override
			public void onComplete(String json) {
				try {
					// If parserHeadOnly throws NetReqException or the reply lacks a data string,
					// the error is only logged, and the screen stays open with the dialog closed.
					JSONParser.parserHeadOnly(json);
					JSONObject root = new JSONObject(json);
					String path = root.getString("data");
					Bundle bundle = new Bundle();
					bundle.putString("data", path);
					setResult(RESULT_OK, new Intent().putExtras(bundle));
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (NetReqException e) {
					e.printStackTrace();
				}
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}

			@Override
			public void onError(VolleyError error) {
				ShowMessage.toastMsg(getActivity(), R.string.network_error);
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Builds the object key from a fixed upload folder plus the MD5 of the file name joined with
	 * the current millis, so a file named a at time t becomes md5("a"+t) followed by .jpg; each
	 * call gives a new key.
	 */
	private String getFilePath(File path) {
		String name = path.getName();
		return "data/upload/timeline/" + MD5.md5(name + System.currentTimeMillis()) + ".jpg";
	}

	private OSSBucket getBucket() {
		// Returns the upload bucket with its ACL set to private on each call.
		OSSBucket sampleBucket = ossService.getOssBucket("example-upload");
		sampleBucket.setBucketACL(AccessControlList.PRIVATE);
		sampleBucket.setBucketHostId("oss-cn-qingdao-a.aliyuncs.com");
		return sampleBucket;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
