/*
 * Binds ILoader's paging to a ListView and an optional SwipeRefreshLayout, always sending GET
 * requests. Pulling down starts a refresh. Scrolling to the last row while more pages exist raises
 * mPage and starts a load more, and loadMoreError rolls that raise back if the load fails.
 * getParams merges the caller's extra map with page and limit, and setLoadEnable adds or removes
 * the load-more footer as the server reports further pages. Subclasses still supply setAdapter and
 * getTypeToken.
 */
package cn.lannedor.flygift.tools.loader;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.widget.EmptyView;
import cn.obnenor.fans.mall.R;

import com.android.volley.Request;

import java.util.HashMap;
import java.util.Map;

/**
 * ListView加载封装
 */
public abstract class ListViewLoader<T> extends ILoader<T> {
    /**
     * 下拉刷新控件
     */
    private SwipeRefreshLayout mRefreshLayout = null;
    /**
     * 列表控件
     */
    private ListView mListView = null;
    /**
     * 空界面host
     */
    private EmptyView mEmptyView = null;
    /**
     * 当前页 目前默认1
     */
    private int mPage = 1;
    /**
     * 当前页 获取数量
     */
    private int mLimit = 20;
    /**
     * 列表参数
     */
    private Map<String, String> mExtraMap = null;
    /**
     * 是否可以再次加载
     */
    private boolean hasLoadMore = false;
    /**
     * 加载更多底部视图
     */
    private View mFooterView = null;

    /**
     * listView must be non-null because its scroll listener is set unconditionally. refreshLayout
     * may be null, which disables pull-to-refresh and the spinner calls.
     */
    public ListViewLoader(BaseActivity activity, String url, SwipeRefreshLayout refreshLayout, ListView listView) {
        super(activity, Request.Method.GET, url);
        mRefreshLayout = refreshLayout;
        mListView = listView;
        if (mRefreshLayout != null) {
            // The listener fields are initialized after super() and before this body runs, so they
            // are already set here.
            mRefreshLayout.setOnRefreshListener(refreshListener); //添加下拉刷新回调
        }
        mListView.setOnScrollListener(scrollListener);  //添加滑动监听
        // The footer is inflated without a parent and is attached only when setLoadEnable reports
        // another page.
        mFooterView = LayoutInflater.from(activity).inflate(R.layout.layout_load_more, null); //加载更多底部视图
    }

    /**
     * 下拉刷新回调
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // getParams sends page=1 for the refresh; mPage goes back to 1 only when its rows
            // replace the list (setLoadEnable), so a failed refresh keeps the pages shown.
            setLoadType(ILoader.LOAD_TYPE_REFRESH);
            load();
        }
    };
    /**
     * 滑动监听
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        }

        /**
         * 滑到底部时加载更多
         */
        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Fires when the last visible position equals the last adapter position. With 20 rows
            // and the footer added, totalItemCount is 21, so it fires once position 20 is visible.
            // The isLoading and hasLoadMore checks stop repeated scroll events from sending
            // duplicate pages.
            int lastItem = absListView.getLastVisiblePosition();
            if(!isLoading() && hasLoadMore && lastItem == totalItemCount -1){
                // mPage is raised before load() so that getParams asks for the next page.
                mPage ++;
                setLoadType(ILoader.LOAD_TYPE_LOADMORE);
                load();
            }
        }
    };

    /**
     * 获取参数
     * @return 请求参数
     */
    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<String, String>();
        if (mExtraMap != null) {
            for (Map.Entry<String, String> entry : mExtraMap.entrySet()) {
                // Extra entries are copied first, so a page or limit key among them is overwritten
                // below.
                params.put(entry.getKey(), entry.getValue());
            }
        }
        // After two load-mores mPage is 3, but a refresh still sends page=1.
        params.put("page", (getLoadType() == ILoader.LOAD_TYPE_REFRESH ? 1 : mPage) + "");
        params.put("limit", mLimit + "");
        return params;
    }

    /**
     * 设置每页数量
     * @param limit 每页数量
     */
    public void setLimit(int limit) {
        mLimit = limit;
    }

    /**
     * 设置空显示界面
     * @param emptyView 空显示界面
     */
    public void setEmptyView(EmptyView emptyView) {
        mEmptyView = emptyView;
    }

    /**
     * 设置初始参数
     * @param map 额外参数
     */
    public void setParams(Map<String, String> map) {
        // The map is kept by reference and read again on every request.
        mExtraMap = map;
    }

    /**
     * 更新刷新状态动画
     */
    public void setRefreshFinish() {
        if (mRefreshLayout != null) {
            mRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * 加载更多完成
     */
    public void setLoadMoreFinish() {
    }

    /**
     * 第一次加载完成
     */
    public void setFirstFinish() {
    }

    /**
     * 是否可再次加载
     * @param value 是否还有下一页
     */
    public void setLoadEnable(boolean value) {
        if (getLoadType() == ILoader.LOAD_TYPE_REFRESH) {
            // a refresh's rows have replaced the list: it holds page 1 now
            mPage = 1;
        }
        hasLoadMore = value;
        if (hasLoadMore) {
            // Any footer already present, not only this one, blocks the add, so repeated pages
            // never stack footers.
            if (mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mFooterView);
            }
        } else {
            mListView.removeFooterView(mFooterView);
        }
    }

    /**
     * 第一次加载回调
     */
    public void onFirstStart() {
    }

    /**
     * 显示空界面
     */
    public void showEmpty() {
        if (mEmptyView != null) {
            mEmptyView.showEmpty();
        }
    }

    /**
     * 隐藏空界面
     */
    public void hideEmpty() {
        if (mEmptyView != null) {
            mEmptyView.dimiss();
        }
    }

    /**
     * 显示错误界面
     */
    public void showError() {
        if (mEmptyView != null) {
            mEmptyView.showError();
        }
    }

    /**
     * 加载更多异常
     */
    public void loadMoreError() {
        // Undoes the onScroll increment so the next scroll retries the same page. The floor of 1
        // keeps the first page from being undone.
        if (mPage > 1) {
            mPage--;
        }
    }
}
