/*
 * Sends free-text feedback to the server and closes on success. The custom toolbar button calls
 * commitFeedback, which posts the text with type "1". The shared load dialog shows while the
 * request runs and is dismissed in every callback.
 */
package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;

import java.util.HashMap;

public class FeedbackActivity extends BaseActivity {
	private EditText et_content = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initView();
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_right_btn, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_actionbar_title);
		TextView tv_send = (TextView) view.findViewById(R.id.tv_actionbar_right);
		tv_title.setText(R.string.feelback);
		tv_send.setText(R.string.commit);
		tv_send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				commitFeedback();
			}
		});
		getSupportActionBar().setCustomView(view);
		et_content = (EditText) findViewById(R.id.et_feedback_content);
	}

	private void commitFeedback() {
		String content = et_content.getText().toString();
		// Only null or zero-length text is skipped, silently; text of just spaces is still sent.
		if (!TextUtils.isEmpty(content)) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("type", "1");
			params.put("info", content);
			addPostRequest("http://shop.api.example/index.php?m=User&a=feedback", params, new OnRequestCallBack() {

				@Override
				public void onStart() {
					if (mLoadDialog != null) {
						mLoadDialog.show();
					}
				}

				@Override
				public void onComplete(String json) {
					try {
						// A NetReqException here is only logged, so the screen stays open for
						// another try.
						JSONParser.parserHeadOnly(json);
						ShowMessage.toastMsg(getActivity(), R.string.think_feedback);
						finish();
					} catch (NetReqException e) {
						e.printStackTrace();
					}
					if (mLoadDialog != null) {
						mLoadDialog.dismiss();
					}
				}

				@Override
				public void onError(VolleyError error) {
					if (mLoadDialog != null) {
						mLoadDialog.dismiss();
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The up button closes the screen without sending.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

}
