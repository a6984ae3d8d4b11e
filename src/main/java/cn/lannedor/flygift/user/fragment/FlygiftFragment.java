/*
 * Shows a gift-search screen where the user picks tags in a separate activity, and a SingleView
 * then loads up to five products matching those tags, opens their details and likes or unlikes
 * them. On resume it takes the tag catalogue from the application object, or requests it and
 * parses it on a background thread. setLabelAdapter then switches the header and filter bar
 * between the no-tags and tags-chosen states, and starts a load when the view holds no data.
 * SingleView's onLoad drives getData, whose parsed list reaches the view two seconds later. A
 * broadcast receiver, registered in onAttach and unregistered in onDetach, mirrors like changes
 * and reloads on login or logout.
 */
package cn.lannedor.flygift.user.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.app.FlyGiftApplication;
import cn.lannedor.flygift.bean.FlyGiftInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.QuestenOptions;
import cn.lannedor.flygift.bean.RecommandProduct;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.FlyGiftActivity;
import cn.lannedor.flygift.user.LikeActivity;
import cn.lannedor.flygift.user.ProductDetailActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.user.SuprisedDialog;
import cn.lannedor.flygift.widget.HeadView;
import cn.lannedor.flygift.widget.SingleView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 类描述： 描述：闪电送- 提供搜索礼品功能
 */
public class FlygiftFragment extends BaseFragment {
	/**
	 * Kept for the fragment's whole life, so onCreateView inflates and wires the layout only on
	 * its first call.
	 */
	private View mView = null;
	/**
	 * The tag picker answers with REQUEST_CODE (68); only that code is handled in
	 * onActivityResult, and detail results (69) are ignored.
	 */
	private static final int REQUEST_CODE = 68;
	private static final int REQUEST_CODE_DETAIL=69;
	private SingleView mSingleView = null;
	private TextView tv_label_title = null;
	/**
	 * Last parsed product page. It is written on the AsyncTask worker thread and read later on the
	 * main thread by setData's delayed runnable.
	 */
	private ArrayList<RecommandProduct> mList = null;
	/**
	 * Tag catalogue. setLabelAdapter changes nothing while it, or its titles, is null.
	 */
	private FlyGiftInfo mFlyGift = null;
	// 保存标签
	private ArrayList<QuestenOptions> mTagList = null;
	/**
	 * A no-argument Handler binds to the looper of the thread that creates the fragment; setData
	 * posts its delayed hand-off here.
	 */
	private Handler mHandler = new Handler();
	private HeadView mHeadView=null;
	private LinearLayout ll_filter=null;
	private LinearLayout ll_secret_gift=null;
	private ImageView iv_filter=null;
	private TextView tv_filter=null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A view that still has a parent cannot be returned again, so the cached view is removed
		// from container before it is reused.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_gift, null);
			initView();
		} else {

			container.removeView(mView);
		}
		return mView;
	}

	/**
	 * Keeps the product list in step with favorites changed on other screens. The intent's "data"
	 * extra carries the product uuid.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.lannedor.flygift.favorit.delete".equals(intent.getAction())) {
				String uuid = intent.getStringExtra("data");
				DLog.i("unlike uuid = " + uuid);
				cancelLike(uuid);
			}else if("cn.lannedor.flygift.favorit.add".equals(intent.getAction())){
				String uuid=intent.getStringExtra("data");
				addLike(uuid);
			}else if("cn.lannedor.flygift.logout".equals(intent.getAction())||intent.getAction().equals("cn.lannedor.flygift.login")){
				if(mSingleView!=null){
					mSingleView.startLoading();
				}
			}
		}

	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		IntentFilter mFilter=new IntentFilter("cn.lannedor.flygift.favorit.delete");
		mFilter.addAction("cn.lannedor.flygift.favorit.add");
		mFilter.addAction("cn.lannedor.flygift.logout");
		mFilter.addAction("cn.lannedor.flygift.login");
		// Registered on the host activity rather than locally; onDetach must unregister it on that
		// same activity or the receiver leaks.
		getBaseActivity().registerReceiver(mReceiver, mFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reusing the catalogue cached on the application avoids a network round trip; getLabels
		// runs only when it is absent.
		if(isAdded()){
			FlyGiftApplication mApp = (FlyGiftApplication) getBaseActivity().getApplication();
			mFlyGift = mApp.mFlygift;
			if (mFlyGift != null) {
				setLabelAdapter();
			} else {
				getLabels();
			}
		}
	}

	private void cancelLike(String uuid) {
		if (mSingleView != null) {
			mSingleView.cancelLike(uuid);
		}
	}
	private void addLike(String uuid){
		if(mSingleView!=null){
			mSingleView.addLike(uuid);
		}
	}
	
	/**
	 * Both header icons start hidden. setLabelAdapter shows the left (reset) icon once tags are
	 * chosen; nothing in this fragment makes the right icon visible again.
	 */
	private void initView() {
		mHeadView=new HeadView(mView);
		mHeadView.setTitle(R.string.super_send);
		mHeadView.iv_left_icon.setImageResource(R.drawable.ic_reset);
		mHeadView.iv_right_icon.setImageResource(R.drawable.ic_likelist);
		mHeadView.iv_right_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!getBaseActivity().isLogin()){
					getBaseActivity().toLogin();
					return;
				}
				getBaseActivity().toActivity(LikeActivity.class, null);
			}
		});
		mHeadView.iv_left_icon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reset acts only when tags are chosen. It clears them, puts the header back in
				// the unchosen state and reloads, so getTags sends an empty tag string.
				if(mTagList!=null){
					mTagList=null;
					setLabelAdapter();
					if(mSingleView!=null){
						mSingleView.startLoading();
					}
				}
			}
		});
		mHeadView.iv_right_icon.setVisibility(View.GONE);
		mHeadView.iv_left_icon.setVisibility(View.GONE);
		mSingleView = (SingleView) mView.findViewById(R.id.single_view);
		tv_label_title = (TextView) mView
				.findViewById(R.id.tv_flygift_label_title);
		ll_filter=(LinearLayout) mView.findViewById(R.id.ll_flygift_filter);
		ll_secret_gift=(LinearLayout) mView.findViewById(R.id.ll_flygift_secret);
		iv_filter=(ImageView) mView.findViewById(R.id.iv_fliter_flygift);
		tv_filter=(TextView) mView.findViewById(R.id.tv_fliter_flygift);
		tv_label_title.setVisibility(View.INVISIBLE);
		
		mSingleView.setLoadListener(loadListener);
		ll_filter.setOnClickListener(listener);
		ll_secret_gift.setOnClickListener(listener);
	}
	View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			//筛选礼品
			case R.id.ll_flygift_filter:
				// Passes the current selection so the picker can start from it; the new selection
				// comes back through onActivityResult.
				Intent intent = new Intent(getActivity(),
						FlyGiftActivity.class);
				if (mTagList != null) {
					intent.putParcelableArrayListExtra(
							"flygiftactivity:data", mTagList);
				}
				startActivityForResult(intent, REQUEST_CODE);
				break;
			//神秘礼品
			case R.id.ll_flygift_secret:
				SuprisedDialog dialog=new SuprisedDialog(getBaseActivity(), getTags());
				dialog.show();
				break;
			}
		}
	};
	/**
	 * SingleView calls onLoad when it needs products. The title shows the searching text until
	 * onComplete, a request error or a parse failure puts the normal title back.
	 */
	SingleView.onCallBack loadListener=new SingleView.onCallBack() {
		
		@Override
		public void onLoad() {
			mHeadView.tv_title.setText(R.string.search_gift);
			getData();
		}
		
		@Override
		public void onClick(String productId) {
			if (!TextUtils.isEmpty(productId)) {
				// The id "9999" is handled as the mystery-gift item and opens the same dialog as
				// the secret-gift button instead of the detail screen.
				if("9999".equals(productId)){
					SuprisedDialog dialog=new SuprisedDialog(getBaseActivity(), getTags());
					dialog.show();
				}else{
					Bundle bundle = new Bundle();
					bundle.putString("productdetail:id", productId);
					bundle.putString("productdetail:tags", getTags());
					Intent intent = new Intent(getActivity(),
							ProductDetailActivity.class);
					intent.putExtras(bundle);
					startActivityForResult(intent, REQUEST_CODE_DETAIL);
				}
				
			}
		}
		
		@Override
		public void onLike(View v,String productId) {
			if (!TextUtils.isEmpty(productId)) {
				if(getBaseActivity().isLogin()){
					addFavorite(productId);
				}else{
					getBaseActivity().toLogin();
				}
			}
			
		}
		
		@Override
		public void unLike(View view,String productId) {
			if (!TextUtils.isEmpty(productId)) {
				if(getBaseActivity().isLogin()){
					cancleFavorite(productId);
				}else{
					getBaseActivity().toLogin();
				}
			}
		}
		
		@Override
		public void onComplete() {
			mHeadView.tv_title.setText(R.string.super_send);
		}
	};
	/**
	 * Updates optimistically: onStart marks the product liked before the answer, and a network
	 * error or a NetReqException from the response header reverts it.
	 */
	private void addFavorite(final String productId){
		BaseActivity mContext=getBaseActivity();
		if(mContext!=null){
			HashMap<String, String> map=new HashMap<String, String>();
			// Only reached after onLike checked isLogin, so a current user is expected here.
			map.put("uid", getBaseActivity().getCurrentUser().id);
			map.put("uuid", productId);
			mContext.addPostRequest("http://shop.api.giftstore.example/index.php?m=Item&a=like", map, new OnRequestCallBack() {
				
				@Override
				public void onStart() {
					if(mSingleView!=null){
						mSingleView.addLike(productId);
					}
				}
				
				@Override
				public void onError(VolleyError error) {
					if(mSingleView!=null){
						mSingleView.cancelLike(productId);
					}
				}
				
				@Override
				public void onComplete(String result) {
					try {
						// Only the response header is checked; a failure there counts as a
						// rejected like and is undone.
						JSONParser.parserHeadOnly(result);
					} catch (NetReqException e) {
						e.printStackTrace();
						if(mSingleView!=null){
							mSingleView.cancelLike(productId);
						}
					}
				}
			});
		}
	}
	/**
	 * Mirror of addFavorite: the mark is removed at start and restored if the request or its
	 * header fails.
	 */
	private void cancleFavorite(final String productId){
		BaseActivity mContext=getBaseActivity();
		if(mContext!=null){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("uid", getBaseActivity().getCurrentUser().id);
			map.put("uuid", productId);
			mContext.addPostRequest("http://shop.api.giftstore.example/index.php?m=Item&a=unlike", map, new OnRequestCallBack() {
				
				@Override
				public void onStart() {
					if(mSingleView!=null){
						mSingleView.cancelLike(productId);
					}
				}
				
				@Override
				public void onError(VolleyError error) {
					if(mSingleView!=null){
						mSingleView.addLike(productId);
					}
				}
				
				@Override
				public void onComplete(String result) {
					try {
						JSONParser.parserHeadOnly(result);
					} catch (NetReqException e) {
						e.printStackTrace();
						if(mSingleView!=null){
							mSingleView.addLike(productId);
						}
					}
				}
			});
		}
	}
	/**
	 * 功能：获取商品
	 */
	private void getData() {
		// Always asks for page 1 with a limit of 5, so each load replaces the list rather than
		// appending to it.
		BaseActivity mContext = getBaseActivity();
		if (mContext != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("limit", "5");
			map.put("tags", getTags());
			map.put("page", "1");
			mContext.addGetRequest("http://shop.api.giftstore.example/index.php?m=Item&a=loadgoods", map,
					new OnRequestCallBack() {
						
						@Override
						public void onStart() {

						}

						@Override
						public void onError(VolleyError error) {
							ShowMessage.toastMsg(getActivity(),
									R.string.network_error);
							// Undoes the searching title set by onLoad, since no products will
							// arrive.
							mHeadView.tv_title.setText(R.string.super_send);
						}

						@Override
						public void onComplete(String result) {
							paserProductData(result);
						}
					});

		}
	}

	// 根据tags取data
	private String getTags() {
		// Joins non-empty tids with "|". Tags with tids "3", "" and "7" give "3|7"; the trailing
		// separator is removed. A null or empty list gives "".
		StringBuilder builder = new StringBuilder();
		if (mTagList != null) {
			for (int i = 0; i < mTagList.size(); i++) {
				QuestenOptions options = mTagList.get(i);
				if (!TextUtils.isEmpty(options.tid)) {
					builder.append(options.tid).append("|");
				}
			}
			if (builder.length() > 0) {
				builder.deleteCharAt(builder.length() - 1);
			}
		}
		return builder.toString();
	}

	/**
	 * 功能：解析从服务器获取的商品数据
	 * 
	 * @param jsonString
	 */
	private void paserProductData(String jsonString) {
		// Parsing runs off the main thread. mList is written in doInBackground and read in
		// onPostExecute on the main thread. A parse error sets mList to null, and onPostExecute then
		// shows the error and restores the title as a failed request does.
		AsyncTask<String, Void, Void> mTask = new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				JSONParser<MultipleDataInfo<RecommandProduct>> mHomeSecondParse = new JSONParser<MultipleDataInfo<RecommandProduct>>(
						new TypeToken<MultipleDataInfo<RecommandProduct>>() {
						}.getType(), params[0]);
				try {
					// Only the data list of the parsed wrapper is kept.
					mList = mHomeSecondParse.doParse().data;
				} catch (NetReqException e) {
					e.printStackTrace();
					mList = null;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (mList != null) {
					setData();
				} else {
					ShowMessage.toastMsg(getActivity(), R.string.network_error);
					mHeadView.tv_title.setText(R.string.super_send);
				}
			}

		};
		// Parsing begins only after the request callback has delivered the full body.
		mTask.execute(jsonString);
	}

	// 以下为获取标签
	private void getLabels() {
		// A POST with no parameters. The load dialog is shown in onStart and dismissed on error or
		// after paserData finishes.
		BaseActivity c = getBaseActivity();
		if (c != null) {
			c.addPostRequest("http://shop.api.giftstore.example/index.php?m=Gift&a=giftTagsV2", null,
					new OnRequestCallBack() {
						@Override
						public void onStart() {
							if (getBaseActivity().mLoadDialog != null) {
								getBaseActivity().mLoadDialog
										.show();
							}
						}

						@Override
						public void onError(VolleyError error) {
							if (getBaseActivity().mLoadDialog != null) {
								getBaseActivity().mLoadDialog
										.dismiss();
							}
							ShowMessage.toastMsg(getActivity(),
									R.string.network_error);
						}

						@Override
						public void onComplete(String result) {
							paserData(result);
						}
					});

		}
	}

	private void paserData(String jsonString) {
		AsyncTask<String, Void, FlyGiftInfo> mTask = new AsyncTask<String, Void, FlyGiftInfo>() {

			@Override
			protected FlyGiftInfo doInBackground(String... params) {
				JSONParser<FlyGiftInfo> mFlyGiftParse = new JSONParser<FlyGiftInfo>(
						new TypeToken<FlyGiftInfo>() {
						}.getType(), params[0]);
				try {
					// On a parse failure mFlyGift keeps its earlier value, null when reached from
					// onResume, so onPostExecute leaves the header unchanged but still closes the
					// dialog.
					mFlyGift = mFlyGiftParse.doParse();
				} catch (NetReqException e) {
					e.printStackTrace();
				}
				return mFlyGift;
			}

			@Override
			protected void onPostExecute(FlyGiftInfo result) {
				super.onPostExecute(result);
				if (mFlyGift != null) {
					setLabelAdapter();
				}
				if (getBaseActivity().mLoadDialog != null) {
					getBaseActivity().mLoadDialog.dismiss();
				}
			}
		};
		mTask.execute(jsonString);
	}

	/**
	 * Needs both the catalogue and its titles. With tags chosen it shows their names, the retry
	 * text, the secret-gift button and the reset icon; otherwise it prompts for tags and hides
	 * them.
	 */
	private void setLabelAdapter() {
		if (mFlyGift != null && mFlyGift.titles != null) {
			if (mTagList != null && mTagList.size() > 0) {
				tv_label_title.setVisibility(View.VISIBLE);
				setLabelText();
				
				iv_filter.setImageResource(R.drawable.selector_flygift_choice);
				tv_filter.setText(R.string.retry);
				ll_secret_gift.setVisibility(View.VISIBLE);
				mHeadView.iv_left_icon.setVisibility(View.VISIBLE);

			} else {
				tv_label_title.setVisibility(View.VISIBLE);
				tv_label_title.setText(R.string.please_choice_label);
				iv_filter.setImageResource(R.drawable.selector_flygift_unchoice);
				tv_filter.setText(R.string.filter);
				ll_secret_gift.setVisibility(View.GONE);
				mHeadView.iv_left_icon.setVisibility(View.GONE);
			}
			//如果没数据的时候就加载
			if(mSingleView.getData()==null){
				mSingleView.startLoading();
			}
		}
	}

	/**
	 * Joins tag names with "·": names "A" and "B" give "A·B". Unlike getTags, empty names are not
	 * skipped.
	 */
	private void setLabelText() {
		if (mTagList != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mTagList.size(); i++) {
				QuestenOptions ot = mTagList.get(i);
				sb.append(ot.name + "·");
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			tv_label_title.setText(sb.toString());
		}
	}

	private void setData() {
		// Hands products to the view after 2000 ms. mList is read when the runnable runs, so a
		// parse that finishes within the delay decides what is shown.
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
		// Only a confirmed tag pick is handled. It replaces the selection and reloads; the header
		// switches state when setLabelAdapter next runs on resume.
		if(requestCode==REQUEST_CODE&&resultCode==Activity.RESULT_OK){
			Bundle bundle=data.getExtras();
			if(bundle!=null){
				mTagList=bundle.getParcelableArrayList("flygiftactivity:data");
				//标签修改过，重新刷新数据
				if(mSingleView!=null){
					mSingleView.startLoading();
				}
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pairs with the registration in onAttach on the same activity.
		getBaseActivity().unregisterReceiver(mReceiver);
	}

	/**
	 * Page visibility changes need no handling here.
	 */
	@Override
	public void onPageShow() {
	}

	@Override
	public void onPageHide() {
	}
}
