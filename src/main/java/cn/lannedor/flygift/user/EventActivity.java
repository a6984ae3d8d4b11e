/*
 * Adds or edits one locally stored EventInfo record through ActiveAndroid. The intent's type picks
 * the toolbar title and whether delete is shown, and an id loads the existing record. A date
 * picker keeps mSelectTime in milliseconds. Save writes the title and that time as seconds, and
 * delete removes the record. Both return RESULT_OK and close, so the caller can reload.
 */
package cn.lannedor.flygift.user;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.EventInfo;

import com.activeandroid.query.Select;
import com.lannedor.tools.DLog;
import com.lannedor.tools.ShowMessage;
import com.lannedor.tools.TimeUtils;

import java.util.Calendar;

public class EventActivity extends BaseActivity {
	/**
	 * Display format for both the loaded and the newly picked date.
	 */
	private static final String DATA_FORMAT = "yyyy/MM/dd";
	public static final String EXTRA_TYPE = "eventactivity:type";
	public static final String EXTRA_ID = "eventactivity:id";
	/** The contact's tid that a new event belongs to. */
	public static final String EXTRA_TID = "eventactivity:tid";
	public static final int TYPE_ADD = 0x11;
	public static final int TYPE_EDIT = 0x33;
	/**
	 * Defaults to add mode only when no extras arrive; with extras, a missing type reads as 0,
	 * which is not TYPE_ADD, so the edit title and delete button show.
	 */
	private int flag = TYPE_ADD;
	private String mID = "";
	private EventInfo mInfo = null;
	private EditText et_title;
	private TextView tv_time;
	private TextView tv_delete;
	private ImageButton ibtn_alert;
	/**
	 * Chosen day in milliseconds; stored in EventInfo as whole seconds.
	 */
	private long mSelectTime = 0;
	private boolean isAlert = false;
	/**
	 * One listener for all four controls, dispatching on view id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_edit_event_time:
				showTimePick();
				break;
			case R.id.ibtn_edit_event_alert:
				switchIBtn();
				break;
			case R.id.tv_edit_event_delete:
				alertDelete();
				break;
			case R.id.tv_actionbar_right:
				save();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntentData();
		setContentView(R.layout.activity_edit_event);
		initView();
	}

	/**
	 * 获取传递过来的参数
	 */
	private void getIntentData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			flag = bundle.getInt(EXTRA_TYPE);
			mID = bundle.getString(EXTRA_ID);
			if (!TextUtils.isEmpty(mID)) {
				// Looks the event up by its _id column; if none matches, mInfo stays null and
				// saving creates a new record.
				mInfo = new Select().from(EventInfo.class).where("_id=?", mID).executeSingle();
			}
		}
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_right_btn, null);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_actionbar_title);
		TextView tv_save = (TextView) view.findViewById(R.id.tv_actionbar_right);
		tv_save.setText(R.string.save);
		tv_save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		getSupportActionBar().setCustomView(view);
		et_title = (EditText) findViewById(R.id.et_edit_event_title);
		tv_time = (TextView) findViewById(R.id.tv_edit_event_time);
		tv_delete = (TextView) findViewById(R.id.tv_edit_event_delete);
		ibtn_alert = (ImageButton) findViewById(R.id.ibtn_edit_event_alert);
		if(flag == TYPE_ADD){
			tv_title.setText(R.string.add_event);
			tv_delete.setVisibility(View.GONE);
		}else{
			tv_title.setText(R.string.edit_remark);
		}
		if(mInfo != null){
			// alert_time holds seconds as text, so "100" becomes 100000 ms; a non-numeric value
			// makes parseLong throw.
			mSelectTime = Long.parseLong(mInfo.alert_time) * 1000;
			et_title.setText(mInfo.title);
			tv_time.setText(TimeUtils.getDateTextByFormat(DATA_FORMAT, mSelectTime));
		}else{
			mSelectTime = System.currentTimeMillis();
		}
		// These calls replace the empty save listener set above, so the save button reaches save()
		// through the shared switch.
		tv_save.setOnClickListener(listener);
		tv_delete.setOnClickListener(listener);
		tv_time.setOnClickListener(listener);
		ibtn_alert.setOnClickListener(listener);
	}

	/**
	 * 提示删除
	 */
	private void alertDelete() {
		ShowMessage.showDialog(getActivity(), -1, getString(R.string.waring), getString(R.string.confirm_delete_event), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					delete();
				}
			}
		});
	}

	private void showTimePick() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mSelectTime);
		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based like the picker's, so the values pass straight through.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dp = new DatePickerDialog(getActivity(), R.style.Mydialog, new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
				// Starts from now, overwrites the day with the picked one and zeros hour, minute
				// and second before storing it.
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, year);
				c.set(Calendar.MONTH, monthOfYear);
				c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				c.set(Calendar.HOUR, 0);
				c.set(Calendar.MINUTE, 0);
				c.set(Calendar.SECOND, 0);
				mSelectTime = c.getTimeInMillis();
				tv_time.setText(TimeUtils.getDateTextByFormat(DATA_FORMAT, mSelectTime));
			}
		}, year, month, day);
		dp.show();
	}

	/**
	 * 开启/关闭提醒
	 */
	private void switchIBtn() {
		isAlert = !isAlert;
		ibtn_alert.setImageResource(isAlert ? R.drawable.ic_switch_open : R.drawable.ic_switch_close);
	}

	/**
	 * 保存事件
	 */
	private void save() {
		DLog.i("save event!");
		String title = et_title.getText().toString().trim();
		if (mInfo == null) {
			mInfo = new EventInfo();
			// New records get the current millis as id, the tid from the intent and the signed-in
			// user's id; existing records keep theirs.
			mInfo.id = String.valueOf(System.currentTimeMillis());
			mInfo.tid = getIntent().getStringExtra(EXTRA_TID);
			mInfo.uid = getCurrentUser().id;
		}
		mInfo.title = title;
		// Integer division drops the milliseconds; the title is saved even when empty.
		mInfo.alert_time = String.valueOf(mSelectTime / 1000);
		mInfo.save();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * 删除事件
	 */
	private void delete() {
		DLog.i("delete event!");
		if (mInfo != null) {
			mInfo.delete();
		}
		// RESULT_OK is returned even when there was no record to delete.
		setResult(RESULT_OK);
		finish();
	}

}
