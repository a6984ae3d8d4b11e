package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.UserInfo;

import com.lannedor.tools.TimeUtils;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The current user's profile: avatar, nickname, sex and birthday, with rows to edit the nickname,
 * the body measures and the WeChat/QQ bindings. Those screens write the local user row, so the
 * header is read again on every resume.
 */
public class MineActivity extends BaseActivity {

	private CircleImageView civ_avatar = null;
	private TextView tv_nickname = null;
	private TextView tv_birthday = null;
	private ImageView iv_sex = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mine);
		initView();
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setTitle(R.string.mine_profile_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		civ_avatar = (CircleImageView) findViewById(R.id.civ_mine_avatar);
		tv_nickname = (TextView) findViewById(R.id.tv_mine_nickname);
		tv_birthday = (TextView) findViewById(R.id.tv_mine_birthday);
		iv_sex = (ImageView) findViewById(R.id.iv_mine_sex);

		findViewById(R.id.rl_mine_nickname).setOnClickListener(listener);
		findViewById(R.id.rl_mine_body).setOnClickListener(listener);
		findViewById(R.id.rl_mine_band).setOnClickListener(listener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setUserInfo();
	}

	private void setUserInfo() {
		UserInfo info = getCurrentUser();
		if (info != null) {
			tv_nickname.setText(TextUtils.isEmpty(info.nickname) ? getString(R.string.no_nickname) : info.nickname);
			// birthday is in seconds, as in MineFragment; an empty one shows nothing
			if (!TextUtils.isEmpty(info.birthday)) {
				tv_birthday.setText(TimeUtils.getDateTextByFormat("yyyy年MM月dd日", Long.parseLong(info.birthday) * 1000));
			} else {
				tv_birthday.setText(null);
			}
			ImageLoader.getInstance().displayImage(info.avatar, civ_avatar, getDisplayImageOptions());
			if ("1".equals(info.gender)) {
				iv_sex.setImageResource(R.drawable.ic_sex_min_boy);
			} else {
				iv_sex.setImageResource(R.drawable.ic_sex_min_girl);
			}
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_mine_nickname:
				UserInfo info = getCurrentUser();
				if (info != null) {
					// EditMarkActivity's nickname mode: it saves the new nickname on its user row
					Bundle bundle = new Bundle();
					bundle.putBoolean(EditMarkActivity.EXTART_USER, true);
					bundle.putString(EditMarkActivity.EXTRA_ID, info.id);
					toActivity(EditMarkActivity.class, bundle);
				}
				break;
			case R.id.rl_mine_body:
				toActivity(BodyActivity.class, null);
				break;
			case R.id.rl_mine_band:
				toActivity(BandActivity.class, null);
				break;
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
