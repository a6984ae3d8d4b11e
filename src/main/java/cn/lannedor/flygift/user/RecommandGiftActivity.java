/*
 * Shows recommended gift cards in a SingleView, filtered by the tags the user picks on
 * FlyGiftActivity. The tag catalog (FlyGiftInfo) comes from the application cache or from the
 * server. setLabelAdapter then updates the filter bar and starts the view loading, and the view's
 * onLoad callback runs getData, whose reply is parsed off the main thread and handed back to the
 * view. Likes are shown at once and reverted if the request fails, and broadcasts from other
 * screens keep the like marks in step. Both receivers are registered in onCreate and unregistered
 * in onDestroy.
 */
package cn.lannedor.flygift.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.app.FlyGiftApplication;
import cn.lannedor.flygift.bean.FlyGiftInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.QuestenOptions;
import cn.lannedor.flygift.bean.RecommandProduct;
import cn.lannedor.flygift.widget.HeadView;
import cn.lannedor.flygift.widget.SingleView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class RecommandGiftActivity extends BaseActivity{
	/**
	 * Request codes that tell the filter screen apart from the product detail screen;
	 * onActivityResult only acts on REQUEST_CODE.
	 */
	private static final int REQUEST_CODE = 0x44;
	private static final int REQUEST_CODE_DETAIL=0x45;
	private View mView=null;
	private SingleView mSingleView=null;
	private TextView tv_label_title=null;
	/**
	 * Written by the background parse in paserProductData and read on the main thread by
	 * onPostExecute and the delayed runnable in setData.
	 */
	private ArrayList<RecommandProduct> mList=null;
	private FlyGiftInfo mFlyGift=null;

	/**
	 * Selected filter options; null means no filter. getTags, setLabelText and setLabelAdapter all
	 * derive their output from it.
	 */
	private ArrayList<QuestenOptions> mTagList=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommand);
		initView();
		IntentFilter intentFilter=new IntentFilter("cn.lannedor.flygift.favorit.delete");
		intentFilter.addAction("cn.lannedor.flygift.favorit.add");
		intentFilter.addAction("cn.lannedor.flygift.logout");
		intentFilter.addAction("cn.lannedor.flygift.login");
		// Each receiver registered here must be unregistered in onDestroy, or the activity leaks
		// it.
		registerReceiver(mFlygiftReceiver,intentFilter);
		IntentFilter intentFilter1 = new IntentFilter("_FINISH_OTHER");
		registerReceiver(mPayFinishReceiver, intentFilter1);
	}
	/**
	 * 添加一个喜欢的商品到喜欢列表中显示
	 * @param uuid
     */
	private void addLike(String uuid){
		if(mSingleView!=null)mSingleView.addLike(uuid);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reuses the catalog cached on the application and fetches it only when absent. Every
		// resume re-runs setLabelAdapter, which starts loading only when the view has no cards, so
		// returning to the screen does not reload what is shown.
		mFlyGift = FlyGiftApplication.mFlygift;
		if(mFlyGift!=null){
			setLabelAdapter();
		}else{
			getLabels();
		}
	}

	/**
	 * 删除一个喜欢的商品
	 * @param uuid
     */
	private void cancelLike(String uuid){
		if(mSingleView!=null)mSingleView.cancelLike(uuid);
	}

	private HeadView mHeadView=null;
	private LinearLayout ll_filter=null;
	private LinearLayout ll_secret_gift=null;
	private void initView(){
		addToolBarSupport();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		mView=getLayoutInflater().inflate(R.layout.layout_main_head,null);
		getSupportActionBar().setCustomView(mView);
		mHeadView=new HeadView(mView);
		mHeadView.setTitle(R.string.super_send);
		mHeadView.iv_left_icon.setImageResource(R.drawable.ic_reset);
		mHeadView.iv_right_icon.setVisibility(View.GONE);

		// Reset clears the filter and reloads the cards. It does nothing when no tags are set, and
		// the icon stays hidden until setLabelAdapter shows it for a non-empty selection.
		mHeadView.iv_left_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mTagList!=null) {
					mTagList=null;
					setLabelAdapter();
					if(mSingleView!=null)mSingleView.startLoading();
				}
			}
		});
		mHeadView.iv_left_icon.setVisibility(View.GONE);

		mSingleView=(SingleView)findViewById(R.id.single_view);
		mSingleView.setTopPadding(80);
		tv_label_title=(TextView)findViewById(R.id.tv_flygift_label_title);
		tv_label_title.setVisibility(View.INVISIBLE);
		mSingleView.setLoadListener(loadListener);
		ll_filter=(LinearLayout)findViewById(R.id.ll_flygift_filter);
		ll_secret_gift=(LinearLayout)findViewById(R.id.ll_flygift_secret);
		iv_filter=(ImageView)findViewById(R.id.iv_fliter_flygift);
		tv_filter=(TextView)findViewById(R.id.tv_fliter_flygift);

		tv_label_title.setVisibility(View.INVISIBLE);

		ll_filter.setOnClickListener(listener);
		ll_secret_gift.setOnClickListener(listener);
	}
	View.OnClickListener listener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent=null;
			switch (v.getId()){
				case R.id.ll_flygift_filter:
					 intent=new Intent(getActivity(),FlyGiftActivity.class);
					// The current selection goes to the filter screen under the same key that
					// onActivityResult reads the new one back from.
					if(mTagList!=null){
						intent.putParcelableArrayListExtra("flygiftactivity:data", mTagList);
					}
					startActivityForResult(intent, REQUEST_CODE);
					break;
				case R.id.ll_flygift_secret:
					SuprisedDialog dialog=new SuprisedDialog(getActivity(),getTags());
					dialog.show();
					break;
			}
		}
	};
	SingleView.onCallBack loadListener=new SingleView.onCallBack() {
		@Override
		public void onLoad() {
			getData();
		}

		@Override
		public void onClick(String productId) {
			if(!TextUtils.isEmpty(productId)){
				// Product id "9999" opens the surprise dialog with the current tags instead of a
				// detail page.
				if("9999".equals(productId)){
					SuprisedDialog dialog=new SuprisedDialog(getActivity(),getTags());
					dialog.show();
				}else{
					Bundle bundle=new Bundle();
					bundle.putString("productdetail:id",productId);
					bundle.putString("productdetail:tags", getTags());
					Intent intent=new Intent(getActivity(),ProductDetailActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CODE_DETAIL);
				}
			}
		}

		@Override
		public void onComplete() {
			// Restores the title that getData switched to the searching text.
			mHeadView.tv_title.setText(R.string.super_send);
		}

		@Override
		public void onLike(View v,String productId) {
			if(!TextUtils.isEmpty(productId)){
				// Liking needs a logged-in user; otherwise the login screen opens and no request
				// is sent.
				if (isLogin()){
					addFavorite(v,productId);
				}else {
					toLogin();
				}
			}
		}

		@Override
		public void unLike(View view,String productId) {
			if(!TextUtils.isEmpty(productId)){
				if(isLogin()){
					cancleFavorite(view,productId);
				}else{
					toLogin();
				}
			}
		}
	};

	/**
	 * 添加喜欢
	 * @param productId
     */
	private void addFavorite(View view,final String productId){
		HashMap<String,String> params=new HashMap<>();
		params.put("uid",getCurrentUser().id);
		params.put("uuid",productId);
		addPostRequest("http://api.example/index.php?m=Item&a=like", params, new OnRequestCallBack() {
			@Override
			public void onStart() {
				// The card is marked liked before the reply arrives. A reply that parserHeadOnly
				// rejects with NetReqException, or a network error, removes the mark again.
				if(mSingleView!=null)mSingleView.addLike(productId);
			}

			@Override
			public void onComplete(String json) {
				try {
					JSONParser.parserHeadOnly(json);
				} catch (NetReqException e) {
					e.printStackTrace();
					if(mSingleView!=null)mSingleView.cancelLike(productId);
				}
			}

			@Override
			public void onError(VolleyError error) {
				if(mSingleView!=null)mSingleView.cancelLike(productId);
			}
		});
	}

	/**
	 * 取消喜欢
	 * @param productId
     */
	private void cancleFavorite(View view,final String productId){
		HashMap<String,String> params=new HashMap<>();
		params.put("uid",getCurrentUser().id);
		params.put("uuid",productId);
		addPostRequest("http://api.example/index.php?m=Item&a=unlike", params, new OnRequestCallBack() {
			@Override
			public void onStart() {
				// Mirror of addFavorite: the mark is removed at once and put back if the server
				// rejects the reply or the request fails.
				if(mSingleView!=null)mSingleView.cancelLike(productId);
			}

			@Override
			public void onComplete(String json) {
				try {
					JSONParser.parserHeadOnly(json);
				} catch (NetReqException e) {
					e.printStackTrace();
					if(mSingleView!=null)mSingleView.addLike(productId);
				}
			}

			@Override
			public void onError(VolleyError error) {
				if(mSingleView!=null)mSingleView.addLike(productId);
			}
		});
	}

	private BroadcastReceiver mPayFinishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with this action closes the screen and reports RESULT_OK to whatever
			// started it.
			RecommandGiftActivity.this.setResult(RESULT_OK);
			RecommandGiftActivity.this.finish();
		}
	};

	private void getData(){
		HashMap<String,String> params=new HashMap<>();
		// Always asks for page 1 with five items. tags is the getTags string, which is empty when
		// no filter is set.
		params.put("limit","5");
		params.put("tags",getTags());
		params.put("page","1");
		addGetRequest("http://api.example/index.php?m=Item&a=loadgoods", params, new OnRequestCallBack() {
			@Override
			public void onStart() {
				mHeadView.tv_title.setText(R.string.search_gift);
			}

			@Override
			public void onComplete(String json) {
				paserProductData(json);
			}

			@Override
			public void onError(VolleyError error) {
				ShowMessage.toastMsg(getActivity(),R.string.network_error);
				mHeadView.tv_title.setText(R.string.super_send);
			}
		});
	}

	/**
	 * Joins the non-empty tid values with "|". For example, tids "3", "" and "7" give "3|7". A
	 * null or empty list gives "".
	 */
	private String getTags(){
		StringBuilder builder=new StringBuilder();
		if(mTagList!=null){
			for(int i=0;i<mTagList.size();i++){
				QuestenOptions option=mTagList.get(i);
				if(!TextUtils.isEmpty(option.tid))
					builder.append(option.tid).append("|");
			}
			// Drops the separator after the last tid.
			if(builder.length()>0)builder.deleteCharAt(builder.length()-1);
		}
		return builder.toString();
	}

	private void paserProductData(String json){
		AsyncTask<String,Void,Void> task=new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				Type type=new TypeToken<MultipleDataInfo<RecommandProduct>>(){}.getType();
				JSONParser<MultipleDataInfo<RecommandProduct>> parser=new JSONParser<>(type,params[0]);
				try {
					mList=parser.doParse().data;
				} catch (NetReqException e) {
					e.printStackTrace();
					// no list for this filter: the last filter's cards must not stand for it
					mList=null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// setData runs only when parsing gave a list, so after a failed parse nothing new
				// is handed to the view.
				if(mList!=null)setData();
			}
		};
		task.execute(json);
	}

	private void getLabels(){
		addPostRequest("http://api.example/index.php?m=Gift&a=giftTagsV2",null,new OnRequestCallBack() {
			@Override
			public void onStart() {
				if(mLoadDialog!=null)mLoadDialog.show();
			}

			@Override
			public void onComplete(String json) {
				paserData(json);
			}

			@Override
			public void onError(VolleyError error) {
				if(mLoadDialog!=null)mLoadDialog.dismiss();
				ShowMessage.toastMsg(getActivity(),R.string.network_error);
			}
		});
	}
	private void paserData(String json){
		AsyncTask<String,Void,FlyGiftInfo> task=new AsyncTask<String, Void, FlyGiftInfo>() {
			@Override
			protected FlyGiftInfo doInBackground(String... params) {
				Type type=new TypeToken<FlyGiftInfo>(){}.getType();
				JSONParser<FlyGiftInfo> parser=new JSONParser<>(type,params[0]);
				try {
					// mFlyGift is assigned only on success, so a failed parse leaves any earlier
					// value in place. The error toast is posted with runOnUiThread because
					// doInBackground runs off the main thread.
					mFlyGift=parser.doParse();

				} catch (final NetReqException e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ShowMessage.toastMsg(getActivity(),e.getMessage());
						}
					});
				}
				return mFlyGift;
			}

			@Override
			protected void onPostExecute(FlyGiftInfo flyGiftInfo) {
				super.onPostExecute(flyGiftInfo);
				if(mFlyGift!=null)setLabelAdapter();
				// The loading dialog shown in getLabels' onStart is dismissed whether or not
				// parsing succeeded.
				if(mLoadDialog!=null)mLoadDialog.dismiss();
			}
		};
		task.execute(json);
	}

	private TextView tv_filter=null;
	private ImageView iv_filter=null;
	private void setLabelAdapter(){
		// Nothing on the filter bar changes until a catalog with titles is loaded.
		if(mFlyGift!=null && mFlyGift.titles!=null){
			// With tags selected, the bar shows their joined names, the retry label, the
			// secret-gift entry and the reset icon. Without tags, it shows the prompt and hides
			// the entry and the icon.
			if(mTagList!=null && mTagList.size()>0){
				tv_label_title.setVisibility(View.VISIBLE);
				setLabelText();
				iv_filter.setImageResource(R.drawable.selector_flygift_choice);
				tv_filter.setText(R.string.retry);
				ll_secret_gift.setVisibility(View.VISIBLE);
				mHeadView.iv_left_icon.setVisibility(View.VISIBLE);
			}else{
				tv_label_title.setVisibility(View.VISIBLE);
				tv_label_title.setText(R.string.please_choice_label);
				iv_filter.setImageResource(R.drawable.selector_flygift_unchoice);
				tv_filter.setText(R.string.filter);
				ll_secret_gift.setVisibility(View.GONE);
				mHeadView.iv_left_icon.setVisibility(View.GONE);
			}
			// Loading starts only when the view has no data, so an existing result is not
			// refetched.
			if(mSingleView.getData()==null)mSingleView.startLoading();
		}
	}

	/**
	 * 设置问题标签的显示文在
	 */
	private void setLabelText(){
		if(mTagList!=null){
			StringBuilder sb=new StringBuilder();
			for(int i=0;i<mTagList.size();i++){
				QuestenOptions questenOptions=mTagList.get(i);
				// Names are joined with "·", and the trailing one is removed below. For example,
				// "A" and "B" give "A·B".
				sb.append(questenOptions.name+"·");
			}
			if(sb.length()>0)sb.deleteCharAt(sb.length()-1);
			tv_label_title.setText(sb.toString());
		}
	}

	private Handler mHandler=new Handler();
	private void setData(){
		// Cards reach the view 2000 ms after parsing, posted on a Handler made on the main thread.
		// mList is read when the runnable fires, so a newer parse finished within those 2 s is
		// what gets shown.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mSingleView.setData(mList);
			}
		}, 2000);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the filter screen's result is handled; the detail screen's is ignored. The returned
		// list replaces mTagList, and the filter bar is refreshed by setLabelAdapter in the
		// onResume that follows.
		if(requestCode==REQUEST_CODE && resultCode==RESULT_OK){
			Bundle bundle=data.getExtras();
			if(bundle!=null) {
				mTagList = bundle.getParcelableArrayList("flygiftactivity:data");
				if (mSingleView != null) mSingleView.startLoading();
			}
		}
	}
	private BroadcastReceiver mFlygiftReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Like changes made on other screens arrive with the product uuid in the "data" extra
			// and only update the marks, with no request.
			if("cn.lannedor.flygift.favorit.delete".equals(intent.getAction())){
				String uuid=intent.getStringExtra("data");
				DLog.i("unlike uuid = "+uuid);
				cancelLike(uuid);
			}else if("cn.lannedor.flygift.favorit.add".equals(intent.getAction())){
				String uuid=intent.getStringExtra("data");
				addLike(uuid);
			}else if("cn.lannedor.flygift.logout".equals(intent.getAction()) || intent.getAction().equals("cn.lannedor.flygift.login")){
				if(mSingleView!=null)mSingleView.startLoading();
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mFlygiftReceiver);
		unregisterReceiver(mPayFinishReceiver);
	}
}
