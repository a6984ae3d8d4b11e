/*
 * Shows the user's comment messages, fetched page by page from a remote endpoint by a
 * MultiplePageLoader, in a ListView through a MsgReviewAdapter. Both the loader's result callback
 * and item taps go through setMyAdapter. setMyAdapter reads the loader's data list.
 */
package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.MsgReviewAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MsgCommentInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.tools.MultiplePageLoader;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class MsgReviewActivity extends BaseActivity{
	
	private ListView lv_msg = null;
	
	private MultiplePageLoader mLoader = null;
	
	private MsgReviewAdapter mAdapter = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_msg_review);
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume finds no data and fetches. Later resumes, such as returning from the
		// detail screen, only redraw the data already loaded.
		if(mLoader.getData() == null || mLoader.getData().size() == 0)mLoader.load();
		else setMyAdapter();
	}
	
	private void initView(){
		addToolBarSupport();
		getSupportActionBar().setTitle(R.string.review);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		lv_msg = (ListView)findViewById(R.id.lv_msg);
        mLoader = new MultiplePageLoader<MsgCommentInfo>(getActivity(), "https://shop.api.gift.example/index.php?m=channel&a=myComments", lv_msg) {
            @Override
            public void setAdapter(ArrayList<MsgCommentInfo> data) {
            	setMyAdapter();
            }

            @Override
            public Type getTypeToken() {
                return new TypeToken<MultipleDataInfo<MsgCommentInfo>>() {
                }.getType();
            }
        };
        lv_msg.setOnItemClickListener(itemClickListener);
	}
	
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MsgCommentInfo info = (MsgCommentInfo) parent.getAdapter().getItem(position);
			if(info != null){
				// The tapped item's read field is changed and written back at the same position in
				// the loader's list. The list is then redrawn before the channel detail screen
				// opens with the item's channel_id.
				info.read = "0";
				mLoader.getData().set(position, info);
				setMyAdapter();
				Bundle bundle = new Bundle();
				bundle.putString("channel_datail_activity:id", info.channel_id);
				toActivity(ChannelDetailActivity.class, bundle);
			}
		}
	};
	
	/**
	 * The adapter is built once over the loader's list, and later calls only notify it of changes.
	 */
	private void setMyAdapter(){
		if(mAdapter == null){
			mAdapter = new MsgReviewAdapter(getActivity(), mLoader.getData());
			lv_msg.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}

}
