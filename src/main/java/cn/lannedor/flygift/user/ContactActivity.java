/*
 * Lists the current user's contacts from the local ContcatsInfo table and refreshes them through
 * getUserContcats when more than 60 s have passed since last_edit_mask. getContcats shows the
 * stored rows at once. When the request completes it re-reads the table rather than parsing the
 * response. mContcatsList is shared with ContcatsAdapter and the QuickIndexBar, so later loads
 * refill it in place. A RESULT_OK from a contact detail screen resets the list and adapter,
 * reloads, and passes RESULT_OK back to the caller. The menu's invite action fetches invite data
 * and offers sharing through two targets.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.ChoiceImgAdapter;
import cn.lannedor.flygift.adapter.ContcatsAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.InviteInfo;
import cn.lannedor.flygift.tools.ShareUtil;
import cn.lannedor.flygift.widget.index.QuickIndexBar;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.LoadDialog;
import com.lannedor.widget.stickylistheaders.ExpandableStickyListHeadersListView;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.Collections;
import java.util.List;

public class ContactActivity extends BaseActivity {

	private View mView;
	private ExpandableStickyListHeadersListView lv_contacts;
	private List<ContcatsInfo> mContcatsList = null;
	/**
	 * Passed to ContactDetailActivity; only a RESULT_OK under this code triggers the reload in
	 * onActivityResult.
	 */
	public static  int REQUEST_CODE = 18 ;
	private ContcatsAdapter mContcatsAdapter = null;
	private QuickIndexBar mSideBar;
	private LoadDialog mLoadDialog = null ;
	private boolean isLoad = false ;
	/**
	 * Replaced with a new dialog each time showDialogInvite runs.
	 */
	private ChoiceDialog mInviteDialog = null ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_friend, null, false);
		setContentView(mView);
		initView();
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		lv_contacts = (ExpandableStickyListHeadersListView) mView
				.findViewById(R.id.lv_frients);
		mSideBar = (QuickIndexBar) mView.findViewById(R.id.sidebar);
		lv_contacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ContcatsInfo info= (ContcatsInfo) parent.getAdapter().getItem(position);
				if(info!=null){
					Intent intent = new Intent(getActivity(),
							ContactDetailActivity.class);
						// 将用户id传递到联系人详细信息页面
							intent.putExtra(
									"contactdetailactivity:id",
									info.tid);
						
					// Started for result so that a change on the detail screen can trigger a
					// reload here.
					ContactActivity.this.startActivityForResult(intent, REQUEST_CODE);
				}

			}
		});
	}
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	if(REQUEST_CODE == requestCode && resultCode == RESULT_OK){
		// Nulling both makes getContcats query a fresh list and setContactsAdapter build a new
		// adapter around it.
		mContcatsList = null ;
		mContcatsAdapter = null ;
		getContcats() ;
		// Lets CircleMsgActivity, which opened this screen with its REQUEST_CODE, clear and reload
		// its own contacts.
		setResult(RESULT_OK);
	}
}
	@Override
	public void onResume() {
		super.onResume();
		if (isLogin()) {
			// The database is queried only when nothing is held in memory; otherwise the existing
			// list is rebound.
			if(mContcatsList==null|| mContcatsList.size()==0)
			getContcats();
			else{
				setContactsAdapter() ;
			}
		} else {
			toLogin();
		}
	}
	/**
	 * 获取本地联系人数据
	 */
	private void getContcats() {

		// Filters on uid, which CircleMsgActivity.saveContacts stamps with the current user's id
		// on each row it saves.
		mContcatsList = new Select()
				.from(ContcatsInfo.class)
				.where("uid=?",
						        getCurrentUser().id).execute();
		Collections.sort(mContcatsList);
		// Stored rows are shown before any network call, so the screen is not blank while the
		// request runs.
		setContactsAdapter();
		// Within 60 s (60 * 1000 ms) of last_edit_mask only the stored rows are shown.
		if ((System.currentTimeMillis() - last_edit_mask) > 60 * 1000) {
			getUserContcats(new OnRequestCallBack() {

				@Override
				public void onStart() {
					if (mLoadDialog != null && mContcatsList == null) {
						mLoadDialog.show() ;
					}
					isLoad = true ;
				}

				@Override
				public void onComplete(String json) {
					DLog.i("contact activity onComplete..");
					if (mLoadDialog != null) {
						mLoadDialog.dismiss() ;
					}
					isLoad = false ;
					// The table is re-read instead of parsing json.
					List<ContcatsInfo> list=new Select().from(ContcatsInfo.class).where("uid=?", getCurrentUser().id).execute();
					// When a list already exists it is cleared and refilled rather than replaced,
					// because the adapter and side bar hold that instance.
					if (mContcatsList==null) {
						mContcatsList=list;
					}else{
						mContcatsList.clear();
						for(ContcatsInfo  info :list){
							mContcatsList.add(info);
						}
					}
					Collections.sort(mContcatsList);
					setContactsAdapter();
				}

				@Override
				public void onError(VolleyError pError) {
				
					if (mLoadDialog != null) {
						mLoadDialog.dismiss() ;
					}
					isLoad = false ;
					// On failure the stored list stays on screen and only a toast is shown.
					ShowMessage.toastMsg(ContactActivity.this.getActivity(), R.string.load_empty);
				}
			}) ;
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_contact_add, menu);
		return super.onCreateOptionsMenu(menu);
	}
		
	private void setContactsAdapter() {
		if (mContcatsAdapter == null) {
			mContcatsAdapter = new ContcatsAdapter(getActivity(), mContcatsList);
			lv_contacts.setAdapter(mContcatsAdapter);
		} else {
			mContcatsAdapter.notifyDataSetChanged();
		}
	    // Rebound on every call so the index bar follows whichever adapter is current.
	    mSideBar.setListView(mContcatsAdapter, lv_contacts);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_invite_contact) {
			getInviteData() ;
		}
		return super.onOptionsItemSelected(item);
	}
	private void showDialogInvite(final InviteInfo info) {
		mInviteDialog = new ChoiceDialog(getActivity());
		mInviteDialog.showTitle(true);
		mInviteDialog.setTitle(getString(R.string.invite_title));
		// The string array invite_type and the icon array are matched by position, so each list
		// needs two entries in the order used by the switch below.
		mInviteDialog.setAdapter(new ChoiceImgAdapter(getActivity(), getResources().getStringArray(R.array.invite_type),new int[]
				{R.drawable.ic_share_qq, R.drawable.ic_share_weixin}));
		mInviteDialog.setOnItemClickList(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String title = info.title ;
				String content = info.desc ;
				String url = info.url ;
				String bitmapUrl = info.img ;
				// Position 0 shares through the QQ SDK and position 1 through the WX SDK; any
				// other position does nothing.
				switch (position) {
				case 0:
					Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
					ShareUtil.send2QQ(tencent, getActivity(), title, content, url, bitmapUrl, null);
					break;
				case 1:
					IWXAPI mWXApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", true);
					// The WX path checks that the app is installed first, while the QQ path calls
					// the SDK directly.
					if (mWXApi.isWXAppInstalled()) {
						ShareUtil.send2WX(mWXApi, title, content, url,
								BitmapFactory.decodeResource(getResources(),
										R.mipmap.ic_launcher));
					} else {
						ShowMessage.showDialogOnlyComfirm(getActivity(), -1,
								getString(R.string.alert_dialog_title),
								getString(R.string.no_support_weixin));
					}
					break;

				default:
					break;
				}
			}
		});
		mInviteDialog.show();
	}

	private void getInviteData() {
		addGetRequest("https://api.shop.example/index.php?m=times&a=inviteTimes", null, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				if (mLoadDialog != null) {
					mLoadDialog.show() ;
				}
			}
			
			@Override
			public void onComplete(String json) {
				// A parse failure or a null result opens no dialog, and the load dialog is still
				// dismissed below.
				JSONParser<InviteInfo> parser = new JSONParser<InviteInfo>(new TypeToken<InviteInfo>(){}.getType(), json) ;
				try {
					InviteInfo inviteInfo = parser.doParse() ;
					if (inviteInfo != null) {
						showDialogInvite(inviteInfo) ;
					}
				} catch (NetReqException e) {
					e.printStackTrace();
				}
				
				if (mLoadDialog != null) {
					mLoadDialog.dismiss() ;
				}
			}
			
			@Override
			public void onError(VolleyError pError) {
				if (mLoadDialog != null) {
					mLoadDialog.dismiss() ;
				}
			}
		}) ;
	}
}
