/*
 * Runs one paged list request at a time and routes its outcome to abstract hooks chosen by the
 * current load type: first, refresh or load more. load() builds a PaserRequest whose start,
 * parser, deliverResponse and error callbacks share the fields mLoadType, mData, mCount and
 * isLoading. Subclasses supply the request parameters, the Gson type token and the UI hooks.
 * Callers set the load type with setLoadType before calling load(), because both the parameters
 * and the handling of the reply depend on it. Rows pile up in mData across load-more replies, and
 * first or refresh replies that carry rows replace them.
 */
package cn.lannedor.flygift.tools.loader;

import android.content.Context;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MultipleInfo;
import cn.lannedor.flygift.net.PaserError;
import cn.lannedor.flygift.net.PaserRequest;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自定义抽象loader
 * 用于自定义复杂页面的数据加载
 *
 */
public abstract class ILoader<T> {
    /**
     * 加载方式
     */
    private int mMethod = Request.Method.GET;
    /**
     * 正在加载
     */
    private boolean isLoading = false;
    /**
     * 接口地址
     */
    private String mAPI = null;
    /**
     * 列表总数
     */
    private int mCount = 0;
    /**
     * 基页面
     */
    protected BaseActivity mActivity = null;
    /**
     * 加载类型
     */
    private int mLoadType = LOAD_TYPE_FIRST;
    /**
     * 数据内容
     */
    private List<T> mData = new ArrayList<>();
    /**
     * 第一次加载
     */
    public static final int LOAD_TYPE_FIRST  = 0;
    /**
     * 刷新加载
     */
    public static final int LOAD_TYPE_REFRESH  = 1;
    /**
     * 更多加载
     */
    public static final int LOAD_TYPE_LOADMORE = 2;

    /**
     * 构造
     * @param activity 当前页面
     * @param method 请求方式
     * @param url 接口地址
     */
    public ILoader(BaseActivity activity,int method,String url){
        mMethod = method;
        mAPI = url;
        mActivity = activity;
    }

    /**
     * 加载
     */
    public void load(){
        // Without an activity nothing is sent and no hook runs, so isLoading keeps its current
        // value.
        if(mActivity != null){
            // getParams() is called here, once, while the request is built, so any page or
            // parameter change must happen before load(). The last argument is true only for a
            // refresh.
            PaserRequest<MultipleInfo<T>> request =  new PaserRequest<MultipleInfo<T>>(mMethod,mAPI,
                    getParams(),mLoadType == LOAD_TYPE_REFRESH) {
                @Override
                protected void deliverResponse(MultipleInfo<T> response) {
                    // isLoading is cleared before any hook runs, so a hook or scroll event that
                    // starts the next page is not held back by the isLoading check.
                    isLoading = false;
                    if(response != null){
                        List<T> list = response.data;
                        // The total is stored even when the page has no rows.
                        mCount = Integer.valueOf(response.count);
                        if(list != null && list.size() > 0){
                            if(mData == null){
                                mData = new ArrayList<T>();
                            }else{
                                //非加载更多时清空旧数据
                                if(mLoadType != LOAD_TYPE_LOADMORE){
                                    mData.clear();
                                }
                            }
                            // Rows are appended in server order. A load-more page of 20 after 20
                            // held rows gives setAdapter 40 rows, while first and refresh replies
                            // start from the cleared list.
                            for (int i=0; i<list.size(); i++){
                                mData.add(list.get(i));
                            }
                            setAdapter(mData);
                            // Paging stays enabled only when nextpage equals 1; any other value
                            // turns it off.
                            setLoadEnable(response.nextpage == 1);
                        }else{
                            // A page with no rows shows the empty view only on a first load and
                            // stops paging only on load more. A refresh with no rows keeps the old
                            // rows and the paging state.
                            if(mLoadType == LOAD_TYPE_FIRST){
                                showEmpty();
                            }
                            if(mLoadType == LOAD_TYPE_LOADMORE){
                                setLoadEnable(false);
                            }
                        }
                    }else{
                        // A null reply is handled the same as a page with no rows.
                        if(mLoadType == LOAD_TYPE_FIRST){
                            showEmpty();
                        }
                        if(mLoadType == LOAD_TYPE_LOADMORE){
                            setLoadEnable(false);
                        }
                    }
                    // Runs after every delivered reply, with rows or without; the error path never
                    // reaches it.
                    finishLoad();
                }

                @Override
                protected MultipleInfo<T> parser(String json) throws PaserError {
                    // Subclasses see the raw json first. The default parse still produces the
                    // returned object, and its PaserError propagates.
                    extraParser(json);
                    return super.parser(json);
                }

                @Override
                public TypeToken<MultipleInfo<T>> getToken() {
                    // Gson needs the concrete element type, which T does not carry at runtime, so
                    // the subclass supplies the token.
                    return getTypeToken();
                }

                @Override
                protected void start() {
                    // Only a first load hides the empty view and fires onFirstStart; refresh and
                    // load-more starts just mark loading.
                    isLoading = true;
                    if(mLoadType == LOAD_TYPE_FIRST){
                        hideEmpty();
                        onFirstStart(); //首次加载回调
                    }
                }

                @Override
                protected void error(VolleyError error) {
                    isLoading = false;
                    // On failure one hook runs per type: a first load shows the error view, a
                    // refresh stops its spinner, and load more calls loadMoreError. The finish
                    // hooks for first load and load more are not called.
                    switch(mLoadType){
                        case ILoader.LOAD_TYPE_FIRST:
                            showError();
                            break;
                        case ILoader.LOAD_TYPE_REFRESH:
                            setRefreshFinish();
                            break;
                        case ILoader.LOAD_TYPE_LOADMORE:
                            loadMoreError();
                            break;
                    }
                }
            };
            mActivity.request(request);
        }
    }

    /**
     * 完成加载
     */
    private void finishLoad(){
        // A load type other than the three constants runs no finish hook.
        switch(mLoadType){
            case ILoader.LOAD_TYPE_FIRST:
                setFirstFinish();
                break;
            case ILoader.LOAD_TYPE_REFRESH:
                setRefreshFinish();
                break;
            case ILoader.LOAD_TYPE_LOADMORE:
                setLoadMoreFinish();
                break;
        }
    }

    /**
     * 载入适配器
     * @param data 数据集合
     */
    public abstract void setAdapter(List<T> data);

    /**
     * 第一次加载完成
     */
    public abstract void setFirstFinish();

    /**
     * 刷新加载完成
     */
    public abstract void setRefreshFinish();
    /**
     * 加载更多完成
     */
    public abstract void setLoadMoreFinish();

    /**
     * 隐藏空显示
     */
    public abstract void hideEmpty();

    /**
     * 加载更多失败
     */
    public abstract void loadMoreError();

    /**
     * 第一次初始
     */
    public abstract void onFirstStart();

    /**
     * 无数据时显示空界面
     */
    public abstract void showEmpty();

    /**
     * 服务器连接失败
     */
    public abstract void showError();
    /**
     * 是否可再次加载
     * @param value 是否还有下一页
     */
    public abstract void setLoadEnable(boolean value);
    /**
     * 参数设置 获取
     * @return 请求参数
     */
    public abstract Map<String,String> getParams();

    /**
     * 泛型数据创建
     * 用于解析json数组
     * @return 数据类型TypeToken
     */
    public abstract TypeToken<MultipleInfo<T>> getTypeToken();

    /**
     * 数据额外解析
     * @param json 服务器返回json
     */
    public void extraParser(String json){}

    /**
     * 当前列表总数
     * @return 当前列表总数
     */
    public int getCount() {
        return mCount;
    }

    /**
     * 设置当前列表总数
     * @param count 当前列表总数
     */
    public void setCount(int count) {
        mCount = count;
    }
    /**
     * 获取数据
     * @return 数据内容
     */
    public List<T> getData(){
        // Returns the live list that later replies append to or clear, not a copy.
        return mData;
    }

    /**
     * 设置加载类型
     * @param type 加载类型
     */
    public void setLoadType(int type){
        // The type is read both when the request is built and when its callbacks run, so changing
        // it while a request is in flight changes how that reply is handled.
        mLoadType = type;
    }

    /**
     * 获取加载类型
     * @return 加载类型
     */
    public int getLoadType(){
        return mLoadType;
    }

    /**
     * 获取基页面
     * @return 基页面
     */
    public Context getContext(){
        return mActivity;
    }

    /**
     * 是否正在加载
     * @return 是否正在加载
     */
    public boolean isLoading(){
        return isLoading;
    }

    /**
     * 首次加载当前列表
     */
    public void onResume(){
        // Only an empty list triggers a request, using whatever load type is current; otherwise
        // the held rows are rebound without a network call.
        if(mData == null || mData.size() == 0){
            load();
        }else{
            setAdapter(mData);
        }
    }
}
