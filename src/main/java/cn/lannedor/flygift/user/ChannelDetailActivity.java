/*
 * Shows one channel's header (background, logo, name, slogan, follower count and follow button)
 * above a two-tab pager of article and forum fragments, and lets the user follow, unfollow or
 * share the channel. The channel comes either as a parcel in the intent, which is shown at once,
 * or only as an id, which is fetched and shown once the reply parses. setHeadInfo fills the header
 * and rebuilds the fragments and tabs. A login broadcast clears the channel and runs that path
 * again through getData. App bar offsets drive the toolbar styling and a refresh flag, and page
 * selection drives a handler that shows or hides the review bar.
 */
package cn.lannedor.flygift.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ChannelInfo;
import cn.lannedor.flygift.bean.ShareInfo;
import cn.lannedor.flygift.user.fragment.ChannelArticleFragment;
import cn.lannedor.flygift.user.fragment.ChannelForumFragment;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class ChannelDetailActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Intent extra keys: EXTRA_DATA carries a parcelled ChannelInfo, EXTRA_ID a bare channel id
     * used when no parcel is given.
     */
    public static final String EXTRA_DATA     = "channel_detail_activity:data";
    public static final String EXTRA_ID       = "channel_datail_activity:id";

    public String[]            mTabsTitle     = null;

    public ArrayList<Fragment> mFragments     = new ArrayList<>();
    public ViewPager           mViewPager     = null;
    public CollapsingToolbarLayout mCTL      = null;

    private CircleImageView    civ_logo;
    private ImageView          iv_bg;
    private TextView           tv_name;
    private TextView           tv_slogan;
    private TextView           tv_care_num;
    private LinearLayout       ll_btn_care;
    private AppBarLayout       mAppBarLayout = null;
    private ChannelInfo        mInfo         = null;
    private String             mID           = null;

    /**
     * Set while a follow or unfollow request is in flight, so taps on the follow button are
     * ignored until it completes or fails.
     */
    private boolean isFollowing = false;

    /**
     * True only while the app bar is fully expanded (offset 0); read through getRefreshEnable.
     */
    private boolean isRefershEnable = false;

    /**
     * Last applied collapsed state; null means none has been applied yet, so the next offset
     * report always restyles the toolbar.
     */
    private Boolean mCollapsed = null;

    private CoordinatorLayout mCoordinatorLayout = null;

    private LinearLayout mReview      = null;
    private TabLayout    mTabLayout   = null;
    private MenuItem     mShareItem   = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_detail);
        // Order matters: the intent must set mInfo or mID before getData decides whether to fetch,
        // and the views must exist before setHeadInfo fills them.
        getIntentData();
        initView();
        getData(); // 获取网络数据
        // Registered here and unregistered in onDestroy; only the login action is acted on by
        // mReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.lannedor.flygift.login");
        intentFilter.addAction("cn.lannedor.flygift.logout");
        registerReceiver(mReceiver, intentFilter);
    }

    private void getIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mInfo = bundle.getParcelable(EXTRA_DATA);
            mID = bundle.getString(EXTRA_ID);
            if (mInfo != null) {
                // A parcelled channel's own id takes precedence over any EXTRA_ID value.
                mID = mInfo.id;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_channel_detail, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Cached so onOffsetChanged can swap the share icon; it stays null until the menu has been
        // prepared, which is why every use checks for null.
        mShareItem = menu.findItem(R.id.action_channel_share);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_channel_share) {
            if(mInfo!=null)
            showDialogShare();
        }
        return super.onOptionsItemSelected(item);
    }

    private ShareDialog mShareDialog = null;

    private void showDialogShare() {
        // A dialog that is still showing is dismissed before a new one replaces it, so only one
        // share dialog is open at a time.
        if (mShareDialog != null && mShareDialog.isShowing()) {
            mShareDialog.dismiss();
        }
        mShareDialog = new ShareDialog(getActivity());
        ShareInfo temp = new ShareInfo();
        temp.title = mInfo.share_title;
        temp.msg = mInfo.share_content;
        temp.bitmapUrl = mInfo.logo;
        temp.url = mInfo.share_url;
        mShareDialog.setShareInfo(temp);
        mShareDialog.show();
    }

    Drawable default_back_icon = null;

    private void initView() {
        // Kept so the default back arrow can be restored when the app bar expands again after
        // being collapsed.
        default_back_icon = getResources().getDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout_channel);
        mCTL = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout_channel);
        mCTL.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        mCTL.setCollapsedTitleTextColor(getResources().getColor(R.color.textColorPrimary));
        mViewPager = (ViewPager) findViewById(R.id.vp_channel_detail_content);

        civ_logo = (CircleImageView) findViewById(R.id.civ_channel_logo);
        iv_bg = (ImageView) findViewById(R.id.iv_channel_bg);
        tv_name = (TextView) findViewById(R.id.tv_channel_name);
        tv_slogan = (TextView) findViewById(R.id.tv_channel_intro);
        tv_care_num = (TextView) findViewById(R.id.tv_channel_care_num);
        ll_btn_care = (LinearLayout) findViewById(R.id.ll_channel_care);
        mReview = (LinearLayout) findViewById(R.id.rl_channel_forum_add);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);


        // Posted rather than handled inline, so the keyboard is hidden and the review bar starts
        // hidden once the handler runs after onCreate.
        mHandler.sendEmptyMessage(0);
        addToolBarSupport();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mAppBarLayout = (AppBarLayout) findViewById(R.id.appbar_channel);

        ll_btn_care.setOnClickListener(listener);
        mAppBarLayout.addOnOffsetChangedListener(this);
    }

    private void setHeadInfo() {
        if (mInfo != null) {
            hideReview();
            ImageLoader.getInstance().displayImage(mInfo.img, iv_bg, getDisplayImageOptions());
            ImageLoader.getInstance().displayImage(mInfo.logo, civ_logo, getDisplayImageOptions());
            tv_name.setText(mInfo.name);
            tv_slogan.setText(mInfo.slogan);

            // Above API 18 the toolbar's own title is used and the collapsing title is turned off,
            // and mCollapsed is reset so the next offset report applies the styling. On older
            // versions the CollapsingToolbarLayout shows the name itself.
            if (Build.VERSION.SDK_INT > 18) {
                getSupportActionBar().setTitle(mInfo.name);
                mCTL.setTitleEnabled(false);
                mCollapsed = null;
            } else {
                mCTL.setTitle(mInfo.name);
            }

            // The list is cleared first because the adapter holds this same list, and a reload
            // after login must not leave the old fragments in it.
            mFragments.clear();
            mFragments.add(ChannelArticleFragment.getIntance(mInfo));
            mFragments.add(ChannelForumFragment.getIntance(mInfo));
            // A change of 0 only redraws the stored follower count.
            setCareNum(0);
            setCareBtnStatus();
            setPageAdapter();
        }
    }

    private void setPageAdapter() {
        mTabsTitle = getResources().getStringArray(R.array.channel_detail_tabs);
        // Each title gets a "(%d unit)" suffix that getPageTitle and the set*Count methods format.
        // For example, a title "Articles" with 12 articles becomes "Articles(12" plus the article
        // unit plus ")". The array is reloaded from resources on each call.
        mTabsTitle[0]=mTabsTitle[0]+"(%d"+getString(R.string.article_unit)+")";
        mTabsTitle[1]=mTabsTitle[1]+"(%d"+getString(R.string.comment_unit)+")";
        mViewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), mFragments));
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The page position becomes the handler's message code: page 0 hides the review
                // bar and the keyboard, and page 1 shows the review bar. The 100 ms delay lets the
                // page change settle first.
                mHandler.sendEmptyMessageDelayed(position, 100);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Tabs are rebuilt from the adapter's formatted titles so the counts appear. (Adding
        // setTabsFromPagerAdapter here would unhook the tabs from the adapter, and the next
        // setAdapter, after a login, would then throw.)
        mTabLayout.setupWithViewPager(mViewPager);
    }

    private void setCareBtnStatus() {
        if (mInfo != null) {
            ImageView iv_status = (ImageView) ll_btn_care.findViewById(R.id.iv_channel_care_img);
            TextView tv_text = (TextView) ll_btn_care.findViewById(R.id.tv_channel_care_text);
            // The follow flag is a string, and only "1" counts as followed; null or any other
            // value shows the red follow button.
            if ("1".equals(mInfo.isfollow)) { // 已关注
                ll_btn_care.setBackgroundResource(R.drawable.shape_white_transplate_round);
                iv_status.setImageResource(R.drawable.ic_care_right);
                tv_text.setText(R.string.has_follow);
            } else {
                ll_btn_care.setBackgroundResource(R.drawable.shape_red_btn);
                iv_status.setImageResource(R.drawable.ic_mini_add);
                tv_text.setText(R.string.follow);
            }
        }
    }

    /**
     * Adds change to the stored follower count, writes the result back into mInfo, and displays it
     * clamped at zero. For example, "5" with -1 stores "4". "0" with -1 stores "-1" but displays
     * 0. A value that does not parse displays 0 and leaves mInfo.follows unchanged.
     */
    private void setCareNum(int change) {
        if (mInfo != null) {
            try {
                int count = Integer.valueOf(mInfo.follows);
                count += change;
                mInfo.follows = count + "";
                tv_care_num.setText((count > 0 ? count : 0) + getString(R.string.channel_care_num));
            } catch (Exception e) {
                e.printStackTrace();
                tv_care_num.setText("0" + getString(R.string.channel_care_num));
            }
        }
    }


    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_channel_care:
                    toggleFollow();
                    break;
            }
        }
    };


    /**
     * The endpoint is chosen from the current follow flag. The local flag, the count and the
     * button flip only after the reply's header parses without a NetReqException, so a failed
     * request leaves the UI as it was.
     */
    private void toggleFollow() {
        if (mInfo != null && !isFollowing) {
            String url = null;
            if ("1".equals(mInfo.isfollow)) {// 取消关注
                url = "http://shop.api.example/index.php?m=channel&a=unfollow";
            } else {// 关注
                url = "http://shop.api.example/index.php?m=channel&a=follow";
            }
            HashMap<String, String> map = new HashMap<>();
            map.put("channel_id", mID);
            addGetRequest(url, map, new OnRequestCallBack() {
                @Override
                public void onStart() {
                    isFollowing = true;
                    if (mLoadDialog != null) mLoadDialog.show();
                }

                @Override
                public void onComplete(String result) {
                    try {
                        // This throws on an error reply, which skips the state flip below. Error
                        // code 1000 sends the user to log in.
                        JSONParser.parserHeadOnly(result);
                        if ("1".equals(mInfo.isfollow)) { // 已关注
                            mInfo.isfollow = "0";
                            setCareNum(-1);
                            setCareBtnStatus();
                            Intent intent = new Intent();
                            intent.setAction("cn.lannedor.flygift.user.channel_cancel");
                            intent.putExtra("data", mInfo);
                            // Other screens learn of the change through this broadcast, which
                            // carries the updated ChannelInfo, with the follow flag and count
                            // already changed.
                            sendBroadcast(intent);
                        } else {
                            mInfo.isfollow = "1";
                            setCareNum(1);
                            setCareBtnStatus();
                            Intent intent = new Intent();
                            intent.putExtra("data", mInfo);
                            intent.setAction("cn.lannedor.flygift.user.channel_add");
                            sendBroadcast(intent);
                        }
                    } catch (NetReqException e) {
                        e.printStackTrace();
                        if (e.getErrorCode() == 1000) { // 未登录
                           toLogin();
                        }
                    }
                    // Cleared on both the success path and the handled-error path, and in onError,
                    // so the button never stays locked.
                    isFollowing = false;
                    if (mLoadDialog != null) mLoadDialog.dismiss();
                }

                @Override
                public void onError(VolleyError error) {
                    isFollowing = false;
                    if (mLoadDialog != null) mLoadDialog.dismiss();
                }
            });
        }
    }

    private void getData() {
        // A channel passed in the intent is shown without a request. Otherwise it is fetched by
        // mID, and the header is built only if the reply parses into a ChannelInfo.
        if (mInfo != null) {
            setHeadInfo();
        } else {
            HashMap<String, String> map = new HashMap<>();
            map.put("channel_id", mID);
            addGetRequest("http://shop.api.example/index.php?m=channel&a=info", map, new OnRequestCallBack() {
                @Override
                public void onStart() {
                    if (mLoadDialog != null) mLoadDialog.show();
                }

                @Override
                public void onComplete(String result) {
                    Type type = new TypeToken<ChannelInfo>() {
                    }.getType();
                    JSONParser<ChannelInfo> parase = new JSONParser<>(type, result);
                    try {
                        mInfo = parase.doParse();
                        setHeadInfo();
                    } catch (NetReqException e) {
                        e.printStackTrace();
                    }
                    if (mLoadDialog != null) mLoadDialog.dismiss();
                }

                @Override
                public void onError(VolleyError error) {
                    if (mLoadDialog != null) mLoadDialog.dismiss();
                }
            });
        }
    }


    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // offset is 0 when the bar is fully expanded and grows more negative as it collapses.
        isRefershEnable = offset == 0 ? true : false;
        // The bar counts as collapsed once it has moved further than the value
        // WidgetUtil.dp2pxFloat returns for 110.
        boolean collapsed = Math.abs(offset) > WidgetUtil.dp2pxFloat(getActivity(), 110);
        // Restyled only when the state changes: each restyle requests a layout, and every layout
        // reports the offset again.
        if (Build.VERSION.SDK_INT > 18 && !Boolean.valueOf(collapsed).equals(mCollapsed)) {
            mCollapsed = collapsed;
            if (collapsed) { // 折叠up
                // Collapsed: dark share icon, default up indicator and the channel name as title.
                // Expanded: white share icon, the saved back drawable and an empty title.
                if (mShareItem != null) mShareItem.setIcon(R.drawable.ic_action_share);
                getSupportActionBar().setHomeAsUpIndicator(0);
                // the name comes once the channel is loaded (setHeadInfo then sets the title)
                if (mInfo != null) getSupportActionBar().setTitle(mInfo.name);
            } else {
                if (mShareItem != null) mShareItem.setIcon(R.drawable.ic_action_share_white);
                getSupportActionBar().setHomeAsUpIndicator(default_back_icon);
                getSupportActionBar().setTitle("");
            }
        }
        DLog.i("offsetChanged :" + offset);
    }

    public boolean getRefreshEnable() {
        return isRefershEnable;
    }

    /**
     * Holds the activity's own mFragments list rather than a copy, so the fragments must be in
     * place before setAdapter is called.
     */
    public class MyFragmentAdapter extends FragmentStatePagerAdapter {
        private ArrayList<Fragment> mData            = null;
        private FragmentManager     mFragmentManager = null;

        public MyFragmentAdapter(FragmentManager fm, ArrayList<Fragment> data) {
            super(fm);
            mData = data;
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) { // 获取相应位置的fragment
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles exist only for positions 0 and 1 and are formatted with the current counts.
            // Any other position gets an empty string.
            String str = "";
            if (position == 0) {
                str = String.format(mTabsTitle[position],getArticleCount());
            } else if (position == 1) {
                str = String.format(mTabsTitle[position],getCommentCount());
            }
            return str;
        }

    }

    /**
     * Fades the review bar out while sliding it down by its own height over 500 ms. The height is
     * read when the animation is built, so before layout it is 0 and only the fade shows.
     */
    private void hideReview(){
        AnimatorSet set =new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mReview,"alpha",1,0);
        ObjectAnimator transY = ObjectAnimator.ofFloat(mReview,"translationY",0,mReview.getHeight());
        set.playTogether(alpha,transY);
        set.setDuration(500);
        set.setInterpolator(new AccelerateInterpolator());
        set.start();

    }

    /**
     * The reverse of hideReview: the bar fades in and slides up from one height below its place.
     */
    private void showReview(){
        AnimatorSet set =new AnimatorSet();
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mReview,"alpha",0,1);
        ObjectAnimator transY = ObjectAnimator.ofFloat(mReview,"translationY",mReview.getHeight(),0);
        set.playTogether(alpha,transY);
        set.setDuration(500);
        set.setInterpolator(new AccelerateInterpolator());
        set.start();

    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.lannedor.flygift.login".equals(action)) {// 登录动作，重新获取数据
                DLog.i("action:"+"cn.lannedor.flygift.login");
                // A login can change the follow state, so the cached channel is dropped and
                // reloaded by id. This rebuilds the header, fragments and tabs through
                // setHeadInfo.
                if (mID != null) {
                    mInfo = null;
                    getData();
                }
            }
        }
    };

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The keyboard is hidden only if some view has focus, because the window token
                    // is taken from that view.
                    if(getCurrentFocus()!=null) {
                        InputMethodManager manger = (InputMethodManager) getSystemService(Context
                                .INPUT_METHOD_SERVICE);
                        manger.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                    hideReview();
                    break;
                case 1:
                    showReview();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Stores the new count in mInfo and rewrites tab 0's text in place. It needs mTabsTitle, which
     * setPageAdapter fills once the channel has loaded. setCommentCount does the same for tab 1.
     */
    public void setArticleCount(int count){
        if(mInfo!=null){
            mInfo.article_count=""+count;
          mTabLayout.getTabAt(0).setText(String.format(mTabsTitle[0],getArticleCount()));
        }
    }


    public void setCommentCount(int count){
        if(mInfo!=null){
            mInfo.comment_count=""+count;
            mTabLayout.getTabAt(1).setText(String.format(mTabsTitle[1],getCommentCount()));
        }
    }

    /**
     * Parses the stored count and falls back to 0 when there is no channel or the value is null or
     * not a number; getCommentCount does the same.
     */
    public int getArticleCount(){
        if(mInfo!=null){
            try{
                return Integer.valueOf(mInfo.article_count);
            }catch (Exception e){
            }
        }
        return 0;
    }

    public int getCommentCount(){
        if(mInfo!=null){
            try{
                return Integer.valueOf(mInfo.comment_count);
            }catch (Exception e){
            }
        }
        return 0;
    }

    public View getReView(){
        return mReview;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mReceiver);
    }
}
