/*
 * Lists the user's gift orders, fetched page by page with GET requests and filtered by fixed query
 * parameters. The list is shown through a MyOrderAdapter, with an icon and text shown when there
 * are no records. The loader is configured in iniView, started from onResume, and reports results
 * to setAdapter. The toolbar home button closes the screen.
 */
package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.MyOrderAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.OrderDetail;
import cn.lannedor.flygift.tools.MultiplePageLoader;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class MyGiftActivity extends BaseActivity{
	
	private ListView mLV = null;
	private MultiplePageLoader<OrderDetail> mLoader = null;
	private MyOrderAdapter mAdapter = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acitivity_order_list);
		iniView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Only a null data list triggers a fetch. A list that is loaded but empty goes straight to
		// setAdapter.
		if(mLoader != null && mLoader.getData() == null) mLoader.load();
		else setAdapter();
	}
	
	private void iniView(){
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(R.string.has_receiver);
		mLV = (ListView)findViewById(R.id.lv_order_list);
		mLoader = new MultiplePageLoader<OrderDetail>(getActivity(), "https://shop.api.gift.example/index.php?m=Gift&a=orders", mLV) {
            @Override
            public void setAdapter(ArrayList<OrderDetail> data) {
                // The qualified call reaches the activity's private setAdapter rather than this
                // overriding method.
                MyGiftActivity.this.setAdapter();
            }

            @Override
            public Type getTypeToken() {
                return new TypeToken<MultipleDataInfo<OrderDetail>>() {
                }.getType();
            }
        };
		mLoader.setEmptyIcon(R.drawable.ic_empty_gift);
		mLoader.setEmptyText(getString(R.string.no_record));
		// Every request sends tomy=1 and the status filter "4|5|6|7".
		HashMap<String, String> params = new HashMap<String,String>();
		params.put("tomy", "1");
		params.put("status", "4|5|6|7");
		mLoader.setParams(params);
		mLoader.setGetRequest(true);
	}
	
	private void setAdapter(){
		// The first call creates and attaches the adapter. Any later call only notifies the
		// existing adapter of changes.
		if(mAdapter == null){
			mAdapter = new MyOrderAdapter(getActivity(), mLoader.getData());
			mLV.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Home finishes the activity, and the item is still passed to the superclass.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

}
