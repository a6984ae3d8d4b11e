/*
 * Shows orders matching a fixed status filter in a paged list. onCreate sets up the toolbar and a
 * MultiplePageLoader that sends GET requests with a "status" parameter. onResume starts the first
 * load. The loader's setAdapter callback routes back into this activity's setAdapter, which
 * creates a NewOrderAdapter over mLoader.getData() once and only notifies it afterwards.
 */
package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.NewOrderAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.OrderDetail;
import cn.lannedor.flygift.tools.MultiplePageLoader;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 退换货
 * 
 */
public class RefundActivity extends BaseActivity {

    private ListView mLV = null;
    private MultiplePageLoader<OrderDetail> mLoader = null;
    private NewOrderAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.acitivity_order_list);
	iniView();
    }

    @Override
    protected void onResume() {
	super.onResume();
	// On the first resume the loader has no data yet, so a load starts. On later resumes the data
	// already held is only rebound or refreshed.
	if (mLoader != null && mLoader.getData() == null) {
	    mLoader.load();
	} else
	    setAdapter();
    }

    private void iniView() {
	addToolBarSupport();
	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	getSupportActionBar().setDisplayShowHomeEnabled(true);
	getSupportActionBar().setTitle(R.string.refund_and_service);
	mLV = (ListView) findViewById(R.id.lv_order_list);
	mLoader = new MultiplePageLoader<OrderDetail>(getActivity(),
		"http://shop.api.example/index.php?m=Gift&a=orders", mLV) {

	    @Override
	    public void setAdapter(ArrayList<OrderDetail> data) {
		// The list passed in is ignored. The activity's setAdapter reads mLoader.getData() itself,
		// so both paths bind the same data.
		RefundActivity.this.setAdapter();
	    }

	    @Override
	    public Type getTypeToken() {
		return new TypeToken<MultipleDataInfo<OrderDetail>>() {
		}.getType();
	    }
	};

	HashMap<String, String> params = new HashMap<String, String>();
	params.put("status", "8|9");
	mLoader.setParams(params);
	mLoader.setGetRequest(true);
	mLoader.setEmptyIcon(R.drawable.ic_empty_gift);
	mLoader.setEmptyText(getString(R.string.no_record));
    }

    private void setAdapter() {
	// The adapter is created only on the first call, over the loader's data list. Later calls only
	// call notifyDataSetChanged on it.
	if (mAdapter == null) {
	    mAdapter = new NewOrderAdapter(getActivity(), mLoader.getData(), null);
	    mLV.setAdapter(mAdapter);
	} else {
	    mAdapter.notifyDataSetChanged();
	}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	if (item.getItemId() == android.R.id.home) {
	    finish();
	}
	return super.onOptionsItemSelected(item);
    }

}
