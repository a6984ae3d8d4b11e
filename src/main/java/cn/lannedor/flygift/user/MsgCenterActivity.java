package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.view.View;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;

import com.lannedor.tools.JPrefence;

/**
 * Message hub behind Mine's bell: replies to my comments, the timeline and the gifts I received.
 */
public class MsgCenterActivity extends BaseActivity {
	/**
	 * "true" while there are unread replies; written by MineFragment from channel/hasMsg.
	 */
	public static final String PREF_MSG_REVIEW = "cn.lannedor.flygift.user.msg_review";

	private View v_review_badge = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_center);
		initView();
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(R.string.msg_title);
		v_review_badge = findViewById(R.id.v_msg_center_review_badge);
		findViewById(R.id.ll_msg_center_review).setOnClickListener(listener);
		findViewById(R.id.ll_msg_center_timeline).setOnClickListener(listener);
		findViewById(R.id.ll_msg_center_gift).setOnClickListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ("true".equals(JPrefence.getInstance(getActivity()).getProperty(PREF_MSG_REVIEW))) {
			v_review_badge.setVisibility(View.VISIBLE);
		} else {
			v_review_badge.setVisibility(View.GONE);
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_msg_center_review:
				// The replies are seen once their list is opened.
				JPrefence.getInstance(getActivity()).setProperty(PREF_MSG_REVIEW, "false");
				toActivity(MsgReviewActivity.class, null);
				break;
			case R.id.ll_msg_center_timeline:
				toActivity(CircleMsgActivity.class, null);
				break;
			case R.id.ll_msg_center_gift:
				toActivity(MyGiftActivity.class, null);
				break;
			default:
				break;
			}
		}
	};
}
