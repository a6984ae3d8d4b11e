package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.ContactEventAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.EventInfo;

import com.activeandroid.query.Select;
import com.lannedor.widget.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One contact from the local contact table: its remark, its events (local only) and its
 * timeline posts. Returns RESULT_OK once something was changed.
 */
public class ContactDetailActivity extends BaseActivity {
	public static final String EXTRA_ID = "contactdetailactivity:id";
	private static final int REQUEST_CODE = 0x51;
	private String mTID = null;
	private ContcatsInfo mInfo = null;
	private List<EventInfo> mEvents = new ArrayList<EventInfo>();
	private ContactEventAdapter mAdapter = null;
	private CircleImageView civ_avatar = null;
	private TextView tv_name = null;
	private TextView tv_nickname = null;
	private TextView tv_remark = null;
	private ListView lv_events = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_detail);
		mTID = getIntent().getStringExtra(EXTRA_ID);
		initView();
		showContact();
		showEvents();
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		civ_avatar = (CircleImageView) findViewById(R.id.civ_contact_detail_avatar);
		tv_name = (TextView) findViewById(R.id.tv_contact_detail_name);
		tv_nickname = (TextView) findViewById(R.id.tv_contact_detail_nickname);
		tv_remark = (TextView) findViewById(R.id.tv_contact_detail_remark);
		lv_events = (ListView) findViewById(R.id.lv_contact_detail_events);
		findViewById(R.id.ll_contact_detail_remark).setOnClickListener(listener);
		findViewById(R.id.ll_contact_detail_circle).setOnClickListener(listener);
		findViewById(R.id.tv_contact_detail_add_event).setOnClickListener(listener);
		lv_events.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// ContactEventAdapter.getItem gives null, so the row is read from the list.
				Bundle bundle = new Bundle();
				bundle.putInt(EventActivity.EXTRA_TYPE, EventActivity.TYPE_EDIT);
				bundle.putString(EventActivity.EXTRA_ID, mEvents.get(position).id);
				toActivityForResult(EventActivity.class, bundle, REQUEST_CODE);
			}
		});
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			switch (v.getId()) {
			case R.id.ll_contact_detail_remark:
				if (mInfo != null) {
					bundle.putString(EditMarkActivity.EXTRA_ID, mInfo.id);
					toActivityForResult(EditMarkActivity.class, bundle, REQUEST_CODE);
				}
				break;
			case R.id.ll_contact_detail_circle:
				bundle.putString(CircleActivity.EXTRA_ID, mTID);
				toActivityForResult(CircleActivity.class, bundle, REQUEST_CODE);
				break;
			case R.id.tv_contact_detail_add_event:
				bundle.putInt(EventActivity.EXTRA_TYPE, EventActivity.TYPE_ADD);
				bundle.putString(EventActivity.EXTRA_TID, mTID);
				toActivityForResult(EventActivity.class, bundle, REQUEST_CODE);
				break;
			default:
				break;
			}
		}
	};

	private void showContact() {
		mInfo = new Select().from(ContcatsInfo.class).where("tid=?", mTID).executeSingle();
		if (mInfo != null) {
			getSupportActionBar().setTitle(mInfo.getShowName());
			ImageLoader.getInstance().displayImage(mInfo.avatar_thumb, civ_avatar, getDisplayImageOptions());
			tv_name.setText(mInfo.getShowName());
			tv_nickname.setText(mInfo.nickname);
			tv_remark.setText(mInfo.mask);
		}
	}

	private void showEvents() {
		List<EventInfo> list = new Select().from(EventInfo.class).where("tid=?", mTID).execute();
		mEvents.clear();
		if (list != null) {
			mEvents.addAll(list);
			Collections.sort(mEvents);
		}
		if (mAdapter == null) {
			mAdapter = new ContactEventAdapter(getActivity(), mEvents);
			lv_events.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			showContact();
			showEvents();
			setResult(RESULT_OK);
		}
	}
}
