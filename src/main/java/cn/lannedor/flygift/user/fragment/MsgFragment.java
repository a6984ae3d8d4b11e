/*
 * Shows the signed-in user's message threads in a pull-to-refresh list, backed by a local
 * ActiveAndroid database. A full load runs getNewContact, which posts for contacts, then
 * saveContacts, which stores them in the ContcatsInfo table and in mContcatMap on a background
 * task, then getNewsData, which fetches messages, flags threads as new by comparing them with
 * stored rows, saves them and refills mMsgList. setAdapter binds that one mMsgList and that one
 * mContcatMap to a single NewMsgAdapter, so both collections are changed in place and never
 * replaced. onResume picks where to enter this chain from what is already loaded; broadcasts,
 * activity results, swipe and retry restart it, and clearList resets everything so the next
 * setAdapter builds a fresh adapter. The header icons open the contact list or fetch invite data
 * for a QQ or WeChat share dialog.
 */
package cn.lannedor.flygift.user.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lannedor.flygift.adapter.ChoiceImgAdapter;
import cn.lannedor.flygift.adapter.NewMsgAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.HistoryMsg;
import cn.lannedor.flygift.bean.InviteInfo;
import cn.lannedor.flygift.bean.TLastViewInfo;
import cn.lannedor.flygift.bean.TMsgInfo;
import cn.lannedor.flygift.tools.ShareUtil;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.ChoiceDialog;
import cn.lannedor.flygift.user.CircleActivity;
import cn.lannedor.flygift.user.ContactActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.widget.EmptyView;
import cn.lannedor.flygift.widget.HeadView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.LoadDialog;
import com.google.gson.reflect.TypeToken;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MsgFragment extends BaseFragment {

    /**
     * One request code serves both CircleActivity and ContactActivity launches, so an OK result
     * from either one triggers the same reload in onActivityResult.
     */
    public static int REQUEST_CODE = 199;

    private View mView = null;
    private ListView mLV = null;
    /**
     * NewMsgAdapter holds this same list instance, so it is cleared and refilled rather than
     * reassigned; rows change only after setAdapter calls notifyDataSetChanged.
     */
    private List<HistoryMsg> mMsgList = new ArrayList<HistoryMsg>();
    /**
     * Null means no adapter is bound. setAdapter creates one, and clearList sets it back to null;
     * getNewsData's onStart reads null as a first load and shows the loading dialog.
     */
    private NewMsgAdapter mAdapter = null;
    private LoadDialog mLoadDialog = null;
    private SwipeRefreshLayout mRefreshLayout = null;
    private EmptyView mEmptyView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The inflated view is kept in mView, so initView runs only once and the list keeps its
        // state when the fragment's view is recreated; on later calls the kept view is removed
        // from the container before it is returned again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_msg, null);
            initView();
        } else {
            container.removeView(mView);
        }

        return mView;
    }

    /**
     * A timeline update reloads contacts and then messages, while a remark edit or logout only
     * clears the list. The delete and login actions registered in onAttach match no branch here
     * and are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("cn.lannedor.feili.user.update.timeline")) {
                getNewContact();
            } else if (intent.getAction().equals("cn.lannedor.feili.user.edit_remark")) {
                clearList();
            } else if (intent.getAction().equals("cn.lannedor.flygift.logout")) {
                clearList();
            }
        }
    };
    /**
     * Contacts keyed by tid and shared with the adapter. An empty map is the signal in onResume
     * and getData that contacts must be loaded again.
     */
    private ArrayMap<String, ContcatsInfo> mContcatMap = new ArrayMap<String, ContcatsInfo>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // These action strings must stay in step with the checks in mReceiver; registration here
        // is paired with unregistration in onDetach.
        IntentFilter intentFilter = new IntentFilter("cn.lannedor.feili.user.delete");
        intentFilter.addAction("cn.lannedor.feili.user.edit_remark");
        intentFilter.addAction("cn.lannedor.feili.user.update.timeline");
        intentFilter.addAction("cn.lannedor.flygift.logout");
        intentFilter.addAction("cn.lannedor.flygift.login");
        activity.registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the registration from onAttach, so every attach is matched by exactly one
        // unregister.
        getBaseActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Wires the header, list, swipe refresh and empty view. It is called once, the first time the
     * view is inflated.
     */
    private void initView() {
        HeadView headView = new HeadView(mView);
        headView.tv_title.setText(R.string.msg_title);
        headView.iv_left_icon.setVisibility(View.VISIBLE);
        headView.iv_left_icon.setImageResource(R.drawable.ic_contact_list);
        headView.iv_right_icon.setImageResource(R.drawable.ic_add_contact);
        headView.iv_left_icon.setOnClickListener(onClickListener);
        headView.iv_right_icon.setOnClickListener(onClickListener);
        mLoadDialog = new LoadDialog(getActivity());
        mLV = (ListView) mView.findViewById(R.id.lv_msg_list);
        mLV = (ListView) mView.findViewById(R.id.lv_msg_list);
        mRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.srl_msg);
        // Tapping a thread clears its new flag and opens it by tid for a result, so coming back
        // with RESULT_OK reloads the whole list.
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                DLog.i("onItemClick : " + position);
                // Positions for which the adapter returns no item are ignored.
                if (parent.getAdapter().getItem(position) != null) {
                    Bundle extras = new Bundle();
                    HistoryMsg msg = (HistoryMsg) parent.getAdapter().getItem(
                            position);
                    // isnew is kept as the string "1" or "0". It is cleared and saved here, so the
                    // thread stays read if the list is rebuilt from the database before the next
                    // fetch.
                    if ("1".equals(msg.isnew)) {
                        msg.isnew = "0";
                        msg.save();
                    }
                    extras.putString("circle:tid", msg.tid);
                    Intent intent = new Intent(getActivity(), CircleActivity.class);
                    intent.putExtras(extras);
                    startActivityForResult(intent, REQUEST_CODE);
                }
            }
        });
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                getNewContact();
            }
        });
        // Retry restarts the full chain from contacts. The non-null check skips the reload when
        // the fragment no longer has an activity.
        mEmptyView = new EmptyView(getActivity(), mRefreshLayout, null, 0,
                new EmptyView.onRetryListener() {

                    @Override
                    public void onRetry() {
                        DLog.i("on click retry ....");
                        if (getBaseActivity() != null) {
                            getNewContact();
                        }
                    }
                });
        mEmptyView.setEmptyIcon(R.drawable.ic_empty_news);
        // A tap on the empty view only acts when signed out; onResume sets the click_login text
        // for that same case.
        mEmptyView.setOnEmptyClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getBaseActivity() != null && !getBaseActivity().isLogin()) {
                    getBaseActivity().toLogin();
                }

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Clearing first drops the adapter and contact map, so getNewContact rebuilds both and the
        // list matches what the opened screen changed.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            DLog.i("result data:" + REQUEST_CODE);
            clearList();
            getNewContact();
        }
    }

    /**
     * Both header actions need a login, and a signed-out user is sent to the login screen instead.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_head_left_icon:
                    if (getBaseActivity().isLogin()) {
                        Intent intent = new Intent(getActivity(), ContactActivity.class);
                        MsgFragment.this.startActivityForResult(intent, REQUEST_CODE);
                    } else {
                        getBaseActivity().toLogin();
                    }
                    break;
                case R.id.iv_head_right_icon:
                    if (getBaseActivity().isLogin()) {
                        getInviteData();
                    } else {
                        getBaseActivity().toLogin();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private ChoiceDialog mInviteDialog = null;

    /**
     * 弹出邀请的对话
     */
    private void showDialogInvite(final InviteInfo info) {
        // A new dialog is built on each call. Position 0 shares to QQ and position 1 to WeChat, so
        // the invite_type strings and the icon array must keep that same order.
        mInviteDialog = new ChoiceDialog(getActivity());
        mInviteDialog.showTitle(true);
        mInviteDialog.setTitle(getString(R.string.invite_title));
        mInviteDialog.setAdapter(new ChoiceImgAdapter(getActivity(), getResources().getStringArray(
                R.array.invite_type), new int[] {
                R.drawable.ic_share_qq, R.drawable.ic_share_weixin
        }));
        mInviteDialog.setOnItemClickList(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String title = info.title;
                String content = info.desc;
                String url = info.url;
                String bitmapUrl = info.img;
                switch (position) {
                    case 0:
                        // QQ is given the invite's image URL, while the WeChat branch sends the
                        // bundled launcher icon as its bitmap.
                        Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getActivity());
                        ShareUtil.send2QQ(tencent, getBaseActivity(), title, content, url,
                                bitmapUrl, null);
                        break;
                    case 1:
                        IWXAPI mWXApi = WXAPIFactory.createWXAPI(getBaseActivity(),
                                "YOUR_WX_APP_ID", true);
                        // The WeChat share runs only when that app is installed; otherwise a
                        // confirm-only alert is shown and nothing is sent.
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

    /**
     * 获取邀请数据
     */
    private void getInviteData() {
        // A GET whose parsed InviteInfo opens the share dialog. A parse error or a null result
        // only dismisses the loading dialog, with no message to the user.
        getBaseActivity().addGetRequest("http://shop.api.giftserver.example/index.php?m=times&a=inviteTimes", null, new OnRequestCallBack() {

            @Override
            public void onStart() {
                if (mLoadDialog != null) {
                    mLoadDialog.show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
            }

            @Override
            public void onComplete(String result) {
                JSONParser<InviteInfo> parser = new JSONParser<InviteInfo>(
                        new TypeToken<InviteInfo>() {
                        }.getType(), result);
                try {
                    InviteInfo inviteInfo = parser.doParse();
                    if (inviteInfo != null) {
                        showDialogInvite(inviteInfo);
                    }
                } catch (NetReqException e) {
                    e.printStackTrace();
                }
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // isAdded guards the calls to getBaseActivity and getString below. For example, when
        // contacts are loaded but mMsgList is empty, getData first shows the cached rows and then
        // refreshes.
        if (isAdded()) {
            if (getBaseActivity().isLogin()) {
                mEmptyView.setEmptyText(getString(R.string.no_msg));
                // Empty contacts mean a full reload; a list that is already filled is rebound
                // right away and refreshed in the background.
                if (mContcatMap == null || mContcatMap.size() <= 0) {
                    getNewContact();
                } else if (mMsgList == null || mMsgList.size() == 0) {
                    getData();
                } else {
                    setAdapter();
                    getNewsData();
                }
            } else {
                // When signed out, everything is cleared and the empty view prompts the user to
                // log in.
                mEmptyView.setEmptyText(getString(R.string.click_login));
                clearList();
                mEmptyView.showEmpty();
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
     * The ListView adapter is also detached, so the old rows disappear at once; the null mAdapter
     * makes the next setAdapter create a new adapter bound to the same list and map.
     */
    private void clearList() {
        mMsgList.clear();
        mAdapter = null;
        mContcatMap.clear();
        mLV.setAdapter(null);
    }

    private void getNewContact() {
        getBaseActivity().addPostRequest("http://shop.api.giftserver.example/index.php?m=times&a=contacts", null, new OnRequestCallBack() {

            @Override
            public void onStart() {
                // The loading dialog is shown only when there are no contacts yet, so refreshes on
                // a populated list do not block the screen.
                if (mLoadDialog != null && mContcatMap.size() == 0) {
                    mLoadDialog.show();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On a network error the message fetch is not chained, so the swipe spinner is
                // stopped here.
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
                if (mRefreshLayout != null) {
                    mRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onComplete(String result) {
                try {
                    // A bad response header throws here and skips saveContacts. In that case the
                    // message fetch is never chained from this callback, so a swipe refresh stops
                    // here.
                    JSONParser.parserHeadOnly(result);
                    // saveContacts chains getNewsData once its background work finishes.
                    saveContacts(result);
                } catch (NetReqException e) {
                    e.printStackTrace();
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                }
                // The dialog is dismissed here even though the message fetch may still be pending;
                // getNewsData's onStart can show it again when no adapter is bound and no swipe is
                // running.
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
            }
        });
    }

    private void saveContacts(final String result) {
        // The list's rows read mContcatMap on the main thread, so the contacts are gathered here
        // and the map is changed only in onPostExecute.
        final HashMap<String, ContcatsInfo> contcatMap = new HashMap<String, ContcatsInfo>();
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                JSONParser<ContcatsInfo> parser = new JSONParser<ContcatsInfo>(
                        new TypeToken<ArrayList<ContcatsInfo>>() {
                        }.getType(), params[0]);
                try {
                    ArrayList<ContcatsInfo> list = parser.doParseToList();
                    // The whole ContcatsInfo table (and, in onPostExecute, the contact map) is
                    // replaced only when a non-empty list was parsed. An empty or unparsable
                    // response keeps the previous contacts.
                    if (list != null && list.size() > 0) {
                        new Delete().from(ContcatsInfo.class).execute();
                        for (int i = 0; i < list.size(); i++) {
                            ContcatsInfo info = list.get(i);
                            if (info != null) {
                                // Each contact is stamped with the current user's id before it is
                                // saved. Two entries with the same tid are both saved, but the
                                // later one wins in the map.
                                info.uid = getBaseActivity().getCurrentUser().id;
                                getBaseActivity().setUserHeader(info);
                                contcatMap.put(info.tid, info);
                                info.save();
                            }
                        }
                    }
                } catch (NetReqException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // getNewsData runs after every contact fetch, even one that left the contacts
                // unchanged.
                if (contcatMap.size() > 0) {
                    mContcatMap.clear();
                    mContcatMap.putAll(contcatMap);
                }
                getNewsData();
            }

        }.execute(result);

    }

    /**
     * Loads the current user's cached threads by rid and shows them before refreshing from the
     * server. When signed out it does nothing.
     */
    private void getData() {
        if (getBaseActivity().isLogin()) {
            List<HistoryMsg> list = new Select().from(HistoryMsg.class)
                    .where("rid=?", getBaseActivity().getCurrentUser().id).execute();
            // With no cached threads or no contacts, the list is cleared and filled only from the
            // network, because the adapter needs both collections.
            if (list == null || list.size() <= 0 || mContcatMap.size() <= 0) {
                clearList();
                getNewsData();
            } else {
                // Sorting uses HistoryMsg's own ordering, the same order that getNewsData applies
                // to server results.
                Collections.sort(list);
                mMsgList.clear();
                for (HistoryMsg info : list) {
                    mMsgList.add(info);
                }
                setAdapter();
                getNewsData();
            }
        }
    }

    private void getNewsData() {
        // Messages are fetched only when more than 30 seconds have passed since
        // BaseActivity.last_edit_mask. For example, if that mark was set 10 seconds ago, no
        // request is made and none of the callbacks below run, so the else branch stops a swipe
        // refresh.
        if (System.currentTimeMillis() - BaseActivity.last_edit_mask > 30 * 1000) {
            getBaseActivity().addGetRequest("http://shop.api.giftserver.example/index.php?m=times&a=newMsgs", null, new OnRequestCallBack() {

                @Override
                public void onStart() {
                    // The dialog appears only on a first load that was not started by a swipe,
                    // because the swipe spinner already shows progress; the empty view is hidden
                    // while the request runs.
                    if (mLoadDialog != null && mAdapter == null && !mRefreshLayout.isRefreshing()) {
                        mLoadDialog.show();
                    }
                    mEmptyView.dimiss();
                }

                @Override
                public void onError(VolleyError error) {
                    if (mLoadDialog != null) {
                        mLoadDialog.dismiss();
                    }
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                    // The error view offers the retry wired up in initView.
                    mEmptyView.showError();
                }

                @Override
                public void onComplete(String result) {
                    JSONParser<TMsgInfo> parser = new JSONParser<TMsgInfo>(
                            new TypeToken<TMsgInfo>() {
                            }.getType(), result);
                    try {
                        TMsgInfo data = parser.doParse();
                        // The current user's last-view rows are deleted and rebuilt from each
                        // response; a null lastview leaves that user with none.
                        new Delete().from(TLastViewInfo.class)
                                .where("rid=?", getBaseActivity().getCurrentUser().id).execute();
                        if (data.lastview != null) {
                            for (TLastViewInfo lastViewInfo : data.lastview) {
                                if (lastViewInfo != null) {
                                    lastViewInfo.rid = getBaseActivity().getCurrentUser().id;
                                    lastViewInfo.save();
                                }
                            }
                        }
                        // Only a non-empty msgs list replaces mMsgList. An empty one shows the
                        // empty view and leaves the old rows in the list.
                        if (data.msgs != null && data.msgs.size() > 0) {
                            Collections.sort(data.msgs);
                            mMsgList.clear();
                            for (HistoryMsg info : data.msgs) {
                                info.rid = getBaseActivity().getCurrentUser().id;
                                // For example, a message with two images gets hasimg "1", and one
                                // with a non-null gift_order gets isgift "1"; otherwise each flag
                                // is "0".
                                if (info.imgs != null && info.imgs.size() > 0) {
                                    info.hasimg = "1";
                                } else {
                                    info.hasimg = "0";
                                }
                                if (info.gift_order != null) {
                                    info.isgift = "1";
                                } else {
                                    info.isgift = "0";
                                }
                                // The stored row is looked up before info.save, so the comparison
                                // uses the previous create_at and not the incoming one.
                                HistoryMsg oldMsg = getOldMsg(info.tid);
                                if (oldMsg != null) {
                                    // A stored thread is marked new only when the incoming create_at
                                    // sorts after its saved one as a string and the message's
                                    // uid is not the current user's id. Threads with no stored row
                                    // keep whatever isnew the response carried.
                                    if (info.create_at.compareTo(oldMsg.create_at) > 0
                                            && !info.uid.equals(info.rid)) {
                                        info.isnew = "1";
                                    } else {
                                        info.isnew = "0";
                                    }
                                }
                                mMsgList.add(info);
                                info.save();
                            }
                            setAdapter();
                        } else {
                            mEmptyView.showEmpty();
                        }
                    } catch (NetReqException e) {
                        e.printStackTrace();
                        // A response that fails to parse is shown as empty, not as an error, and
                        // the list keeps its old rows.
                        mEmptyView.showEmpty();
                    }
                    // Both indicators are stopped on every completed response, whatever branch was
                    // taken above.
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                    if (mLoadDialog != null) {
                        mLoadDialog.dismiss();
                    }
                }
            });
        } else if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Returns the stored thread with this tid for the current user, or null when none has been
     * saved yet.
     */
    private HistoryMsg getOldMsg(String tid) {
        return new Select().from(HistoryMsg.class).where("tid=?", tid)
                .and("rid=?", getBaseActivity().getCurrentUser().id).executeSingle();
    }

    /**
     * The first call binds a new adapter to the shared mMsgList and mContcatMap; later calls only
     * notify it, which works because both collections are mutated and never reassigned.
     */
    private void setAdapter() {
        if (mAdapter == null) {
            mAdapter = new NewMsgAdapter(getBaseActivity(), mMsgList, mContcatMap);
            mLV.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }
}
