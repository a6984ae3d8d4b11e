/*
 * Shows one category's home page: a header with an auto-advancing ad banner and four subject
 * tiles, above a paged news list with pull-to-refresh and load-more. getData fires three
 * independent requests for ads, subjects and news. Their callbacks refill the shared lists
 * mADList, mSBList and mNewsData in place, rebind the adapters, and post a message to mHandler,
 * which records completion in mFinishFlag and stops the refresh spinner once all are done.
 * mHandler also drives the banner with a self-reposting 5 s tick that setBannerAdapter starts. A
 * receiver that is live from onCreate to onDestroy patches like counts into the loaded news, and
 * scrolling nudges list image matrices for a parallax effect.
 */
package cn.lannedor.flygift.user.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lannedor.flygift.adapter.BannerAdapter;
import cn.lannedor.flygift.adapter.NewsAdapter;
import cn.lannedor.flygift.bean.AdvestInfo;
import cn.lannedor.flygift.bean.CategoryInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.NewsInfo;
import cn.lannedor.flygift.bean.SubjectInfo;
import cn.lannedor.flygift.tools.DepthPageTransformer;
import cn.lannedor.flygift.tools.Log;
import cn.lannedor.flygift.user.ArticleActivity;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.NewsDetailActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.user.SubjectActivity;
import cn.lannedor.flygift.widget.EmptyView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.DecoratorViewPager;
import com.lannedor.widget.OnDetectScrollListener;
import com.lannedor.widget.ParallaxListView;
import com.lannedor.widget.PicIndexView;
import com.lannedor.widget.ViewPagerCompat;
import com.lannedor.widget.pulltorefresh.PullToListViewFooter;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class MainFragment extends BaseFragment{

	/**
	 * Factory: the category is stored under "category_info", which onCreate reads back into
	 * mCategoryInfo; without it getNewsData sends no parameters.
	 */
	public static MainFragment getIntance(CategoryInfo category) {
		MainFragment f = new MainFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("category_info", category);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if(bundle != null){
			mCategoryInfo = bundle.getParcelable("category_info");
		}
		// The like receiver is registered here and unregistered in onDestroy, so like counts keep
		// updating while the fragment is off screen but not yet destroyed.
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.lannedor.feili.user.like");
		getActivity().registerReceiver(mReceiver, filter);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated and initView runs only once per fragment instance; later calls
		// return the same view, so the header, listeners and adapters survive the view being
		// requested again.
		if (mView == null) {
			mView = inflater.inflate(R.layout.fragment_main_page, null);
			initView();
		} else {
			container.removeView(mView);
		}
		return mView;
	}
	
	

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(mReceiver);
		// The banner loop ends with the fragment; a pager that adds this fragment again starts it
		// again through setBannerAdapter.
		mHandler.removeMessages(0);
		// Clearing the adapter makes the next setBannerAdapter build a fresh one and queue a new
		// tick.
		mBannerAdapter = null;
		super.onDestroy();
	}


	/**
	 * Wires the list: initHeadView runs first so the header takes position 0, then item clicks,
	 * parallax scroll callbacks, the empty view's retry, the footer, and the refresh and scroll
	 * listeners.
	 */
	private  void initView() {
		mListView = (ParallaxListView) mView.findViewById(R.id.lv_main_lastest_article);
		srl = (SwipeRefreshLayout) mView.findViewById(R.id.srl_main_page);
		initHeadView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the header view, news items follow it
				if (position <= mNewsData.size() && position >= 1) {
					// Example: position 3 opens mNewsData index 2; the footer position, size + 1,
					// falls outside the range and is ignored.
					mSelectPosition = position - 1;
					NewsInfo newsInfo = mNewsData.get(mSelectPosition);
					Bundle bundle = new Bundle();
					bundle.putString("NewsDetailActivity:id", newsInfo.id);
					getBaseActivity().toActivity(NewsDetailActivity.class,
							bundle);
				}
			}
		});
		// Each visible row whose tag is a NewsAdapter.ViewHolder has an image view whose own tag
		// holds an Integer; when that value is positive, the image matrix moves 0.8 px per
		// callback, up while scrolling up and back while scrolling down. The ClassCastException
		// catches skip rows whose tags have other types.
		mListView.setOnDetectScrollListener(new OnDetectScrollListener() {
			Matrix imageMatrix;
			
			@Override
			public void onUpScrolling() {
				int first = mListView.getFirstVisiblePosition();
				int last  = mListView.getLastVisiblePosition();
				try{
					for (int i = 0; i < last - first; i++) {
						if(mListView.getChildAt(i).getTag() == null)
							continue;
						ImageView imageView = ((NewsAdapter.ViewHolder) mListView.getChildAt(i).getTag()).iv;
						float[] f = new float[9];
						int oh = (Integer) imageView.getTag();
						if(oh > 0){
							imageMatrix = imageView.getImageMatrix();
							imageMatrix.getValues(f);
							float transY = f[Matrix.MTRANS_Y];
							
							// rewindY is the gap between the tagged value and the view's height;
							// example: 300 and 200 give 100, so upward nudges continue until the
							// translation reaches -50.
							int rewindY = Math.abs(oh - imageView.getHeight());
							if(rewindY <= 0){
								rewindY = 0;
							}
							if (transY > -rewindY * 0.5f && transY > -rewindY) {
								imageMatrix.postTranslate(0f, -0.8f);
								imageView.setImageMatrix(imageMatrix);
								imageView.invalidate();
							}
						}
					}
				}catch(ClassCastException e){
					
				}
			}
			
			@Override
			public void onDownScrolling() {
				try{
					int first = mListView.getFirstVisiblePosition();
					int last = mListView.getLastVisiblePosition();
					for(int i = 0 ; i < last - first ; i++){
						if(mListView.getChildAt(i).getTag() == null) continue;
						ImageView image = ((NewsAdapter.ViewHolder)mListView.getChildAt(i).getTag()).iv;
						float[] f = new float[9];
						int oh = (Integer) image.getTag();
						if(oh > 0){
							imageMatrix = image.getImageMatrix();
							imageMatrix.getValues(f);
							float transY = f[Matrix.MTRANS_Y];
							int rewindY = Math.abs(oh - image.getHeight()); 
							if(rewindY <= 0){
								rewindY = 0;
							}
							DLog.i("onDownScrolling : " + oh + " _" + transY + " _" + rewindY);
							// Downward nudges stop once the translation is back at zero, undoing
							// the upward shift.
							if(transY < 0){
								imageMatrix.postTranslate(0f, 0.8f);
								image.setImageMatrix(imageMatrix);
								image.invalidate();
							}
						}
					}
				}catch(ClassCastException e){
					
				}
			}
		});
		// Retry restarts at page 1 as a refresh, fetching only news.
		mEmptyView = new EmptyView(getBaseActivity(), srl, getString(R.string.no_news), R.drawable.ic_empty_news, new EmptyView.onRetryListener() {

			@Override
			public void onRetry() {
				mPage = 1;
				mLoadType = FLAG_LOAD_REFRESH;
				getNewsData();
			}
		});
		mFooterView = new PullToListViewFooter(getBaseActivity());
		// The header was added above, before any adapter is set; the real NewsAdapter is attached
		// by setAdapter once news arrives.
		mListView.setAdapter(null);
		srl.setOnRefreshListener(refreshListener);
		mListView.setOnScrollListener(scrollListener);
	}
	
	/**
	 * Builds the header from a separate layout; the four tiles and the "more" link share listener,
	 * which branches on the view id.
	 */
	private void initHeadView(){
		View topLayout = LayoutInflater.from(getBaseActivity()).inflate(R.layout.layout_main_page_top, null);
		mVP_Banner = (DecoratorViewPager) topLayout.findViewById(R.id.vp_main_page);
		mIndicator = (PicIndexView) topLayout.findViewById(R.id.piv_main_page);
		iv_subject_1 = (ImageView) topLayout.findViewById(R.id.iv_main_page_subject1);
		iv_subject_2 = (ImageView) topLayout.findViewById(R.id.iv_main_page_subject2);
		iv_subject_3 = (ImageView) topLayout.findViewById(R.id.iv_main_page_subject3);
		iv_subject_4 = (ImageView) topLayout.findViewById(R.id.iv_main_page_subject4);
		tv_more_subject = (TextView) topLayout.findViewById(R.id.tv_subject_more);
		
		mListView.addHeaderView(topLayout);
		
		mVP_Banner.setPageTransformer(true, new DepthPageTransformer());
		mVP_Banner.setNestedpParent(mListView);
		setSwipeRefreshLayoutStatus();
		
		tv_more_subject.setOnClickListener(listener);
		iv_subject_1.setOnClickListener(listener);
		iv_subject_2.setOnClickListener(listener);
		iv_subject_3.setOnClickListener(listener);
		iv_subject_4.setOnClickListener(listener);
	}

	/**
	 * Writes the new count into every news item with a matching id and rebinds; since the adapter
	 * holds mNewsData itself, notifying it shows the change at once. Called from mReceiver.
	 */
	private void updateLikeNum(String id, String likeNum) {
		if (mNewsData != null) {
			for (int i = 0; i < mNewsData.size(); i++) {
				if (id.equals(mNewsData.get(i).id)) {
					mNewsData.get(i).likes = likeNum;
					setAdapter(mNewsData);
				}
			}
		}
	}

	/**
	 * While a finger drags the banner, pull-to-refresh is disabled so a horizontal swipe is not
	 * taken as a pull; lifting or cancelling re-enables it. Returning false leaves the pager's own
	 * touch handling in place.
	 */
	private void setSwipeRefreshLayoutStatus() {
		mVP_Banner.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction() & event.getActionMasked()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					srl.setEnabled(true);
					break;
				case MotionEvent.ACTION_MOVE:
					srl.setEnabled(false);
					break;
				}
				return false;
			}
		});
	}
	private NewsAdapter mAdapter  = null;
	/**
	 * The adapter is built once around the first list passed; later calls only notify it, so
	 * callers must keep passing mNewsData, which is cleared and refilled in place rather than
	 * replaced. Also resets mSelectPosition.
	 */
	private void setAdapter(ArrayList<NewsInfo> list) {
		mSelectPosition = -1;
		if (mAdapter == null) {
			mAdapter = new NewsAdapter(getBaseActivity(), list);
			mListView.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void setBannerAdapter() {
		// The first call (and the first after onDestroy) creates the adapter and starts the banner
		// loop; later calls only update the page count and data.
		if (mBannerAdapter == null) {
			mBannerAdapter = new BannerAdapter(getBaseActivity(), mADList);
			mVP_Banner.setAdapter(mBannerAdapter);
			mVP_Banner.setOffscreenPageLimit(0);
			mIndicator.setCurrentPage(0);
			mIndicator.setTotalPage(mADList.size());
			mVP_Banner.setOnPageChangeListener(new ViewPagerCompat.OnPageChangeListener() {

				@Override
				public void onPageSelected(int position) {
					mIndicator.setCurrentPage(position);
					// Records the time of the last page change, which the handler's tick compares
					// against.
					mBannerTime = System.currentTimeMillis();
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});
			// Queued only here, after onDestroy removed any earlier tick, so a single auto-advance
			// loop runs.
			mHandler.sendEmptyMessageDelayed(0, 5 * 1000);
		} else {
			mIndicator.setTotalPage(mADList.size());
			mBannerAdapter.notifyDataSetChanged();
		}
	}

	private void setSbAdapter() {
		// Needs at least four subjects; with fewer, the tiles keep their earlier images and tags,
		// and a tile with no tag ignores clicks.
		if(mSBList == null || mSBList.size() < 4) return ;
		SubjectInfo sb = mSBList.get(0);
		// The tag carries the SubjectInfo that the click listener reads to open ArticleActivity.
		iv_subject_1.setTag(sb);
		ImageLoader.getInstance().displayImage(sb.img, iv_subject_1, getBaseActivity().getDisplayImageOptions());
		
		sb = mSBList.get(1);
		iv_subject_2.setTag(sb);
		ImageLoader.getInstance().displayImage(sb.img, iv_subject_2, getBaseActivity().getDisplayImageOptions());
		
		sb = mSBList.get(2);
		iv_subject_3.setTag(sb);
		ImageLoader.getInstance().displayImage(sb.img, iv_subject_3, getBaseActivity().getDisplayImageOptions());
		
		sb = mSBList.get(3);
		iv_subject_4.setTag(sb);
		ImageLoader.getInstance().displayImage(sb.img, iv_subject_4, getBaseActivity().getDisplayImageOptions());
		
	}

	@Override
	public void onResume() {
		super.onResume();
		if(isAdded()){
			// Any empty list triggers a reload of all three sources; otherwise the kept data is
			// rebound, and setBannerAdapter rebuilds the banner adapter and its loop if onDestroy
			// cleared it.
			if(mNewsData.size() == 0 || mADList.size() == 0 || mSBList.size() == 0){
				getData();
			}else{
				setAdapter(mNewsData);
				setBannerAdapter();
				setSbAdapter();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onPageShow() {
	}
	
	@Override
	public void onPageHide() {
		
	}

	/**
	 * mFinishFlag holds the completion bits of the three requests, mLoadType decides how news
	 * replies are merged, and mPage is the news page to request, starting at 1.
	 */
	public int mFinishFlag = 0;
	public int mLoadType = FLAG_LOAD_FIRST;
	public int	mPage = 1;
	
	/**
	 * Reports a subject click by id; no callback is passed, so the reply is not handled.
	 */
	private void report(final String id){
		HashMap<String, String> report = new HashMap<String, String>();
		report.put("id", id);
		getBaseActivity().addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=clickSpec", report, null);
	}
	
	/**
	 * The three requests run independently; none waits for another, and each reports completion
	 * through mHandler.
	 */
	public void getData(){
		getAdData();
		getSbData();
		getNewsData();
	}
	
	private View mView = null;
	private DecoratorViewPager mVP_Banner = null;
	private PicIndexView mIndicator = null;
	private ParallaxListView mListView = null;
	private ImageView iv_subject_1 ,iv_subject_2 ,iv_subject_3 ,iv_subject_4;
	private TextView tv_more_subject = null;
	private CategoryInfo mCategoryInfo = null;
	private SwipeRefreshLayout srl = null;
	private HandlerThread mWorkThread = new HandlerThread("flygift_main_page:work");
	private int mSelectPosition = -1;
	private long mBannerTime = 0L;
	private EmptyView mEmptyView = null;
	private PullToListViewFooter mFooterView = null;
	
	private ArrayList<NewsInfo> mNewsData = new ArrayList<NewsInfo>();
	private ArrayList<AdvestInfo> mADList = new ArrayList<AdvestInfo>();
	private ArrayList<SubjectInfo>	mSBList = new ArrayList<SubjectInfo>();
	/**
	 * Set from the reply's nextpage being 1; it gates load-more and whether the footer is shown.
	 */
	private boolean isHasNext = false;
	/**
	 * FIRST is the initial load, REFRESH comes from pull-to-refresh or retry, MORE from scrolling
	 * near the end; whether the load is REFRESH is also passed as the last argument of every
	 * request.
	 */
	public static final int FLAG_LOAD_FIRST   	 = 1; 
	public static final int FLAG_LOAD_REFRESH	 = 2; 
	public static final int FLAG_LOAD_MORE		 = 3; 
	/**
	 * Completion bits for mFinishFlag: 1 | 3 | 5 gives 7, the value case 4 tests.
	 */
	public static final int FLAG_FINISH_NEWS		 = 1; 
	public static final int FLAG_FINISH_AD		 = 3; 
	public static final int FLAG_FINISH_SB 		 = 5; 
	
	private void getNewsData(){
		HashMap<String,String> params = new HashMap<String,String>();
		// Without a category no parameters are sent at all, not even the page.
		if(this.mCategoryInfo!= null){
			params.put("cate_id",this.mCategoryInfo.id);
			params.put("page", ""+mPage);
			params.put("recommend","1");
			params.put("limit", "5");
		}
		getBaseActivity().addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=articleList", params, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				// The request's start toggles its bit with XOR; message 1 ORs it back in when the
				// request ends.
				mFinishFlag ^= FLAG_FINISH_NEWS;
				if(mLoadType == FLAG_LOAD_MORE){
					mFooterView.loading();
				}
			}
			
			@Override
			public void onComplete(String json) {
				JSONParser<MultipleDataInfo<NewsInfo>> mp = new JSONParser<MultipleDataInfo<NewsInfo>>(new TypeToken<MultipleDataInfo<NewsInfo>>(){}.getType(),json);
				Log.e(json);
				try {
					MultipleDataInfo<NewsInfo> mdl = mp.doParse();
					if(mdl != null){ 
						ArrayList<NewsInfo> list = mdl.data;
						if(list != null){
							// A first load or refresh replaces the list, while load-more appends;
							// example: page 2 with limit 5 grows a list of 5 items to 10.
							if (mLoadType != FLAG_LOAD_MORE)
							mNewsData.clear();
							for(int i = 0 ; i < list.size() ; i++){
								mNewsData.add(list.get(i));
							}
							setAdapter(mNewsData);
							// Updated only when a list parsed; a null body keeps the previous
							// value.
							isHasNext = mdl.nextpage == 1;
						}
					}
				} catch (NetReqException e) {
					e.printStackTrace();
					// as in onError: a load-more that fails to parse asks for the same page again
					if(mLoadType == FLAG_LOAD_MORE && mPage > 1){
						mPage--;
					}
				}
				mFooterView.normal();
				if(!isHasNext){
					mFooterView.hide();
				}else{
					mFooterView.show();
				}
				// Sent after success and after a parse failure alike, so the finished check still
				// runs.
				mHandler.sendEmptyMessage(1);
			}
			
			@Override
			public void onError(VolleyError error) {
				if(error.getMessage() != null){
					ShowMessage.toastMsg(getBaseActivity(), error.getMessage());
				}
				mHandler.sendEmptyMessage(1);
				// Undoes the mPage++ made by the scroll listener so the next attempt asks for the
				// same page; page 1 is never decremented.
				if(mLoadType == FLAG_LOAD_MORE && mPage > 1){
					mPage--;
				}
				mFooterView.normal();
			}
		}, mLoadType == FLAG_LOAD_REFRESH);
	}
	
	private void getAdData(){
		getBaseActivity().addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=getAdList", null, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				mFinishFlag ^= FLAG_FINISH_AD;
			}
			
			@Override
			public void onComplete(String json) {
				// Ads arrive as a bare JSON array and go through doParseToList, while news and
				// subject replies are wrapped in MultipleDataInfo and go through doParse.
				JSONParser<AdvestInfo> p = new JSONParser<AdvestInfo>(new TypeToken<ArrayList<AdvestInfo>>(){}.getType(), json);
				try {
					ArrayList<AdvestInfo> list = p.doParseToList();
					if(list != null){
						mADList.clear();
						for(int i = 0 ; i < list.size() ; i++){
							mADList.add(list.get(i));
						}
						// On the first success this builds the banner adapter and starts the
						// banner loop; later it only refreshes the pages.
						setBannerAdapter();
					}
				} catch (NetReqException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(2);
			}
			
			@Override
			public void onError(VolleyError error) {
				// Errors also report completion, so the all-finished check is still reached.
				mHandler.sendEmptyMessage(2);
			}
		}, mLoadType == FLAG_LOAD_REFRESH);
	}
	
	private void getSbData(){
		getBaseActivity().addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=getSpecList", null, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				mFinishFlag ^= FLAG_FINISH_SB;
			}
			
			@Override
			public void onComplete(String json) {
				JSONParser<MultipleDataInfo<SubjectInfo>> subjectParser = new JSONParser<MultipleDataInfo<SubjectInfo>>(new TypeToken<MultipleDataInfo<SubjectInfo>>(){}.getType(), json);
				try {
					MultipleDataInfo<SubjectInfo> subjectData = subjectParser.doParse();
					if(subjectData != null){
						ArrayList<SubjectInfo> list = subjectData.data;
						if(list != null){
							mSBList.clear();
							for(int i = 0 ; i < list.size() ; i++){
								mSBList.add(list.get(i));
							}
							// Fills the tiles only if at least four subjects came back.
							setSbAdapter();
						}
					}
				} catch (NetReqException e) {
					e.printStackTrace();
				}
				mHandler.sendEmptyMessage(3);
			}
			
			@Override
			public void onError(VolleyError error) {
				mHandler.sendEmptyMessage(3);
			}
		}, mLoadType == FLAG_LOAD_REFRESH);
	}
	
	private BannerAdapter mBannerAdapter = null;
	/**
	 * Created with no Looper, so it runs on the thread that constructs the fragment. Message 0 is
	 * the banner tick, 1 to 3 are request completions, and 4 checks whether all have finished.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// A swipe in the last 4 s skips this advance; the tick is re-posted either way.
				// onPageSelected also fires for the automatic advance, which is 5 s old by the
				// next tick, so automatic advances are never skipped.
				if (System.currentTimeMillis() - mBannerTime  > 4 * 1000) {
					// Advances only once the pager has child views; example with 4 pages: item 3
					// wraps to (3 + 1) % 4 = 0.
					if(mVP_Banner.getChildCount() > 0){
						int index = (mVP_Banner.getCurrentItem() + 1) % mVP_Banner.getAdapter().getCount();
						mVP_Banner.setCurrentItem(index);
						DLog.i("banner position:" + index);
					}
				}
				// Re-posted on every tick, so the loop runs until onDestroy removes message 0.
				mHandler.sendEmptyMessageDelayed(0, 5 * 1000);
				break;
			// Messages 1 to 3 each OR a completion bit into mFinishFlag and post message 4 to run
			// the check.
			case 1:
				mFinishFlag |= FLAG_FINISH_NEWS;
				sendEmptyMessage(4);
				break;
			case 2:
				mFinishFlag |= FLAG_FINISH_SB;
				sendEmptyMessage(4);
				break;
			case 3:
				mFinishFlag |= FLAG_FINISH_AD;
				sendEmptyMessage(4);
				break;
			
			case 4:
				// 7 means news, ad and subject requests have all finished
				if(mLoadType == FLAG_LOAD_REFRESH && mFinishFlag == 7){
					// Only a refresh stops the spinner here; other load types leave it alone.
					srl.setRefreshing(false);
				}
				break;
			}
		}

	};

	Runnable mPlayBannerTask = new Runnable() {
		@Override
		public void run() {
			while (isVisible()) {
				mHandler.sendEmptyMessageDelayed(0, 5 * 1000);
			}
		}
	};

	SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

		@Override
		public void onRefresh() {
			// Pull-to-refresh restarts at page 1 and reloads all three sources.
			mPage = 1;
			mLoadType = FLAG_LOAD_REFRESH;
			getData();
		}
	};
	
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				int lastPosition = view.getLastVisiblePosition();
				if(isHasNext){
					// Example with 10 news items: lastPosition counts the header as 0, so
					// lastPosition 9 gives 8 > 7 and loads the next page once either of the last
					// two news rows is visible. isLoading blocks a second request while one is in
					// flight.
					if (lastPosition - 1  > mNewsData.size() - 3 && !mFooterView.isLoading()) {
						// The footer is added on the first load-more only.
						if(mListView.getFooterViewsCount() == 0){
							mListView.addFooterView(mFooterView);
						}
						// The page is advanced before the request; onError, or an answer that fails to
						// parse, rolls it back.
						mPage++;
						mLoadType = FLAG_LOAD_MORE;
						getNewsData();
					}
				}
				break;
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// All four subject tiles share one case and differ only by the SubjectInfo in their
			// tag.
			switch (v.getId()) {
			case R.id.tv_subject_more:
				getBaseActivity().toActivity(SubjectActivity.class, null);
				break;
			case R.id.iv_main_page_subject1:
			case R.id.iv_main_page_subject2:
			case R.id.iv_main_page_subject3:
			case R.id.iv_main_page_subject4:
				SubjectInfo si = (SubjectInfo) v.getTag();
				if(si != null){
					Bundle b = new Bundle();
					b.putString("article_activity:id", si.id);
					b.putString("article_activity:name", si.name);
					getBaseActivity().toActivity(ArticleActivity.class, b);
					// After the article opens, the click is reported with the subject id.
					report(si.id);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Handles the like action: "data" carries the new like count and "id" the news id, and both
	 * must be present for updateLikeNum to run.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra = intent.getExtras();
			String data = null;
			String id = null;
			if (extra != null) {
				data = extra.getString("data");
				id = extra.getString("id");
			}
			if (intent.getAction().equals("cn.lannedor.feili.user.like")) {
				if (data != null && id != null) {
					Log.e("num = " + data);
					updateLikeNum(id, data);
				}
			}
		}

	};
	
}
