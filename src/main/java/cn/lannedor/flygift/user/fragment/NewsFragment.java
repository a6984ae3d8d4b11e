/*
 * Shows a paged, pull-to-refresh list of news articles for one category, fetched by a
 * MultiplePageLoader whose results come back through setAdapter. The category arrives in the
 * arguments bundle or through setCategory, and initView reads its id into the request parameters.
 * Clicking a row records its position and opens the detail screen. A like broadcast then writes
 * the new like count into that recorded row and refreshes the list. A scroll listener shifts each
 * visible row image's matrix a little per scroll callback, up or down, to make the images drift
 * while scrolling.
 */
package cn.lannedor.flygift.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.lannedor.flygift.adapter.NewsAdapter;
import cn.lannedor.flygift.bean.CategoryInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.NewsInfo;
import cn.lannedor.flygift.tools.MultiplePageLoader;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.NewsDetailActivity;
import cn.lannedor.flygift.user.R;

import com.lannedor.tools.DLog;
import com.lannedor.widget.OnDetectScrollListener;
import com.lannedor.widget.ParallaxListView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class NewsFragment extends BaseFragment {

    /**
     * Its id becomes the cate_id request parameter in initView, so it must be non-null by the time
     * the view is first built; onCreate fills it from the arguments when they exist.
     */
    public CategoryInfo mCategoryInfo = null;

    private ParallaxListView mLV = null;
    private View mView = null;
    private NewsAdapter mAdapter = null;
    private MultiplePageLoader mLoader = null;
    /**
     * -1 means no row. It is set on item click and reset to -1 by every setAdapter call, so a like
     * broadcast only updates a row clicked since the last list refresh.
     */
    private int mSelectPosition = -1;   // 记录被选中已经点赞的文章

    /**
     * Puts the category under "category_info", the same key onCreate reads back.
     */
    public static NewsFragment getIntance(CategoryInfo info) {
        NewsFragment home = new NewsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("category_info", info);
        home.setArguments(bundle);
        return home;
    }


    /**
     * 监听点赞后的广播
     */

    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the first page has loaded are ignored.
            if (mLoader == null || mLoader.getData() == null) {
                return;
            }
            ArrayList<NewsInfo> list = mLoader.getData();
            // The bounds check drops the update if the list has shrunk below the recorded
            // position, for example after a refresh.
            if (mSelectPosition != -1 && mSelectPosition < list.size()) {
                NewsInfo info = list.get(mSelectPosition);
                if (info != null) {
                    info.likes = intent.getStringExtra("data");
                    // Removing and re-inserting the same object at the same index leaves the order
                    // unchanged. setAdapter then notifies the adapter and resets mSelectPosition
                    // to -1, so a repeated broadcast changes nothing.
                    mLoader.getData().remove(mSelectPosition);
                    mLoader.getData().add(mSelectPosition, info);
                    setAdapter(mLoader.getData());
                    DLog.i("update like num");
                }
            }

        }
    };

    public void setCategory(CategoryInfo category) {
        mCategoryInfo = category;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The receiver is registered on the hosting activity at each attach and unregistered in
        // onDetach, pairing one registration with one attach.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.lannedor.feili.user.like");
        getBaseActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null)
            mCategoryInfo = bundle.getParcelable("category_info");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached, so initView, and with it the loader setup, runs once per
        // fragment instance. A reused view is first removed from the container before being
        // returned again.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_news, container, false);
            initView();
        } else {
            container.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onPageShow() {
        DLog.i("onPageShow...");
    }

    @Override
    public void onPageHide() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The first visit loads page one. Later resumes rebind the data already held by the loader
        // instead of fetching again.
        if (isAdded()) {
            if (mLoader.getData() == null || mLoader.getData().size() == 0) {
                mLoader.load();
            } else {
                setAdapter(mLoader.getData());
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing mAdapter makes the next setAdapter build a new adapter and attach it to the
        // list, instead of only notifying a detached one.
        mAdapter = null;
        if (mLV != null)
            mLV.removeAllViewsInLayout();
        mLV.setAdapter(null);
    }

    private void initView() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) mView.findViewById(R.id.srl_news);
        mLV = (ParallaxListView) mView.findViewById(R.id.lv_main_news);

        // 在滚动时，图片不断地漂移
        mLV.setOnDetectScrollListener(new OnDetectScrollListener() {
            Matrix imageMatrix;

            @Override
            public void onUpScrolling() {
                // Each call moves images by 0.8 px, so the drift speed follows how often the list
                // reports scrolling.
                int first = mLV.getFirstVisiblePosition();
                int last = mLV.getLastVisiblePosition();
                // If a child's tag is not a ViewHolder, or an image tag is not an Integer, the
                // ClassCastException ends the pass for the remaining children without moving them.
                try {
                    // Children are addressed by index from 0 to last - first - 1, relative to the
                    // first visible row.
                    for (int i = 0; i < last - first; i++) {
                        float[] f = new float[9];
                        NewsAdapter.ViewHolder holder = (NewsAdapter.ViewHolder) mLV.getChildAt(i).getTag();
                        ImageView imageView = holder.iv;
                        // The image view's tag carries an integer height; rows with zero or
                        // negative values are skipped.
                        int h = (Integer) imageView.getTag();
                        if (h <= 0) continue;
                        imageMatrix = imageView.getImageMatrix();
                        imageMatrix.getValues(f);
                        float y = f[Matrix.MTRANS_Y];
                        // Example: a tagged height of 600 in a 400 px tall view gives an offset of
                        // 200, so the image keeps moving up until its Y translation reaches -100,
                        // half the offset.
                        int offset = Math.abs(h - imageView.getHeight());
                        int delay = offset <= 0 ? 0 : offset;
                        if (y > -delay * 0.5f) {
                            imageMatrix.postTranslate(0, -0.8f);
                            imageView.setImageMatrix(imageMatrix);
                            imageView.invalidate();
                        }
                    }
                } catch (ClassCastException e) {
                }
            }

            @Override
            public void onDownScrolling() {
                try {
                    int first = mLV.getFirstVisiblePosition();
                    int last = mLV.getLastVisiblePosition();
                    // Scrolling down moves each image back by 0.8 px while its Y translation is
                    // negative, so it settles at or just above 0 and never drifts below its start.
                    for (int i = 0; i < last - first; i++) {
                        NewsAdapter.ViewHolder holder = (NewsAdapter.ViewHolder) mLV.getChildAt(i).getTag();
                        ImageView imageView = holder.iv;
                        float[] f = new float[9];
                        int h = (Integer) imageView.getTag();
                        if (h <= 0) continue;
                        imageMatrix = imageView.getImageMatrix();
                        imageMatrix.getValues(f);
                        float y = f[Matrix.MTRANS_Y];
                        if (y < 0) {
                            imageMatrix.postTranslate(0, 0.8f);
                            imageView.setImageMatrix(imageMatrix);
                            imageView.invalidate();
                        }
                    }
                } catch (ClassCastException e) {
                }
            }
        });

        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check skips positions outside the loaded data.
                if (position < mLoader.getData().size()) {
                    mSelectPosition = position;
                    NewsInfo info = (NewsInfo) mLoader.getData().get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("NewsDetailActivity:id", info.id);
                    getBaseActivity().toActivity(NewsDetailActivity.class, bundle);
                }
            }
        });

        // This anonymous subclass routes every loaded page into this fragment's setAdapter. It
        // also supplies the Gson type MultipleDataInfo<NewsInfo> used to parse each response.
        mLoader = new MultiplePageLoader<NewsInfo>(getBaseActivity(),
                "http://shop.api.example/index.php?m=Socketv2&a=articleList", srl, mLV) {

            @Override
            public void setAdapter(ArrayList<NewsInfo> data) {
                NewsFragment.this.setAdapter(data);
            }

            @Override
            public Type getTypeToken() {
                return new TypeToken<MultipleDataInfo<NewsInfo>>() {
                }.getType();
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // recommend is always "1" here; the category id is the only parameter that varies per
        // fragment.
        params.put("cate_id", mCategoryInfo.id);
        params.put("recommend", "1");
        mLoader.setParams(params);
        mLoader.setEmptyText(getString(R.string.no_news));
        mLoader.setEmptyIcon(R.drawable.ic_empty_news);
    }

    private void setAdapter(ArrayList<NewsInfo> data) {
        // Data that arrives after the fragment is detached, or has no activity, is dropped.
        if (isDetached() || getBaseActivity() == null) return;
        mSelectPosition = -1;
        // The adapter is built once over the first list it receives. Later calls ignore the data
        // argument and only notify, so changes show only when they are made to that same list.
        if (mAdapter == null) {
            mAdapter = new NewsAdapter(getBaseActivity(), data);
            mLV.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }
}
