/*
 * Loads a paged list from one API endpoint into an AbsListView and keeps every page in one growing
 * list, which it hands to the subclass's setAdapter. Each constructor installs the list's scroll
 * listener and, when one is given, hooks a SwipeRefreshLayout or PullToRefreshView. A pull then
 * asks for page 1, while scrolling near the end or a footer pull asks for the next page. Each load
 * call sends page and limit by GET or POST through the activity. Its callback parses the reply
 * with the subclass's type token, merges the rows, updates hasNext, stops the indicators and shows
 * the empty or error view. mLoadType and mPage are shared by every listener and callback, so each
 * trigger sets them before calling load.
 */
package cn.lannedor.flygift.tools;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MultipleDataImpl;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.widget.EmptyView;
import cn.obnenor.fans.mall.R;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.pulltorefresh.PullToListViewFooter;
import com.lannedor.widget.pulltorefresh.PullToRefreshView;
import com.lannedor.widget.pulltorefresh.PullToRefreshView.OnFooterRefreshListener;
import com.lannedor.widget.pulltorefresh.PullToRefreshView.OnHeaderRefreshListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分页显示ListView,GridView加载工具类
 * @param <T>
 */
public abstract class MultiplePageLoader<T extends MultipleDataImpl> {

    /**
     * Every row loaded so far, in page order. It stays null until a reply carries rows, so getData
     * returns null before then; after that the same instance is cleared or appended to.
     */
    private ArrayList<T> mData = null;
    /**
     * Page number sent by a load-more. A scroll or footer pull adds one before loading, and a
     * failed load-more takes it back: with page 2 shown, a scroll asks for 3 and an error returns
     * mPage to 2. A successful FIRST or REFERSH sets it to 1.
     */
    private int mPage = 1;
    private SwipeRefreshLayout mRefreshLayout = null;
    private String mAPI = null;
    private BaseActivity mActivity = null;
    private AbsListView mAbsListView = null;
    private RecyclerView mRecyclerView = null;
    private OnScrollListener mScrollListener = null;
    /**
     * Whether the last parsed reply reported a next page (nextpage == 1). Scroll loading waits on
     * it, so nothing loads by scrolling before the first reply arrives.
     */
    private Boolean hasNext = false;
    private PullToListViewFooter mFooter = null;
    /**
     * Kind of load that the next load call and its callbacks handle. Only reset brings it back to
     * FIRST, and a FIRST reply with rows turns it into REFERSH.
     */
    private Type mLoadType = Type.FIRST;
    /**
     * load writes page and limit into this map on every call, so a map given to setParams is
     * changed in place and any page or limit keys it holds are overwritten.
     */
    private HashMap<String, String> mParams = null;
    private EmptyView mEmptyView = null;
    /**
     * Picks addGetRequest when true and addPostRequest when false; both branches of load otherwise
     * behave the same.
     */
    private boolean isGetRequest = true;
    /**
     * Page size sent as limit, where 0 means the default of 5.
     */
    private int mPageLimit = 0;
    /**
     * True from a request's start until its answer or error, so that scrolling asks for no more
     * while one is on its way.
     */
    private boolean isLoading = false;

    private PullToRefreshView mRefreshView = null;
    /**
     * Only the PullToRefreshView constructor registers this listener and the footer one below.
     */
    OnHeaderRefreshListener onHeaderRefreshListener = new OnHeaderRefreshListener() {
        @Override
        public void onHeaderRefresh(PullToRefreshView view) {
            // A header pull always asks for page 1 and replaces the list on success; mPage goes
            // back to 1 only then, so a failed refresh keeps the pages shown.
            mLoadType = Type.REFERSH;
            load();
        }
    };
    OnFooterRefreshListener onFooterRefreshListener = new OnFooterRefreshListener() {
        @Override
        public void onFooterRefresh(PullToRefreshView view) {
            // Asks for the page after mPage without checking hasNext or isLoading. Once a reply
            // reports no next page, though, this listener is taken off the view.
            mLoadType = Type.LOADMORE;
            mPage++;
            load();
        }
    };


    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Hides the load-more footer before page 1 is asked for; the request's callbacks turn
            // the swipe indicator off.
            mFooter.hide();
            mLoadType = Type.REFERSH;
            load();
        }
    };

    /**
     * Pairs a ListView with an optional SwipeRefreshLayout. When the layout is null, no
     * pull-to-refresh is wired and the empty view attaches to the list.
     */
    public MultiplePageLoader(BaseActivity activity, String api, SwipeRefreshLayout swipeRefreshLayout, final ListView absListView) {
        mAPI = api;
        mRefreshLayout = swipeRefreshLayout;
        mActivity = activity;
        mAbsListView = absListView;
        // The loader owns the list's scroll listener. Callers who need scroll events should pass
        // their listener to setOnScrollListener, which this listener forwards to.
        mAbsListView.setOnScrollListener(new LoadOnScrollListener());
        mFooter = new PullToListViewFooter(activity);
        if (mRefreshLayout != null)
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        mParams = new HashMap<String, String>();
        // The empty view attaches to the refresh layout when there is one, otherwise to the list.
        // Its retry calls load with whatever mLoadType is current at the time.
        if (swipeRefreshLayout != null) {
            mEmptyView = new EmptyView(activity, mRefreshLayout, null, 0, new EmptyView.onRetryListener() {

                @Override
                public void onRetry() {
                    load();
                }
            });
        } else {
            mEmptyView = new EmptyView(activity, absListView, null, 0, new EmptyView.onRetryListener() {

                @Override
                public void onRetry() {
                    load();
                }
            });
        }
    }

    /**
     * Plain ListView without pull-to-refresh, so new pages come only from scrolling near the end.
     */
    public MultiplePageLoader(BaseActivity activity, String api, final ListView absListView) {
        mAPI = api;
        mActivity = activity;
        mAbsListView = absListView;
        mAbsListView.setOnScrollListener(new LoadOnScrollListener());
        mFooter = new PullToListViewFooter(activity);
        mParams = new HashMap<String, String>();
        mEmptyView = new EmptyView(activity, absListView, null, 0, new EmptyView.onRetryListener() {

            @Override
            public void onRetry() {
                load();
            }
        });
    }

    /**
     * Takes any AbsListView inside a PullToRefreshView, whose header pull refreshes and whose
     * footer pull loads the next page. A null refreshView leaves only scroll loading.
     */
    public MultiplePageLoader(BaseActivity activity, String api, PullToRefreshView refreshView, AbsListView absListView) {
        mAPI = api;
        mRefreshView = refreshView;
        mActivity = activity;
        mAbsListView = absListView;
        mAbsListView.setOnScrollListener(new LoadOnScrollListener());
        mFooter = new PullToListViewFooter(activity);
        if (mRefreshView != null) {
            mRefreshView.setOnHeaderRefreshListener(onHeaderRefreshListener);
            mRefreshView.setOnFooterRefreshListener(onFooterRefreshListener);
        }
        mParams = new HashMap<String, String>();
        if (mRefreshView != null) {
            mEmptyView = new EmptyView(activity, mRefreshView, null, 0, new EmptyView.onRetryListener() {

                @Override
                public void onRetry() {
                    load();
                }
            });
        } else {
            mEmptyView = new EmptyView(activity, absListView, null, 0, new EmptyView.onRetryListener() {

                @Override
                public void onRetry() {
                    load();
                }
            });
        }
    }


    /**
     * Sets the limit sent with each request; 0 keeps the default of 5, and other values are sent
     * as given.
     */
    public void setPageLimit(int limit) {
        this.mPageLimit = limit;
    }

    public void setEmptyText(CharSequence cs) {
        if (mEmptyView != null) {
            mEmptyView.setEmptyText(cs);
        }
    }

    public EmptyView getEmptyView() {
        return mEmptyView;
    }

    public void setEmptyIcon(int resId) {
        if (mEmptyView != null) {
            mEmptyView.setEmptyIcon(resId);
        }
    }

    /**
     * 加载类型,默认为GET
     *
     * @param isGet
     */
    public void setGetRequest(boolean isGet) {
        this.isGetRequest = isGet;
    }

    /**
     * Replaces the parameter map outright, so set it before load; entries in the old map are not
     * carried over.
     */
    public void setParams(HashMap<String, String> params) {
        mParams = params;
    }

    /**
     * AbsListView如果没有增加脚部view的需求建议使用
     * AbsListView.setOnScrollLister()方法替代该方法
     * 避免覆盖掉,监听器
     *
     * @param listener
     */
    public void setOnScrollListener(OnScrollListener listener) {
        // Stored rather than set on the list, because LoadOnScrollListener forwards both scroll
        // callbacks to it before running its own logic.
        this.mScrollListener = listener;
    }

    public ArrayList<T> getData() {
        return mData;
    }

    /**
     * Called after each reply that has rows, always with the same accumulated list, so an adapter
     * can keep the reference and only needs refreshing.
     */
    public abstract void setAdapter(ArrayList<T> data);

    /**
     * Sends one request for the current mLoadType and mPage. Nothing happens if the activity is
     * null or the API is empty. Callers set mLoadType and mPage first: scrolling and footer pulls
     * set LOADMORE and increment mPage, while pulls set REFERSH.
     */
    public void load() {
        int limit = 5;
        if (isGetRequest) { //GET请求
            if (mActivity == null || TextUtils.isEmpty(mAPI))
                return;
            // REFERSH always sends page 1 and leaves mPage unchanged until the reply succeeds.
            // FIRST and LOADMORE send mPage: after one load-more, mPage 2 gives page=2.
            mParams.put("page", (mLoadType == Type.REFERSH ? 1 : mPage) + "");
            // With setPageLimit(20) this sends limit=20; if it was never set, limit=5.
            limit = (mPageLimit == 0 ? limit : mPageLimit);
            mParams.put("limit", limit + "");
            mActivity.addGetRequest(mAPI, mParams, new OnRequestCallBack() {

                @Override
                public void onStart() {
                    isLoading = true;
                    // The activity's load dialog appears only for FIRST, but every callback path
                    // dismisses it.
                    if (mLoadType == Type.FIRST && mActivity.mLoadDialog != null) {
                        mActivity.mLoadDialog.show();
                    }
                    mEmptyView.dimiss();
                }

                @Override
                public void onError(VolleyError error) {
                    isLoading = false;
                    // Only a failed load-more rolls mPage back and toasts the error, so the next
                    // scroll asks for the same page again. FIRST and REFERSH failures keep the
                    // rows already shown.
                    if (mLoadType == Type.LOADMORE) {
                        mPage--;
                        ShowMessage.toastMsg(mActivity, R.string.network_error);
                        mFooter.hide();
                    }
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                    if (mRefreshView != null) {
                        mRefreshView.onHeaderRefreshComplete();
                        mRefreshView.onFooterRefreshComplete();
                    }
                    // Only a FIRST failure replaces the list with the error view, whose retry
                    // calls load again.
                    if (mLoadType == Type.FIRST)
                        mEmptyView.showError();
                    if (mActivity.mLoadDialog != null) {
                        mActivity.mLoadDialog.dismiss();
                    }
                }

                @Override
                public void onComplete(String strJson) {
                    isLoading = false;
                    Log.e(strJson);
                    // The subclass's type token tells the parser to build MultipleDataInfo<T>,
                    // because T alone is erased at run time.
                    JSONParser<MultipleDataInfo<T>> parser = new JSONParser<MultipleDataInfo<T>>(getTypeToken(), strJson);
                    try {
                        MultipleDataInfo<T> entity = parser.doParse();
                        // A null entity skips every update below, so only the dialog dismissal at
                        // the end runs.
                        if (entity != null) {
                            if (entity.data != null && entity.data.size() > 0) {
                                if (mData == null) {
                                    mData = new ArrayList<T>();
                                }
                                // LOADMORE appends to the existing list, while FIRST and REFERSH
                                // replace its contents with page 1. setAdapter always receives the
                                // same list instance.
                                if (mLoadType != Type.LOADMORE) {
                                    mData.clear();
                                    mPage = 1;
                                }
                                for (T bean : entity.data) {
                                    mData.add(bean);
                                }
                                setAdapter(mData);
                                // A FIRST reply with rows starts a second request as REFERSH for
                                // page 1, but only when the activity reports the network as up.
                                // Later loads are then REFERSH or LOADMORE until reset.
                                if (mLoadType == Type.FIRST && mActivity.isNetworkOk()) {
                                    mLoadType = Type.REFERSH;
                                    load();
                                }
                            } else {
                                // Empty rows show the empty view only for FIRST; an empty refresh
                                // or load-more keeps the rows on screen as they are.
                                if (mLoadType == Type.FIRST) {
                                    mEmptyView.showEmpty();
                                }
                            }
                            if (mRefreshLayout != null) {
                                mRefreshLayout.setRefreshing(false);
                            }
                            if (mRefreshView != null) {
                                mRefreshView.onHeaderRefreshComplete();
                                mRefreshView.onFooterRefreshComplete();
                            }
                            mFooter.normal();
                            // Set from every parsed reply, including empty ones, so a load-more
                            // returning no rows with nextpage not 1 ends scroll loading.
                            hasNext = entity.nextpage == 1;
                            if (!hasNext) {
                                mFooter.hide();
                                if (mRefreshView != null) {
                                    // Taking off the footer listener stops footer pulls from
                                    // asking for pages past the last. Only a new loader sets it
                                    // again.
                                    mRefreshView.setOnFooterRefreshListener(null);
                                }
                            }
                        }
                    } catch (NetReqException e) {
                        e.printStackTrace();
                        // An empty-result exception shows the empty view only on FIRST. Other
                        // parse errors are handled as a network error is: a LOADMORE steps its
                        // page back and toasts the message, a FIRST shows the error view.
                        if (e.isEmpty()) {
                            if (mLoadType == Type.FIRST) {
                                mEmptyView.showEmpty();
                            }
                        } else {
                            if (mLoadType == Type.LOADMORE) {
                                mPage--;
                                ShowMessage.toastMsg(mActivity, e.getMessage());
                            }
                            if (mLoadType == Type.FIRST)
                                mEmptyView.showError();
                        }
                        if (mRefreshLayout != null) {
                            mRefreshLayout.setRefreshing(false);
                        }
                        if (mRefreshView != null) {
                            mRefreshView.onHeaderRefreshComplete();
                            mRefreshView.onFooterRefreshComplete();
                        }
                        mFooter.normal();
                    }
                    // Runs on every parsed or failed reply, including the null-entity case.
                    if (mActivity.mLoadDialog != null) {
                        mActivity.mLoadDialog.dismiss();
                    }
                }
            }, mLoadType == Type.REFERSH);
        } else {

            // POST branch, identical to the GET branch except that it calls addPostRequest.
            if (mActivity == null || TextUtils.isEmpty(mAPI))
                return;
            mParams.put("page", (mLoadType == Type.REFERSH ? 1 : mPage) + "");
            limit = (mPageLimit == 0 ? limit : mPageLimit);
            mParams.put("limit", limit + "");
            mActivity.addPostRequest(mAPI, mParams, new OnRequestCallBack() {

                @Override
                public void onStart() {
                    isLoading = true;
                    if (mLoadType == Type.FIRST && mActivity.mLoadDialog != null) {
                        mActivity.mLoadDialog.show();
                    }
                    mEmptyView.dimiss();
                }

                @Override
                public void onError(VolleyError error) {
                    isLoading = false;
                    if (mLoadType == Type.LOADMORE) {
                        mPage--;
                        ShowMessage.toastMsg(mActivity, R.string.network_error);
                        mFooter.hide();
                    }
                    if (mRefreshLayout != null) {
                        mRefreshLayout.setRefreshing(false);
                    }
                    if (mRefreshView != null) {
                        mRefreshView.onHeaderRefreshComplete();
                        mRefreshView.onFooterRefreshComplete();
                    }
                    if (mLoadType == Type.FIRST)
                        mEmptyView.showError();
                    if (mActivity.mLoadDialog != null) {
                        mActivity.mLoadDialog.dismiss();
                    }
                }

                @Override
                public void onComplete(String strJson) {
                    isLoading = false;
                    Log.e(strJson);
                    JSONParser<MultipleDataInfo<T>> parser = new JSONParser<MultipleDataInfo<T>>(getTypeToken(), strJson);
                    try {
                        MultipleDataInfo<T> entity = parser.doParse();
                        if (entity != null) {
                            if (entity.data != null && entity.data.size() > 0) {
                                if (mData == null) {
                                    mData = new ArrayList<T>();
                                }
                                if (mLoadType != Type.LOADMORE) {
                                    mData.clear();
                                    mPage = 1;
                                }
                                for (T bean : entity.data) {
                                    mData.add(bean);
                                }
                                setAdapter(mData);
                                if (mLoadType == Type.FIRST && mActivity.isNetworkOk()) {
                                    mLoadType = Type.REFERSH;
                                    load();
                                }
                            } else {
                                if (mLoadType == Type.FIRST) {
                                    mEmptyView.showEmpty();
                                }
                            }
                            if (mRefreshLayout != null) {
                                mRefreshLayout.setRefreshing(false);
                            }
                            if (mRefreshView != null) {
                                mRefreshView.onHeaderRefreshComplete();
                                mRefreshView.onFooterRefreshComplete();
                            }
                            mFooter.normal();
                            hasNext = entity.nextpage == 1;
                            if (!hasNext) {
                                mFooter.hide();
                                if (mRefreshView != null) {
                                    mRefreshView.setOnFooterRefreshListener(null);
                                }
                            }
                        }
                    } catch (NetReqException e) {
                        e.printStackTrace();
                        if (e.isEmpty()) {
                            if (mLoadType == Type.FIRST) {
                                mEmptyView.showEmpty();
                            }
                        } else {
                            if (mLoadType == Type.LOADMORE) {
                                mPage--;
                                ShowMessage.toastMsg(mActivity, e.getMessage());
                            }
                            if (mLoadType == Type.FIRST)
                                mEmptyView.showError();
                        }
                        if (mRefreshLayout != null) {
                            mRefreshLayout.setRefreshing(false);
                        }
                        if (mRefreshView != null) {
                            mRefreshView.onHeaderRefreshComplete();
                            mRefreshView.onFooterRefreshComplete();
                        }
                        mFooter.normal();
                    }
                    if (mActivity.mLoadDialog != null) {
                        mActivity.mLoadDialog.dismiss();
                    }
                }
            }, mLoadType == Type.REFERSH);
        }
    }

    /**
     * Returns to the FIRST state on page 1 and empties the shared list in place. hasNext and
     * isLoading keep their values, and no request is sent until load is called.
     */
    public void reset() {
        mLoadType = Type.FIRST;
        mPage = 1;
        mFooter.hide();
        if (mData != null) {
            mData.clear();
        }
    }

    /**
     * Subclasses return the full generic type of MultipleDataInfo<T> for their T; every reply is
     * parsed into this type.
     */
    public abstract java.lang.reflect.Type getTypeToken();

    /**
     * Forwards each scroll event to the caller's listener, then starts a load-more when scrolling
     * stops near the end of the adapter.
     */
    class LoadOnScrollListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mScrollListener != null)
                mScrollListener.onScrollStateChanged(view, scrollState);
            switch (scrollState) {
                case OnScrollListener.SCROLL_STATE_FLING:
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    break;
                case OnScrollListener.SCROLL_STATE_IDLE://当停止滚动时
                    //当滚动到接近最后一行时
                    int lastVisible = view.getLastVisiblePosition();
                    // This fires when the last visible row is within 3 of the adapter's count. For
                    // example, with 20 items it fires once lastVisible is 17 or more. It also needs
                    // hasNext, which stays false until a response reports more pages, and no
                    // request on its way, whose answer would still change the list and hasNext.
                    if (view.getAdapter() != null && lastVisible >= view.getAdapter().getCount() - 3 && hasNext && !isLoading) {
                        // The footer is added only once, when the ListView has no footer views
                        // yet; other AbsListView types show no footer row.
                        if (view instanceof ListView) {
                            if (((ListView) mAbsListView).getFooterViewsCount() == 0)
                                ((ListView) mAbsListView).addFooterView(mFooter);//最后加入底部view
                        }
                        mFooter.show();
                        mFooter.loading();
                        // Same steps as a footer pull: switch to LOADMORE and move to the next
                        // page before loading.
                        mLoadType = Type.LOADMORE;
                        mPage++;
                        load();
                    }
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mScrollListener != null)
                mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

    }

    /**
     * 初次加载，下拉加载，加载更多
     */
    private enum Type {
        /**
         * REFERSH reloads page 1 and replaces the list, FIRST is the opening load with its dialog
         * and empty or error views, and LOADMORE appends the next page.
         */
        REFERSH, FIRST, LOADMORE
    }

}
