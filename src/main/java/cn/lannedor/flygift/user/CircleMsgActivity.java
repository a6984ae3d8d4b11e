/*
 * Shows the signed-in user's timeline message list by merging a local HistoryMsg cache with server
 * data. onResume chooses the path. If contacts are already in memory it either reads the cache
 * (getData) or re-shows the list and fetches new messages (getNewsData). Otherwise it first runs
 * getNewContact, whose success path saves contacts in saveContacts and then chains into
 * getNewsData. mMsgList and mContcatMap are handed to NewMsgAdapter by reference, so they are
 * refilled in place and the adapter notified, or dropped together by clearList to force a rebuild.
 */
package cn.lannedor.flygift.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.NewMsgAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.HistoryMsg;
import cn.lannedor.flygift.bean.TLastViewInfo;
import cn.lannedor.flygift.bean.TMsgInfo;
import cn.lannedor.flygift.widget.EmptyView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.widget.LoadDialog;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 秀一秀消息列表
 */
public class CircleMsgActivity extends BaseActivity {
	/**
	 * Used for both the CircleActivity and ContactActivity launches, so a RESULT_OK from either
	 * one triggers the same clear-and-reload in onActivityResult.
	 */
	public static int REQUEST_CODE = 199 ;
	private View mView = null ;
	private ListView mLV = null ; 
	/**
	 * Never reassigned, only cleared and refilled, because the adapter keeps this same list
	 * instance.
	 */
	private List<HistoryMsg> mMsgList = new ArrayList<HistoryMsg>() ;
	private NewMsgAdapter mAdapter = null ;
	private LoadDialog mLoadDialog = null ;
	private SwipeRefreshLayout mRefreshLayout = null;
	private EmptyView mEmptyView = null ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_msg, null) ;
		setContentView(mView);
		initView() ;
		 // Registered here and released in onDestroy, so broadcasts are handled while the activity
		 // is paused too. The delete and login actions reach onReceive but match no branch there.
		 IntentFilter filter = new IntentFilter("cn.lannedor.feili.user.delete");
		 filter.addAction("cn.lannedor.feili.user.edit_remark");
		 filter.addAction("cn.lannedor.feili.user.update.timeline") ;
		 filter.addAction("cn.lannedor.flygift.logout") ;
		 filter.addAction("cn.lannedor.flygift.login") ;
		 registerReceiver(mReceiver, filter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Must pair with the registerReceiver call in onCreate; unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
	}
	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.my_timeline);
		mLoadDialog = new LoadDialog(getActivity()) ;
		mLV = (ListView) mView.findViewById(R.id.lv_msg_list);
		mLV = (ListView) mView.findViewById(R.id.lv_msg_list);
		mRefreshLayout  = (SwipeRefreshLayout) mView.findViewById(R.id.srl_msg);
		mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DLog.i("onItemClick : " + position);
				if (parent.getAdapter().getItem(position) != null) {
					Bundle bundle = new Bundle();
					HistoryMsg msg = (HistoryMsg)parent.getAdapter().getItem(position) ;
					// Clears the new flag locally and persists it before opening the thread, so
					// the badge is gone on return even if no server refresh follows.
					if ("1".equals(msg.isnew)) {
						msg.isnew = "0" ;
						msg.save() ;
					}
					bundle.putString("circle:tid",msg.tid ) ;
					Intent intent = new Intent(getActivity(),CircleActivity.class) ;
					intent.putExtras(bundle);
					// A RESULT_OK from this screen makes onActivityResult clear the list and
					// reload contacts and messages.
					startActivityForResult(intent, REQUEST_CODE);
				}
			}
		});
		mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				getNewContact() ;
			}
		});
		// Retry reruns the full chain, contacts first and then messages, not just the message
		// request.
		mEmptyView = new EmptyView(getActivity(), mRefreshLayout, null,0,new EmptyView.onRetryListener() {
			
			@Override
			public void onRetry() {
				DLog.i("on click retry ....");
				getNewContact(); 
			}
		}) ;
		mEmptyView.setEmptyIcon(R.drawable.ic_empty_news);
		// Only acts when logged out, matching the click_login text that onResume sets in that
		// case.
		mEmptyView.setOnEmptyClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isLogin()) {
					toLogin();
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_circle_msglist, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_contact_list) {
			Intent intent = new Intent(getActivity(), ContactActivity.class) ;
			startActivityForResult(intent, REQUEST_CODE);
		}
		return super.onOptionsItemSelected(item);
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// clearList empties mContcatMap, so getNewContact's onStart sees size 0 and shows the load
		// dialog.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			DLog.i("result data:" + REQUEST_CODE);
			clearList() ;
			getNewContact() ;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Messages are only fetched with contacts in memory because the adapter reads mContcatMap.
		// On the first resume after onCreate the map is empty, so contacts are fetched first.
		if (isLogin()) {
			mEmptyView.setEmptyText(getString(R.string.no_msg));
			if (mContcatMap != null && mContcatMap.size() > 0) {
				if (mMsgList == null || mMsgList.size() == 0) {
					getData() ;
				} else {
					setAdapter() ;
					getNewsData() ;
				}
			} else {
				getNewContact() ;
			}
		} else {
			mEmptyView.setEmptyText(getString(R.string.click_login));
			clearList() ;
			mEmptyView.showEmpty();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	/**
	 * Nulling mAdapter makes the next setAdapter build a new adapter, and emptying mContcatMap
	 * makes the next onResume refetch contacts.
	 */
	private void clearList() {
		mMsgList.clear() ;
		mAdapter = null ;
		mContcatMap.clear() ;
		mLV.setAdapter(null);
	}

	private void getNewContact() {
		addPostRequest("https://api.shop.example/index.php?m=times&a=contacts", null, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				// The dialog is for the first load only; a swipe refresh or a later reload with
				// contacts still in memory relies on the refresh spinner or no indicator.
				if (mLoadDialog != null && mContcatMap.size() == 0) {
					mLoadDialog.show() ;
				}
			}
			
			@Override
			public void onComplete(String json) {
				try {
					// If the header check throws, saveContacts is skipped, so the chained message
					// fetch does not run either, and a swipe refresh stops here.
					JSONParser.parserHeadOnly(json) ;
					saveContacts(json) ;
				} catch (NetReqException e) {
					e.printStackTrace();
					if (mRefreshLayout != null) {
						mRefreshLayout.setRefreshing(false);
					}
				}
				// Dismissed whether or not the header check passed; on success the refresh spinner
				// is left running for getNewsData to stop.
				if (mLoadDialog != null) {
					mLoadDialog.dismiss();
				}
			 
			}
			
			@Override
			public void onError(VolleyError pError) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss() ;
				}
				if (mRefreshLayout != null) {
					mRefreshLayout.setRefreshing(false);
				}
			}
		}) ;
	}
	   
	private void saveContacts(String json) {
		// Parsing and saving run off the UI thread. The contacts are gathered in map there and
		// moved into mContcatMap, which the adapter reads, on the UI thread in onPostExecute, before
		// getNewsData runs.
		new AsyncTask<String, Void, Void>() {
			// Stays null when parsing throws or the list is empty, and then onPostExecute keeps
			// the existing mContcatMap.
			private Map<String, ContcatsInfo> map = null ;

			@Override
			protected Void doInBackground(String... params) {
				JSONParser<ContcatsInfo> parser = new JSONParser<ContcatsInfo>(new TypeToken<ArrayList<ContcatsInfo>>(){}.getType(), params[0]);
				try {
					ArrayList<ContcatsInfo> list = parser.doParseToList();
					if (list != null && list.size() > 0 ) {
						map = new ArrayMap<String,ContcatsInfo>() ;
						// The delete has no where clause, so every stored contact row is removed
						// before the new ones are saved with the current user's id as uid.
						new Delete().from(ContcatsInfo.class).execute() ;
						for (int i = 0 ; i < list.size() ; i++) {
							ContcatsInfo info = list.get(i) ;
							if (info != null) {
								info.uid = getCurrentUser().id ;
								setUserHeader(info) ;
								// Keyed by tid, so a repeated tid keeps the last entry in the map,
								// though each copy is still saved.
								map.put(info.tid, info); 
								info.save() ;
							}
						}
					} 
				} catch (NetReqException e) {
					e.printStackTrace();
				}
				
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (map != null) {
					mContcatMap.clear() ;
					mContcatMap.putAll(map) ;
				}
				// Runs even when map is null, so messages still refresh against the contacts
				// already in memory.
				getNewsData();
			}
		}.execute(json);
		
	}
	/**
	 * Reads the current user's cached messages. They are shown only when contacts are also loaded;
	 * otherwise clearList runs. Both branches end in a server refresh.
	 */
	private void getData() {
		if(isLogin()) {
			List<HistoryMsg> list  = new Select().from(HistoryMsg.class).where("rid=?",getCurrentUser().id).execute() ;
			if (list != null && list.size() > 0 && mContcatMap.size() > 0) {
				// Uses HistoryMsg's own compareTo ordering.
				Collections.sort(list) ;
				mMsgList.clear() ;
				for (HistoryMsg msg : list) {
					mMsgList.add(msg) ;
				}
				setAdapter() ;
				getNewsData() ;
			} else {
				clearList() ;
				getNewsData() ;
			}
		}
	}
	/**
	 * When the window has not elapsed no request runs, the cached list stays as it is, and only a
	 * swipe spinner is stopped.
	 */
	private void getNewsData() {
		// Skipped within 30 s (30 * 1000 ms) of last_edit_mask, where only a swipe refresh is stopped.
		if ( (System.currentTimeMillis() - last_edit_mask) > 30 * 1000) {
			// 请求获取新数据
			addGetRequest("https://api.shop.example/index.php?m=times&a=newMsgs", null, new OnRequestCallBack() {
				
				@Override
				public void onStart() {
					// The dialog is shown only while no adapter exists and no swipe refresh is in
					// progress, so a pull does not stack both indicators.
					if (mLoadDialog != null && mAdapter == null && !mRefreshLayout.isRefreshing()) {
						mLoadDialog.show() ;
					}
					// Hidden before the request, then shown again by the empty, parse-failure or
					// error branches.
					mEmptyView.dimiss();
				}
				
				@Override
				public void onComplete(String json) {
					JSONParser<TMsgInfo> parser = new JSONParser<TMsgInfo>(new TypeToken<TMsgInfo>(){}.getType(), json) ;
					try {
						TMsgInfo data = parser.doParse() ;
						// The current user's last-view rows are replaced wholesale, so a response
						// with no lastview leaves this user with none stored.
						new Delete().from(TLastViewInfo.class).where("rid=?",getCurrentUser().id).execute() ;
						if (data.lastview != null) {
							for (TLastViewInfo info : data.lastview) {
								if (info != null) {
									info.rid = getCurrentUser().id ;
									info.save() ;
								}
							}
						}
						// 消息列表
						if (data.msgs != null && data.msgs.size() > 0) {
							Collections.sort(data.msgs);
							mMsgList.clear() ;
							for (HistoryMsg info : data.msgs) {
								// rid is set before the lookup and save so that getOldMsg and
								// getData, which both filter by rid, match this row.
								info.rid = getCurrentUser().id ;
								if(info.imgs != null && info.imgs.size() > 0) {
									info.hasimg = "1" ;
								} else {
									info.hasimg = "0" ;
								}
								if (info.gift_order != null) {
									info.isgift = "1" ;
								} else {
									info.isgift = "0" ;
								}
								// isnew becomes "1" only when a stored copy exists, the incoming
								// create_at compares greater than that copy's, and uid differs
								// from rid. Without a stored copy, the parsed value is kept.
								HistoryMsg historyMsg = getOldMsg(info.tid) ;
								if (historyMsg != null) {
									if(info.create_at.compareTo(historyMsg.create_at) > 0 && !info.uid.equals(info.rid)) {
										info.isnew = "1" ; // 更新
									} else {
										info.isnew = "0" ; // 无更新
									}
								}
								mMsgList.add(info) ;
								info.save() ;
							}
							setAdapter() ;
						} else {
							// 没有数据
							mEmptyView.showEmpty(); 
						}
					} catch (NetReqException e) {
						e.printStackTrace();
						// A parse failure shows the empty view, while a transport failure in
						// onError shows the error view.
						mEmptyView.showEmpty();
					}
					if (mRefreshLayout != null) {
						mRefreshLayout.setRefreshing(false);
					}
					if (mLoadDialog != null) {
						mLoadDialog.dismiss();
					}
				}
				
				@Override
				public void onError(VolleyError pError) {
					if (mLoadDialog != null) {
						mLoadDialog.dismiss() ;
					}
					if (mRefreshLayout != null) {
						mRefreshLayout.setRefreshing(false);
					}
					mEmptyView.showError();
				}
			});
		} else if (mRefreshLayout != null) {
			mRefreshLayout.setRefreshing(false);
		}
	}
	/**
	 * Returns the row matching both tid and the current user's rid, or null when none is stored.
	 */
	private HistoryMsg getOldMsg(String tid) {
		return new Select().from(HistoryMsg.class).where("tid=?",tid).and("rid=?",getCurrentUser().id).executeSingle() ;
		
	}
	/**
	 * Builds the adapter once from the shared list and map; later calls only notify it of in-place
	 * changes.
	 */
	private void setAdapter() {
		if (mAdapter == null) {
			mAdapter = new NewMsgAdapter(getActivity(), mMsgList,mContcatMap);
			mLV.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// timeline updates reload contacts and then messages; edit_remark and logout only
			// clear, and the next onResume refetches because mContcatMap is then empty.
			if (intent.getAction().equals("cn.lannedor.feili.user.update.timeline")) {
				getNewContact(); 
			} else if (intent.getAction().equals("cn.lannedor.feili.user.edit_remark")) {
				clearList() ;
			} else if (intent.getAction().equals("cn.lannedor.flygift.logout")) {
				clearList() ;
			}
		}
	} ;
	/**
	 * Initialized at construction like the fields above. It is keyed by tid and shared by
	 * reference with NewMsgAdapter, so it is only cleared and refilled.
	 */
	private ArrayMap<String, ContcatsInfo> mContcatMap = new ArrayMap<String,ContcatsInfo>() ;
}
