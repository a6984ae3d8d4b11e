/*
 * Shows a plain one-line list and ends as soon as a row is tapped, so each visit returns at most
 * one choice.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.lannedor.flygift.app.BaseActivity;

import java.util.ArrayList;

/**
 * Lists the strings it is given under "choice:activity:data", titled by "choice:activity:title",
 * and returns the tapped one as the String extra "data" with RESULT_OK.
 */
public class ChoiceActivity extends BaseActivity {

	/**
	 * These are the extra keys a caller must use when filling the starting intent; the answer
	 * comes back under the plain key "data" instead.
	 */
	public static final String EXTRA_TITLE = "choice:activity:title";
	public static final String EXTRA_DATA = "choice:activity:data";

	private ArrayList<String> mData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choice);
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		String title = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			title = bundle.getString(EXTRA_TITLE);
			mData = bundle.getStringArrayList(EXTRA_DATA);
		}
		// Without a title extra the toolbar keeps the activity's own label.
		if (title != null) {
			getSupportActionBar().setTitle(title);
		}

		ListView lv = (ListView) findViewById(R.id.lv_choice);
		lv.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, mData));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// mData is the list the adapter shows, so the tapped position indexes the same
				// string.
				intent.putExtra("data", mData.get(position));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Leaving by up or back sets no result, so the caller gets RESULT_CANCELED and no data.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
