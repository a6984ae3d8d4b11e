/*
 * Lists the articles of one subject, paged by a MultiplePageLoader, and keeps a row's like count
 * in step with the detail screen. The subject id and title come from intent extras: the id is sent
 * as spec_id and the title becomes the toolbar title. Tapping a row remembers its position and
 * opens the detail screen. A like broadcast then rewrites that row's likes and rebinds the list.
 * While the list scrolls, each visible row image moves 0.8 pixels per scroll event, within limits
 * set by the image's tag and height.
 */
package cn.lannedor.flygift.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.lannedor.flygift.adapter.NewsAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.NewsInfo;
import cn.lannedor.flygift.tools.MultiplePageLoader;
import cn.obnenor.fans.mall.R;

import com.lannedor.tools.DLog;
import com.lannedor.widget.OnDetectScrollListener;
import com.lannedor.widget.ParallaxListView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 全部文章列表
 */
public class ArticleActivity extends BaseActivity {

    /**
     * Keys of the string extras read by getIntentData.
     */
    public static final String EXTRA_ID = "article_activity:id";
    public static final String EXTRA_NAME = "article_activity:name";

    private SwipeRefreshLayout mRefreshLayout = null;
    private ParallaxListView mListView = null;
    private MultiplePageLoader<NewsInfo> mLoader = null;
    private NewsAdapter mAdapter = null;
    private String mSubjectID = "";
    private String mTitle = "";
    private int mSelectPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);
        // Intent data is read before initView because both the toolbar title and the request
        // parameter use it.
        getIntentData();
        //注册receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.lannedor.feili.user.like");
        // The receiver is registered here and unregistered in onDestroy, so like updates arrive
        // even while the detail screen covers this one.
        registerReceiver(mReceiver, intentFilter);
        initView();
    }

    private void getIntentData(){
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // If the bundle lacks these keys, getString returns null and replaces the empty
            // defaults; if there is no bundle, the defaults stay.
            mSubjectID = bundle.getString(EXTRA_ID);
            mTitle = bundle.getString(EXTRA_NAME);
        }
    }

    private  void initView(){
        addToolBarSupport();
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        mRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.srl_article_list);
        mListView = (ParallaxListView)findViewById(R.id.lv_article_list);
        mListView.setOnDetectScrollListener(new OnDetectScrollListener() {
            // Shared by both scroll callbacks; each pass loads the current image's matrix into it.
            Matrix imageMatrix;
            @Override
            public void onUpScrolling() {
                int first = mListView.getFirstVisiblePosition();
                int last = mListView.getLastVisiblePosition();
                try{
                    // Child indexes count from the first visible row, so index 0 is position
                    // first.
                    for (int i=0; i< last - first;i++){
                        if(mListView.getChildAt(i).getTag() != null){
                            float[] values = new float[9];
                            ImageView imageView = ((NewsAdapter.ViewHolder)mListView.getChildAt(i).getTag()).iv;
                            // The image's tag holds an Integer that is compared with the view
                            // height. A row whose tag is not an Integer throws ClassCastException,
                            // which ends the whole pass.
                            int bounding = (Integer)imageView.getTag();
                            if(bounding > 0){
                                imageMatrix = imageView.getImageMatrix();
                                imageMatrix.getValues(values);
                                // Index 5 of the 3x3 matrix values is the vertical translation.
                                float translationY = values[5];
                                int extra = Math.abs(bounding - imageView.getHeight());
                                if(bounding > imageView.getHeight()){
                                    DLog.i("onUpScrolling : " + bounding+" _" + translationY+" _"+ extra);
                                    // With a tag of 600 and a height of 400, extra is 200, so the
                                    // image moves up 0.8 pixels per event until its translation
                                    // passes -200, about 250 events.
                                    if(translationY > -extra){
                                        imageMatrix.postTranslate(0,-0.8f);
                                        imageView.setImageMatrix(imageMatrix);
                                        imageView.invalidate();
                                    }
                                }

                            }
                        }
                    }
                }catch (ClassCastException e){

                }
            }

            @Override
            public void onDownScrolling() {
                try{
                    int first = mListView.getFirstVisiblePosition();
                    int last = mListView.getLastVisiblePosition();
                    for (int i=0; i< last - first;i++){
                        if(mListView.getChildAt(i).getTag() != null){
                            ImageView imageView = ((NewsAdapter.ViewHolder)mListView.getChildAt(i).getTag()).iv;
                            float[] values = new float[9];
                            int bounding = (Integer)imageView.getTag();
                            if(bounding > 0){
                                imageMatrix = imageView.getImageMatrix();
                                imageMatrix.getValues(values);
                                float translationY = values[5];
                                int extra = Math.abs(bounding - imageView.getHeight());
                                if(extra <= 0){
                                    extra = 0;
                                }
                                DLog.i("onDownScrolling : " + bounding+" _" + translationY+" _"+ extra);
                                // Scrolling down moves the image back by 0.8 pixels per event
                                // while its translation is below 0, so it never goes past its
                                // resting place.
                                if(translationY < 0){
                                    imageMatrix.postTranslate(0,0.8f);
                                    imageView.setImageMatrix(imageMatrix);
                                    imageView.invalidate();
                                }
                            }
                        }
                    }


                }catch (ClassCastException e){

                }
            }
        });

        // The subclass only forwards rows to this activity's setAdapter and names
        // MultipleDataInfo<NewsInfo> as the reply type for parsing.
        mLoader = new MultiplePageLoader<NewsInfo>(getActivity(), "http://api.giftshop.example/index.php?m=Socketv2&a=articleList", mRefreshLayout, mListView) {

            @Override
            public void setAdapter(ArrayList<NewsInfo> data) {
                ArticleActivity.this.setAdapter(data);
            }
            @Override
            public Type getTypeToken() {
                return new TypeToken<MultipleDataInfo<NewsInfo>>(){}.getType();
            }
        };

        // spec_id is set before any load that onResume triggers.
        HashMap<String,String> params = new HashMap<>();
        params.put("spec_id",mSubjectID);
        mLoader.setParams(params);
        mLoader.setEmptyText(getString(R.string.no_news));
        mLoader.setEmptyIcon(R.drawable.ic_empty_news);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Taps on positions beyond the loaded rows are ignored.
                if(position < mLoader.getData().size()){
                    // The position is kept so the like broadcast can find this row; setAdapter
                    // resets it to -1.
                    mSelectPosition = position;
                    NewsInfo info = mLoader.getData().get(position);
                    Bundle bundle = new Bundle();
                    bundle.putString("NewsDetailActivity:id",info.id);
                    toActivity(NewsDetailActivity.class,bundle);
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //请求数据
        if(mLoader.getData() == null){
            mLoader.load();
        }else{
            setAdapter(mLoader.getData());
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    /**
     * 设置适配器
     * @param data 数据内容
     */
    private void setAdapter(ArrayList<NewsInfo> data){
        // The adapter is created once with the first list passed; later calls ignore the argument
        // and only call notifyDataSetChanged.
        mSelectPosition = -1;
        if(mAdapter == null){
            mAdapter = new NewsAdapter(getActivity(),data);
            mListView.setAdapter(mAdapter);
        }else{
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 同步相关数据
     */
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Writes the broadcast's data extra into the remembered row's likes, removes the row
            // and reinserts it at the same index, then rebinds. The rebind resets the position to
            // -1, so each click allows at most one update.
            if(mLoader != null && mLoader.getData() != null){
                ArrayList<NewsInfo> list =  mLoader.getData();
                if(mSelectPosition != -1 && mSelectPosition < list.size()){
                    NewsInfo info = list.get(mSelectPosition);
                    if(info != null){
                        info.likes = intent.getStringExtra("data");
                        mLoader.getData().remove(mSelectPosition);
                        mLoader.getData().add(mSelectPosition,info);
                        setAdapter(mLoader.getData());
                        DLog.i("update like num");
                    }
                }

            }
        }
    };
}
