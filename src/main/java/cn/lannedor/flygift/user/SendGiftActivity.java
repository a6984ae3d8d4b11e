/*
 * Shows a pager of order-list pages with tabs and opens it on the tab that matches an order status
 * passed in. onCreate reads the status from the launching intent before it builds the views, and
 * onActivityResult can change it later. Both only store the tab index in mCurrentPosition, and
 * onResume applies it to the pager. Swiping also writes mCurrentPosition, so coming back to the
 * screen keeps the tab last viewed. Each page is an OrderListFragment built from one title of the
 * order_tabs array and the status code at the same index of mStatus.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.user.fragment.OrderListFragment;

import com.lannedor.tools.DLog;

import java.util.ArrayList;

public class SendGiftActivity extends BaseActivity{
    public static final String STATUS = "SENDGIFT:POSITION";
    public static final int REQUEST_CODE_AREA = 0x99;
    private ViewPager mViewPager = null;
    private ArrayList<BaseFragment> mData = null;
    private String[] mTitles = null;
    private int mCurrentPosition = 0;
    /**
     * Status code given to each page by tab index: tab 0 lists status 1, tab 1 status 4, tab 2
     * status 6 and tab 3 status 7. setData indexes this array with each title's index, so
     * order_tabs may hold at most four titles.
     */
    private int[] mStatus = new int[] {1, 4, 6, 7};
    private TabLayout mTabLayout = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_gifts);
        getIntentData();
        initView();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code is accepted; only a RESULT_OK reply whose extras hold STATUS changes
        // the tab. The new index takes effect in onResume, which runs after this callback.
        switch (resultCode){
            case RESULT_OK:
                Bundle bundle = data.getExtras();
                if (bundle!=null){
                    String status = bundle.getString(STATUS);
                    DLog.i("orderlist status:"+status);
                    mCurrentPosition = getPosition(status);
                }
                break;
        }
    }
    private void getIntentData(){
        Bundle bundle = getIntent().getExtras();
        if (bundle!=null){
            String status = bundle.getString(STATUS);
            DLog.i("orderlist status:"+status);
            mCurrentPosition = getPosition(status);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mViewPager!=null){
            // Applies whichever index was stored last, whether it came from the intent, a returned
            // result or a swipe.
            mViewPager.setCurrentItem(mCurrentPosition);
        }
    }

    // Maps an order status to the tab position
    private int getPosition(String status){
        // Text that is not an integer, null included, lands in the catch and leaves tab 0, and so
        // do unmatched numbers such as 1. Example: "5" parses to 5 and selects tab 1, the same tab
        // as 2 and 4, while "6" selects tab 2, like 3.
        int position = 0;
        try {
            int index = Integer.valueOf(status);
            switch (index){
                case 2:
                    position = 1;
                    break;
                case 3:
                    position = 2;
                    break;
                case 4:
                case 5:
                    position = 1;
                    break;
                case 6:
                   position=2;
                   break;
                case 7:
                    position = 3;
                    break;

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return position;
    }
    private void initView(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        hideToolBarDriver();
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.vp_send_gift_content);
        setData();
        // setupWithViewPager links tab clicks to page swipes, and setTabsFromPagerAdapter rebuilds
        // the tabs from the adapter's page titles. Both need the adapter that setData has just
        // set.
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setTabsFromPagerAdapter(mViewPager.getAdapter());


        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Storing the swiped index makes onResume restore this tab rather than the one
                // from the intent.
                mCurrentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }
    private void setData(){
        addToolBarSupport();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow starts MainActivity first when hasMainActivity returns false, then closes
        // this screen in every case.
        mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!hasMainActivity()){
                    toActivity(MainActivity.class,null);
                }
                finish();

            }
        });
        mTitles = getResources().getStringArray(R.array.order_tabs);
        mData = new ArrayList<>();
        // One page per title, and each takes the status code at the same index.
        for (int i=0;i<mTitles.length;i++){
            OrderListFragment fragment = OrderListFragment.getInstance(mTitles[i],mStatus[i]);
            mData.add(fragment);
        }

        mViewPager.setAdapter(new GiftFragmentAdapter(mData));
        // A limit of five is above the page count, so every page stays alive while the user swipes
        // between tabs.
        mViewPager.setOffscreenPageLimit(5);


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Serves pages from the list it is given, which is the activity's own mData list and not a
     * copy of it.
     */
    class GiftFragmentAdapter extends FragmentPagerAdapter{
        private ArrayList<BaseFragment> mData = null;

        public GiftFragmentAdapter(ArrayList<BaseFragment> data) {
            super(getSupportFragmentManager());
            this.mData = data;
        }

        @Override
        public Fragment getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getCount() {
            return mData == null?0:mData.size();

        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The cast holds because setData adds only OrderListFragment instances.
            return ((OrderListFragment)mData.get(position)).mTitle;
        }
    }
}
