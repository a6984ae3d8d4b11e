package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.adapter.NewsDetailAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AritcleInfo;
import cn.lannedor.flygift.bean.NewsInfo;
import cn.lannedor.flygift.bean.ShareInfo;
import cn.lannedor.flygift.widget.MediaView;
import cn.lannedor.flygift.widget.ProductView;
import cn.lannedor.flygift.widget.VideoWindow;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.URLImageView;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文章详情
 * Shows one article (extra EXTRA_ID) as a cover and title above its blocks, lets the user like it,
 * open its comments and share it.
 */
public class NewsDetailActivity extends BaseActivity {

    public static final String EXTRA_ID = "NewsDetailActivity:id";

    private ListView mListView = null;
    private URLImageView iv_cover = null;
    private TextView tv_title = null;
    private ImageView iv_like = null;
    private TextView tv_like_num = null;

    private NewsDetailAdapter mAdapter = null;
    private ArrayList<AritcleInfo> mData = new ArrayList<AritcleInfo>();
    private ArticleDetail mDetail = null;
    private String mId = null;
    private ShareDialog mShareDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mId = bundle.getString(EXTRA_ID);
        }
        initView();
        getData();
    }

    private void initView() {
        addToolBarSupport();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        mListView = (ListView) findViewById(R.id.lv_news_detail);
        iv_like = (ImageView) findViewById(R.id.iv_news_detail_like);
        tv_like_num = (TextView) findViewById(R.id.tv_news_detail_like_num);
        findViewById(R.id.ll_news_detail_like).setOnClickListener(listener);
        findViewById(R.id.ll_news_detail_review).setOnClickListener(listener);

        // VideoWindow keeps its row as adapter position + 2, so the list has exactly two header
        // views, the cover and the title, added before the adapter.
        iv_cover = new URLImageView(getActivity());
        iv_cover.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        iv_cover.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        mListView.addHeaderView(iv_cover);
        View titleView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_article_title, null);
        tv_title = (TextView) titleView.findViewById(R.id.tv_article_title);
        mListView.addHeaderView(titleView);

        mAdapter = new NewsDetailAdapter(getActivity(), mData, buyCallBack, mListView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The floating video follows its row and closes once the row leaves the list.
                if (mAdapter.getVideoWindow() != null) {
                    mAdapter.getVideoWindow().updatePosition(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
                }
            }
        });
    }

    private void getData() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", mId);
        addGetRequest("http://shop.api.example/index.php?m=Socketv2&a=articleInfo", map, new DialogCallBack() {

            @Override
            void onAnswer(String json) throws NetReqException {
                mDetail = new JSONParser<ArticleDetail>(new TypeToken<ArticleDetail>() {
                }.getType(), json).doParse();
                setDetail();
            }
        });
    }

    private void setDetail() {
        if (mDetail == null)
            return;
        iv_cover.setUrl(mDetail.img);
        tv_title.setText(mDetail.title);
        setLikeState();
        mData.clear();
        if (mDetail.content != null)
            mData.addAll(mDetail.content);
        mAdapter.notifyDataSetChanged();
    }

    private void setLikeState() {
        tv_like_num.setText(mDetail.likes);
        iv_like.setImageResource(mDetail.is_like ? R.drawable.ic_collect_pressed : R.drawable.ic_collect_normal);
    }

    /**
     * A user likes an article once. The answer carries the new count, which goes to the article
     * lists through the like broadcast.
     */
    private void like() {
        if (mDetail == null || mDetail.is_like)
            return;
        if (!isLogin()) {
            toLogin();
            return;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("id", mId);
        addPostRequest("http://shop.api.example/index.php?m=Socketv2&a=likeArticle", map, new DialogCallBack() {

            @Override
            void onAnswer(String json) throws NetReqException {
                NewsInfo info = new JSONParser<NewsInfo>(new TypeToken<NewsInfo>() {
                }.getType(), json).doParse();
                if (info != null) {
                    mDetail.is_like = true;
                    mDetail.likes = info.likes;
                    setLikeState();
                    Intent intent = new Intent("cn.lannedor.feili.user.like");
                    intent.putExtra("id", mId);
                    intent.putExtra("data", info.likes);
                    sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * Both calls of this screen show the load dialog while they run, and toast a failed answer or
     * a network error.
     */
    private abstract class DialogCallBack implements OnRequestCallBack {

        @Override
        public void onStart() {
            if (mLoadDialog != null)
                mLoadDialog.show();
        }

        @Override
        public void onComplete(String json) {
            if (mLoadDialog != null)
                mLoadDialog.dismiss();
            try {
                onAnswer(json);
            } catch (NetReqException e) {
                e.printStackTrace();
                ShowMessage.toastMsg(getActivity(), e.getMessage());
            }
        }

        @Override
        public void onError(VolleyError error) {
            if (mLoadDialog != null)
                mLoadDialog.dismiss();
            ShowMessage.toastMsg(getActivity(), R.string.network_error);
        }

        abstract void onAnswer(String json) throws NetReqException;
    }

    private void toShare() {
        if (mDetail == null)
            return;
        if (mShareDialog != null && mShareDialog.isShowing())
            mShareDialog.dismiss();
        mShareDialog = new ShareDialog(getActivity());
        ShareInfo info = new ShareInfo();
        info.title = mDetail.title;
        info.msg = mDetail.intro;
        info.bitmapUrl = mDetail.img;
        info.url = mDetail.share_url;
        mShareDialog.setShareInfo(info);
        mShareDialog.show();
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_news_detail_like:
                    like();
                    break;
                case R.id.ll_news_detail_review:
                    Bundle bundle = new Bundle();
                    bundle.putString(ReviewActivity.EXTRA_ID, mId);
                    toActivity(ReviewActivity.class, bundle);
                    break;
            }
        }
    };

    /**
     * The buy button of a product block opens that product.
     */
    ProductView.OnCallBack buyCallBack = new ProductView.OnCallBack() {
        @Override
        public void callBack(String uuid, String price) {
            Bundle bundle = new Bundle();
            bundle.putString(ProductDetailActivity.EXTRA_ID, uuid);
            toActivity(ProductDetailActivity.class, bundle);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channel_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            back();
            return true;
        }
        if (item.getItemId() == R.id.action_channel_share) {
            toShare();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a full-screen video.
        VideoWindow window = mAdapter == null ? null : mAdapter.getVideoWindow();
        if (window != null && window.getFullScreen()) {
            window.toBackFloating();
            return;
        }
        back();
    }

    /**
     * Opened from a push notification, the article may be the only screen, so leaving it opens
     * the main page.
     */
    private void back() {
        if (!hasMainActivity()) {
            toActivity(MainActivity.class, null);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The video floats in its own window, which must not stay over other screens.
        VideoWindow window = mAdapter == null ? null : mAdapter.getVideoWindow();
        if (window != null) {
            if (window.getFullScreen())
                window.toBackFloating();
            window.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdapter != null) {
            for (MediaView mediaView : mAdapter.getMediaViews()) {
                try {
                    mediaView.stop();
                } catch (IllegalStateException e) {
                    // The audio was never prepared.
                }
            }
        }
    }

    /**
     * The article answer: the list fields plus whether the user likes it, the share fields and
     * the body blocks.
     */
    public static class ArticleDetail extends NewsInfo {
        public boolean is_like;
        public String intro;
        public String share_url;
        public ArrayList<AritcleInfo> content;
    }
}
