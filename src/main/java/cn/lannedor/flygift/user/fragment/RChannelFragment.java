/*
 * Shows a paged, pull-to-refresh list of recommended channels and keeps it in step with app-wide
 * broadcasts. initView builds a MultiplePageLoader bound to the refresh layout and list. The
 * loader owns the data list and calls back setAdapter, which routes to setChannelAdapter. onResume
 * loads the first page when the list is empty and otherwise just refreshes the adapter. A receiver
 * registered in onAttach and removed in onDetach patches single channels on follow or unfollow
 * broadcasts, and empties the list on login or logout so the next resume reloads it.
 */
package cn.lannedor.flygift.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lannedor.flygift.adapter.ChannelAdapter;
import cn.lannedor.flygift.bean.ChannelInfo;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.tools.MultiplePageLoader;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.ChannelDetailActivity;
import cn.lannedor.flygift.user.R;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class RChannelFragment extends BaseFragment {

    /**
     * Inflated once and reused on every onCreateView, so the views and the loader outlive a
     * recreated fragment view.
     */
    public View mView = null;
    private SwipeRefreshLayout mRefreshLayout=null;
    private ListView mListView = null;
    private MultiplePageLoader mLoader = null;
    private ChannelAdapter mAdapter = null;

    /**
     * Handles four actions. The two channel actions carry the updated ChannelInfo as a parcelable
     * under "data", and the two account actions wipe the list.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("cn.lannedor.flygift.user.channel_add".equals(action)) {
                if (intent.getExtras() != null) {
                    ChannelInfo info = intent.getExtras().getParcelable("data");
                    addCare(info);
                }
            } else if ("cn.lannedor.flygift.user.channel_cancel".equals(action)) {
                if (intent.getExtras() != null) {
                    ChannelInfo info = intent.getExtras().getParcelable("data");
                    cancelCare(info);
                }
            }else if("cn.lannedor.flygift.login".equals(action)){
                // Clearing the data, dropping the adapter and resetting the loader makes onResume
                // see an empty list and load from the first page again, and makes
                // setChannelAdapter build a fresh adapter.
                if(mLoader!=null&&mLoader.getData()!=null){
                    mLoader.getData().clear();
                    mAdapter=null;
                    mListView.setAdapter(null);
                    mLoader.reset();
                }
            }else if("cn.lannedor.flygift.logout".equals(action)){
                // Same reset as on login, so channels loaded for the previous account are cleared.
                if(mLoader!=null&&mLoader.getData()!=null){
                    mLoader.getData().clear();
                    mAdapter=null;
                    mListView.setAdapter(null);
                    mLoader.reset();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_recommand_channel, null);
            initView();
        } else {
            // On a repeated call the cached view is first removed from the container, since a view
            // can only be attached again once it has no parent.
            container.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on the attaching context and unregistered in onDetach, so broadcasts reach
        // the fragment only while it is attached.
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.lannedor.flygift.user.channel_add");
        filter.addAction("cn.lannedor.flygift.user.channel_cancel");
        filter.addAction("cn.lannedor.flygift.login");
        filter.addAction("cn.lannedor.flygift.logout");
        context.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getContext().unregisterReceiver(mReceiver);
    }

    /**
     * Replaces the first loaded channel whose id matches the broadcast one, so its follow state
     * updates in place; a channel not yet loaded is ignored. Example: with loaded ids [a, b, c]
     * and info.id b, position becomes 1 and item 1 is replaced.
     */
    private void addCare(ChannelInfo info) {
        if (info == null || mLoader == null || mLoader.getData() == null) {
            return;
        }
        int position = -1;
        for (int i = 0; i < mLoader.getData().size(); i++) {
            ChannelInfo tInfo = (ChannelInfo) mLoader.getData().get(i);
            if(tInfo.id.equals(info.id)){
                position = i;
                break;
            }
        }
        if (position > -1) {
            mLoader.getData().set(position, info);
            setChannelAdapter();
        }
    }

    /**
     * Same id lookup and in-place replacement as addCare, used when a channel is unfollowed.
     */
    private void cancelCare(ChannelInfo info) {
        if (info == null || mLoader == null || mLoader.getData() == null) {
            return;
        }
        int position = -1;
        for (int i = 0; i < mLoader.getData().size(); i++) {
            ChannelInfo tInfo = (ChannelInfo) mLoader.getData().get(i);
            if(tInfo.id.equals(info.id)){
                position = i;
                break;
            }
        }
        if (position > -1) {
            mLoader.getData().set(position, info);
            setChannelAdapter();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // An empty or missing list means nothing has been fetched yet, or it was cleared by a
        // login or logout broadcast, so the first page is requested; otherwise the existing rows
        // are only redrawn.
        if(mLoader.getData()==null||mLoader.getData().size()==0){
            mLoader.load();
        }else{
            setChannelAdapter();
        }
    }

    private void initView() {
        mRefreshLayout=(SwipeRefreshLayout)mView.findViewById(R.id.srl_recommand_channel);
        mListView = (ListView) mView.findViewById(R.id.lv_recommand_channel);
        // The loader fetches pages and parses each one with the token below into MultipleDataInfo
        // of ChannelInfo, then calls setAdapter when data arrives.
        mLoader = new MultiplePageLoader(getBaseActivity(), "http://api.shop.example/index.php?m=channel&a=channelList", mRefreshLayout,mListView) {
            @Override
            public void setAdapter(ArrayList data) {
                setChannelAdapter();
            }

            @Override
            public Type getTypeToken() {
                return new TypeToken<MultipleDataInfo<ChannelInfo>>() {
                }.getType();
            }
        };
        mListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Passes the tapped row's ChannelInfo to the detail screen. mAdapter is set by then, because
     * rows exist only once setChannelAdapter has run.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("channel_detail_activity:data",mAdapter.getItem(position));
            getBaseActivity().toActivity(ChannelDetailActivity.class, bundle);
        }
    };

    /**
     * Builds the adapter around the loader's list the first time; later calls only notify it that
     * the data changed.
     */
    private void setChannelAdapter() {
        if (mAdapter == null) {
            mAdapter = new ChannelAdapter(getBaseActivity(), mLoader.getData());
            mListView.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onPageShow() {

    }

    @Override
    public void onPageHide() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapter makes the next setChannelAdapter attach a new one to the list.
        mAdapter=null;
    }
}
