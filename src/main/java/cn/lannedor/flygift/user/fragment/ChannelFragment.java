/*
 * Hosts a two-page tabbed channel screen plus a search overlay that looks up channels by keyword.
 * initView wires the pager and the search view once, when the view is first inflated, and that
 * view is reused afterwards. Typed text, submitted queries and voice results each store their text
 * in mKeywords and then call getChannel, which sends a GET request and fills the overlay's
 * suggestions from the parsed reply. Picking a suggestion opens the channel detail screen.
 * Clearing or closing the search cancels any pending lookup and empties the suggestions.
 */
package cn.lannedor.flygift.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.lannedor.flygift.adapter.SearchChannelAdapter;
import cn.lannedor.flygift.bean.ChannelInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.ChannelDetailActivity;
import cn.lannedor.flygift.user.R;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.google.gson.reflect.TypeToken;
import com.search.material.library.MaterialSearchView;

import java.util.ArrayList;
import java.util.HashMap;

public class ChannelFragment extends BaseFragment{

    private View mView = null;
    private TabLayout mTabLayout = null;
    private ViewPager mViewPager = null;
    private ArrayList<Fragment> mFragmetList = null;
    private MyFragmentAdapter mAdapter = null;
    private String[] mTabText = null;
    private ImageView iv_actionbar = null;
    private MaterialSearchView mSearView = null;
    private SearchChannelAdapter mSearchAdapter = null;
    private ArrayList<ChannelInfo> mSearchData = null;
    private Handler mHandler = new Handler();
    /**
     * Shared by the typing, submit and voice paths. getChannel reads it when it runs, not when the
     * lookup was scheduled.
     */
    private String mKeywords = null;
    /**
     * Delayed lookup posted from onQueryTextChange. It passes false so no loading dialog appears
     * while the user types.
     */
    Runnable searchTask = new Runnable() {
        @Override
        public void run() {
            getChannel(false);
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The layout is inflated and wired only once. Later calls return the same view after
        // calling removeView on the container passed in.
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_channel,null);
            initView();
        }else {
            container.removeView(mView);
        }
        return mView;
    }
    
    /**
     * Rebuilds the page list in place. The adapter holds this same list object, so clearing and
     * refilling it changes what the pager shows.
     */
    private void addFragment() {
        if(mFragmetList == null) {
            mFragmetList = new ArrayList<>();
        }else {
            mFragmetList.clear();
        }
        mFragmetList.add(new RChannelFragment());
        mFragmetList.add(new CChannelFragment());
        setAdapter();
    }
    
    private void initView() {
        
        // Tab titles are looked up by page position, so this array needs at least as many entries
        // as pages added in addFragment.
        mTabText = getResources().getStringArray(R.array.channel_tabs);
        mTabLayout = (TabLayout) mView.findViewById(R.id.tabs);
        mViewPager = (ViewPager) mView.findViewById(R.id.vp_channel_content);
        iv_actionbar = (ImageView) mView.findViewById(R.id.iv_action_search);
        mSearView = (MaterialSearchView) mView.findViewById(R.id.material_searchview);
        mSearView.setHint(getString(R.string.search_channel));
        mSearView.setHintVoice(getString(R.string.speak_search_channel));
        
        iv_actionbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearView.showSearch();
            }
        });
        
        // Must run after mViewPager and mTabLayout are assigned above, because setAdapter uses
        // both.
        addFragment();
        
        mSearView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returns true only for non-empty text. Empty submissions start no request.
                boolean b = false;
                if(!TextUtils.isEmpty(query)) {
                    b = true;
                    mKeywords = query;
                    getChannel(true);
                }
                return b;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if(!TextUtils.isEmpty(newText)) {
                    // Re-typing the current keyword schedules nothing. Earlier posts stay queued.
                    // For example, typing "ca" then "cat" 200 ms later posts two runs, and the
                    // first one, firing at 500 ms, already reads "cat".
                    if(!newText.equals(mKeywords)) {
                        mKeywords = newText;
                        mHandler.postDelayed(searchTask, 500);
                    }
                    
                }else {
                    // Empty text gets the same reset as closing the search: the pending lookup is
                    // dropped, the adapter is removed and mKeywords is nulled.
                    mHandler.removeCallbacks(searchTask);
                    mSearView.setAdapter(null);
                    mKeywords = null;
                    mSearView.dismissSuggestions();
                }
                
                // Always false, whether or not a lookup was scheduled.
                return false;
            }
        });
        
        mSearView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
            @Override
            public void onSearchViewShown() {
                
            }

            @Override
            public void onSearchViewClosed() {
                mHandler.removeCallbacks(searchTask);
                mSearView.setAdapter(null);
                mKeywords = null;
                mSearView.dismissSuggestions();
            }
        });
        
        mSearView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 never opens a detail screen. Any other row is read from the list's
                // current adapter.
                if(position > 0){
                    ChannelInfo info = (ChannelInfo)parent.getAdapter().getItem(position);
                    if(info != null) {
                        //转到频道详情
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("channel_detail_activity:data", info);
                        getBaseActivity().toActivity(ChannelDetailActivity.class, bundle);
                    }
                }
            }
        });
        mSearView.getListView().setDividerHeight(0);
        mSearView.setFragment(this);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply for request code 9999 is treated as voice search. Every other
        // result goes to the superclass.
        if(requestCode == 9999 && resultCode == Activity.RESULT_OK) {
            DLog.i("fragment result Voice");
            //语音搜索
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognized phrase is used, and only when it is non-empty. It then
            // runs the lookup with the loading dialog shown.
            if(matches != null && matches.size() > 0) {
                String searchWrd = matches.get(0);
                if(!TextUtils.isEmpty(searchWrd)) {
                    mKeywords = searchWrd;
                    getChannel(true);
                }
            }
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        
    }

    @Override
    public void onPageShow() {
        
    }
    
    @Override
    public void onPageHide() {
        
    }
    
    /**
     * The first call creates the adapter and links the tabs to the pager. Later calls only notify
     * the existing adapter that the shared list changed.
     */
    private void setAdapter() {
        if(mAdapter == null) {
            mAdapter = new MyFragmentAdapter(getChildFragmentManager(), mFragmetList);
            mViewPager.setAdapter(mAdapter);
            mTabLayout.setupWithViewPager(mViewPager);
            mTabLayout.setTabsFromPagerAdapter(mViewPager.getAdapter());
            // Keeps one page on each side of the current one alive, so with two pages both stay in
            // memory.
            mViewPager.setOffscreenPageLimit(1);
        }else {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    public class MyFragmentAdapter extends FragmentStatePagerAdapter{

        /**
         * The same list instance passed in by setAdapter, not a copy.
         */
        private ArrayList<Fragment> mData = null;
        private FragmentManager mFragmentManager = null;
        
        public MyFragmentAdapter(FragmentManager fm,ArrayList<Fragment> list) {
            super(fm);
            mData = list;
            mFragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            return mData.get(position);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages.
            return mData == null ? 0 : mData.size();
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            
            // Throws if mTabText has fewer entries than pages.
            return mTabText[position];
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A new adapter is built for every reply, replacing the previous suggestions, and the
     * suggestion list is then shown.
     */
    private void setSearchAdapter(ArrayList<ChannelInfo> list) {
        mSearchAdapter = new SearchChannelAdapter(getActivity(), list);
        mSearView.setAdapter(mSearchAdapter);
        mSearView.showSuggestions();
    }
    
    private void getChannel(final boolean show) {
        // Skips the request when the fragment is not attached. This can happen when a delayed
        // search fires after the fragment has been removed.
        if(isAdded()) {
            HashMap<String, String> params = new HashMap<>();
            // mKeywords must be non-null here; every caller sets it to non-empty text first.
            // addGetRequest URL-encodes it.
            params.put("keywords", mKeywords);
            // A large limit asks the server for all matches in one reply.
            params.put("limit", "10000");
            getBaseActivity().addGetRequest("http://gifts.example/index.php?m=channel&a=channelList", params, new OnRequestCallBack() {
                
                @Override
                public void onStart() {
                    // The dialog is shown only when show is true (submit and voice). It is
                    // dismissed on error and on completion either way.
                    if(show && getBaseActivity().mLoadDialog != null) {
                        getBaseActivity().mLoadDialog.show();
                    }
                }
                
                @Override
                public void onError(VolleyError error) {
                    if(getBaseActivity().mLoadDialog != null) {
                        getBaseActivity().mLoadDialog.dismiss();
                    }
                }
                
                @Override
                public void onComplete(String json) {
                    JSONParser<MultipleDataInfo<ChannelInfo>> parser = new JSONParser<>(new TypeToken<MultipleDataInfo<ChannelInfo>>(){}.getType(),json);
                    try {
                        MultipleDataInfo<ChannelInfo> info = parser.doParse();
                        // A null parse result leaves the current suggestions unchanged. A
                        // NetReqException is only printed. In both cases the finally block still
                        // dismisses the dialog.
                        if(info != null) {
                            setSearchAdapter(info.data);
                        }
                    } catch (NetReqException e) {
                        e.printStackTrace();
                    }finally {
                        if(getBaseActivity().mLoadDialog != null) {
                            getBaseActivity().mLoadDialog.dismiss();
                        }
                    }
                }
            });
        }
        
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DLog.i("home fragment onDestroyView");
        // Closes an open search overlay along with the view, so it does not stay open on the
        // reused view.
        if(mSearView.isSearchOpen()) {
            mSearView.closeSearch();
        }
    }
}
