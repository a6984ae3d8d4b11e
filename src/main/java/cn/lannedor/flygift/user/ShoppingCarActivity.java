/*
 * Shows the user's shopping cart as a swipeable list, loads it from the cart endpoint, and keeps
 * totals, selection and server quantities in step as the user edits it. mList is the one backing
 * list. The network load, the broadcast receiver, the swipe-delete menu and the adapter callbacks
 * all change it, then call setShoppingCarAdapter, which recomputes prices and either refreshes the
 * list or shows the empty view. Quantity changes and removals are also sent to the server by POSTs
 * whose handlers do nothing. Checkout passes the selected items to OrderConfirmActivity.
 */
package cn.lannedor.flygift.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.ShoppingCarAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ShoppingCarInfo;
import cn.lannedor.flygift.net.PaserRequest;
import cn.lannedor.flygift.tools.FloatUtil;
import cn.lannedor.flygift.tools.Log;
import cn.lannedor.flygift.tools.WidgetUtil;
import cn.lannedor.flygift.widget.EmptyView;
import cn.lannedor.flygift.widget.swipMenuListView.SwipeMenu;
import cn.lannedor.flygift.widget.swipMenuListView.SwipeMenuCreator;
import cn.lannedor.flygift.widget.swipMenuListView.SwipeMenuItem;
import cn.lannedor.flygift.widget.swipMenuListView.SwipeMenuListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 类描述：购物车
 */
public class ShoppingCarActivity extends BaseActivity {

    /**
     * ButterKnife.bind in onCreate fills these fields and onDestroy clears them, so they are valid
     * only between those calls. They are not private because the binder assigns them directly.
     */
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.fl_show_container)
    FrameLayout flShowContainer;
    @Bind(R.id.swipe_menu_listview)
    SwipeMenuListView swipeMenuListview;
    @Bind(R.id.toolbar_driver)
    View toolbarDriver;
    @Bind(R.id.btn_statement)
    Button btnStatement;
    @Bind(R.id.iv_all_select)
    ImageView ivAllSelect;
    @Bind(R.id.tv_count_price)
    TextView tvCountPrice;
    @Bind(R.id.rl_all_select)
    RelativeLayout rlAllSelect;

    /**
     * Created on the first refresh of a non-empty list and then reused, so later changes to mList
     * only need notifyDataSetChanged.
     */
    private ShoppingCarAdapter mAdapter = null;
    private EmptyView mEmptyView = null;
    /**
     * Mirrors the select-all icon. selectAll flips it, updateAllSelect recomputes it from the
     * rows, and every broadcast update resets it to false.
     */
    private boolean isSelectAll = false;
    /**
     * Never reassigned: it is handed to the adapter when the adapter is created, and afterwards it
     * is only cleared, added to or removed from.
     */
    private ArrayList<ShoppingCarInfo> mList = new ArrayList<ShoppingCarInfo>();
    /**
     * Sum of num times price over selected rows only, rebuilt from zero on each updateCountPrice.
     */
    private double totalPrice = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping_car);
        ButterKnife.bind(this);
        // initMenu uses swipeMenuListview, so it must follow the bind. initView must come before
        // initData because the load callbacks use mEmptyView.
        initMenu();
        initView();
        initData();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.lannedor.feili.user.update.shoppingcar");
        // The receiver stays registered until onDestroy, so cart updates sent while this screen is
        // in the background are still applied.
        registerReceiver(mReceiver, intentFilter);
    }

    private void initMenu() {
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Each row gets exactly one menu item, so index 0 in the click listener below is
                // the delete action.
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(getResources().getDrawable(R.color.red_ff4258));
                deleteItem.setWidth(WidgetUtil.dp2px(ShoppingCarActivity.this,50));
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitle("删除");
                deleteItem.setTitleSize(14);
                menu.addMenuItem(deleteItem);
            }
        };
        swipeMenuListview.setMenuCreator(creator);
        swipeMenuListview.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                    case 0:
                        // num is set to 0 first so that the reduce request sends number 0. The
                        // request is built before the remove because it reads the row at position.
                        mList.get(position).num = "0";
                        reduceShoppingCarNum(position);
                        mList.remove(position);
                        setShoppingCarAdapter();
                        break;
                }
                return false;
            }
        });
    }

    private void initView() {
        addToolBarSupport();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.my_shoppingcar);
        // Retry hides the empty view and reloads the whole cart.
        mEmptyView = new EmptyView(getActivity(), flShowContainer, getString(R.string.shopping_car_is_empty), R.drawable.ic_shop_empty, new EmptyView.onRetryListener() {
            @Override
            public void onRetry() {
                mEmptyView.dimiss();
                initData();
            }
        });
    }

    private void initData() {
        // A null parameter map is passed; the fetched cart replaces the whole of mList.
        addGetRequest("http://shop.api.example/index.php?m=Gift&a=getCartItemUpdate", null,
                new OnRequestCallBack() {

                    @Override
                    public void onStart() {
                        if (mLoadDialog != null) {
                            mLoadDialog.show();
                        }
                    }

                    @Override
                    public void onComplete(String json) {
                        Log.e(json);
                        JSONParser<ShoppingCarInfo> parser = new JSONParser<ShoppingCarInfo>(new TypeToken<ArrayList<ShoppingCarInfo>>() {
                        }.getType(), json);

                        try {
                            // The list is cleared before parsing and again on a parse failure, so
                            // a bad response leaves an empty cart rather than the previous rows.
                            mList.clear();
                            ArrayList<ShoppingCarInfo> list = parser.doParseToList();
                            for (ShoppingCarInfo item : list) {
                                mList.add(item);
                            }
                        } catch (NetReqException e) {
                            e.printStackTrace();
                            mList.clear();
                        }

                        if (mLoadDialog != null) {
                            mLoadDialog.dismiss();
                        }

                        if (mList.size() > 0) {
                            setShoppingCarAdapter();
                        } else {
                            // The empty branch still recalculates, so the price label and the
                            // counters are rebuilt from the now-empty list before the empty view
                            // appears.
                            updateCountPrice();
                            mEmptyView.showEmpty();
                        }

                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (mLoadDialog != null) {
                            mLoadDialog.dismiss();
                        }
                        // A failed request shows the empty view with a network error toast; the
                        // view's retry calls initData again.
                        mEmptyView.showEmpty();
                        ShowMessage.toastMsg(getActivity(), R.string.network_error);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        // The receiver is removed before super.onDestroy and before unbinding, so no broadcast is
        // handled after the views are cleared.
        unregisterReceiver(mReceiver);
        super.onDestroy();
        ButterKnife.unbind(this);
    }


    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Expected extras are a parcelable list under data and a boolean isAdd. With no extras
            // or no list the broadcast is ignored, and a missing isAdd reads as false, which means
            // removal.
            Bundle bundle = intent.getExtras();
            ArrayList<ShoppingCarInfo> updateList = null;
            boolean isAdd = false;
            if (bundle != null) {
                updateList = bundle.getParcelableArrayList("data");
                isAdd = bundle.getBoolean("isAdd");
            }

            if (intent.getAction().equals("cn.lannedor.feili.user.update.shoppingcar")) {
                if (updateList != null) {
                    updateShoppingCar(updateList, isAdd);
                }
            }
        }
    };

    private void setShoppingCarAdapter() {
        // Totals are recomputed first, so the price label matches mList whichever of the list or
        // the empty view ends up visible.
        updateCountPrice();
        if (mList.size() == 0) {
            // the list must hear that its last rows are gone, as it does for every other change
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            mEmptyView.showEmpty();
        } else {
            if (mAdapter == null) {
                mAdapter = new ShoppingCarAdapter(this, mList);
                mAdapter.setOnCallBackListener(listener);
                swipeMenuListview.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * With isAdd the items are appended as given, without merging into rows already present.
     * Otherwise every row whose id equals an id in updateList is removed, and ids in mList must be
     * non-null because equals is called on them.
     */
    private void updateShoppingCar(ArrayList<ShoppingCarInfo> updateList, boolean isAdd) {
            if (isAdd) {
                for (ShoppingCarInfo item : updateList) {
                    mList.add(item);
                }
            } else {
                if (mList != null && updateList != null) {
                    // Example: mList ids A, B, C and updateList B, C. At i=1, B is removed and i
                    // returns to 1 after the loop step, so C is found and removed, leaving A.
                    for (int i = 0; i < mList.size(); i++) {
                        for (ShoppingCarInfo deleteItem : updateList) {
                            if (mList.get(i).id.equals(deleteItem.id)) {
                                mList.remove(i);
                                // recheck the element that moved into this position
                                i--;
                                break;
                            }
                        }
                    }
                }
            }
            // Any broadcast change clears select-all and its icon, even if every remaining row
            // happens to be selected.
            isSelectAll = false;
            ivAllSelect.setBackgroundResource(R.drawable.ic_paytype_unchoice);
            setShoppingCarAdapter();

    }

    //删除购物车订单
    private void reduceShoppingCarNum(int position){
        // Sends the row's uuid_str and current num, so callers first set num to the new value, or
        // to 0 for a removal. position must still index that row in mList.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuidstr", "" + mList.get(position).uuid_str);
        params.put("number", "" + mList.get(position).num);
        // The start, response and error hooks are empty, so the local list is not updated from the
        // server's reply.
        request(new PaserRequest(Request.Method.POST, "http://shop.api.example/index.php?m=Gift&a=reduceCartNum", params) {
            @Override
            protected void start() {

            }

            @Override
            protected void deliverResponse(Object response) {

            }

            @Override
            protected void error(VolleyError error) {

            }

            @Override
            public TypeToken getToken() {
                return null;
            }

            @Override
            public int compareTo(Object another) {
                return 0;
            }
        });
    }

    //修改购物车数量
    private void addShoppingCarNum(int position){
        // Sends the row's full identity and its new num. It reads mList when called, so it must
        // run before any change that shifts positions.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuidstr", "" + mList.get(position).uuid_str);
        params.put("itemid", "" + mList.get(position).item_id);
        params.put("uuid", "" + mList.get(position).uuid);
        params.put("attrid", "" + mList.get(position).attr_id);
        params.put("number", "" + mList.get(position).num);
        request(new PaserRequest(Request.Method.POST, "http://shop.api.example/index.php?m=Gift&a=updateCartNum", params) {
            @Override
            protected void start() {

            }

            @Override
            protected void deliverResponse(Object response) {

            }

            @Override
            protected void error(VolleyError error) {

            }

            @Override
            public TypeToken getToken() {
                return null;
            }

            @Override
            public int compareTo(Object another) {
                return 0;
            }
        });
    }

    /**
     * updateStaticCountPrice runs first and covers every row; this method then totals only
     * selected rows that have a price. Example: rows (num 2, price 9.5, selected) and (num 1,
     * price 3, unselected) give totalPrice 19.0 and shoppingCarPrice 22.0. num must parse as an
     * integer and price as a float.
     */
    private void updateCountPrice() {
        updateStaticCountPrice();
        totalPrice = 0;
        //计算留下价格
        if (mList.size() > 0) {
            for (ShoppingCarInfo item : mList) {
                if (item.isSelect && item.price != null) {
                    totalPrice += Integer.parseInt(item.num) * Float.parseFloat(item.price);
                }
            }
        }
        tvCountPrice.setText("¥" + FloatUtil.getToDecimals(totalPrice));
    }

    private void updateStaticCountPrice(){
        // Both counters are rebuilt from zero over every row, selected or not. A row with a null
        // price adds to the count but not to the price.
        shoppingCarNum = 0;
        shoppingCarPrice = 0;
        if (mList.size() > 0) {
            for (ShoppingCarInfo item : mList) {
                //计算留下数量
                shoppingCarNum += Integer.parseInt(item.num);
                //计算留下价格
                if (item.price != null) {
                    shoppingCarPrice += Integer.parseInt(item.num) * Float.parseFloat(item.price);
                }
            }
        }
    }

    @OnClick({R.id.btn_statement,R.id.rl_all_select})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_statement:
                ArrayList<ShoppingCarInfo> list = getSelectProductList();
                // getSelectProductList returns null rather than an empty list when nothing is
                // selected, and this check relies on that.
                if(list == null){
                    ShowMessage.toastMsg(ShoppingCarActivity.this,R.string.you_dont_choice_product);
                }else {
                    Bundle bundle = new Bundle();
                    // The selected rows travel to OrderConfirmActivity under data_list.
                    bundle.putParcelableArrayList("data_list",list);
                    toActivity(OrderConfirmActivity.class,bundle);
                }
                break;
            case R.id.rl_all_select:
                selectAll();
                break;
        }
    }

    private void selectAll() {
        // The new state is applied to every row, whatever each row's current selection is.
        if (isSelectAll) {
            isSelectAll = false;
            ivAllSelect.setBackgroundResource(R.drawable.ic_paytype_unchoice);
        } else {
            isSelectAll = true;
            ivAllSelect.setBackgroundResource(R.drawable.ic_paytype_choiced);
        }
        for (int i = 0; i < mList.size(); i++) {
            mList.get(i).isSelect = isSelectAll;
        }
        // The refresh recomputes totalPrice, which depends on the new selection.
        setShoppingCarAdapter();
    }

    private void updateAllSelect() {
        
        //如果全选则按钮设置为全选
        int trueNum = 0;
        if (mList.size() > 0) {
            for (ShoppingCarInfo item : mList) {
                if (item.isSelect) {
                    trueNum ++;
                }
            }
        }
        // An empty list counts as all selected, since 0 equals 0. Example: 3 rows with 2 selected
        // gives false and the unselected icon.
        isSelectAll = trueNum == mList.size();
        if (isSelectAll) {
            ivAllSelect.setBackgroundResource(R.drawable.ic_paytype_choiced);
        } else {
            ivAllSelect.setBackgroundResource(R.drawable.ic_paytype_unchoice);
        }

    }

    /**
     * Built lazily, so the result stays null unless at least one row is selected.
     */
    private ArrayList<ShoppingCarInfo> getSelectProductList(){
        ArrayList<ShoppingCarInfo> list = null;
        if(mList.size() >0 ){
            for (ShoppingCarInfo item:mList){
                if(item.isSelect){
                    if(list == null){
                        list = new ArrayList<ShoppingCarInfo>();
                    }
                    list.add(item);
                }
            }
        }
        return list;
    }

    /**
     * Adapter callbacks each receive a position into mList, update that row and refresh the list.
     * The quantity callbacks receive the new count, not a change amount.
     */
    ShoppingCarAdapter.OnCallBackListener listener = new ShoppingCarAdapter.OnCallBackListener() {
        @Override
        public void onSelectChange(int position,boolean isSelect) {
            mList.get(position).isSelect = isSelect;
            setShoppingCarAdapter();
            // updateAllSelect runs after the refresh so that the select-all icon follows
            // single-row toggles.
            updateAllSelect();
        }

        @Override
        public void onRemoveItem(int position) {
            // Same order as the swipe delete: zero the count, send it, then remove the row.
            mList.get(position).num = "0";
            reduceShoppingCarNum(position);
            mList.remove(position);
            setShoppingCarAdapter();
        }

        @Override
        public void onNumAdd(int position,int num) {
            mList.get(position).num = "" + num;
            setShoppingCarAdapter();
            // The local count and totals change before the request is sent, without waiting for
            // the server.
            addShoppingCarNum(position);
        }

        @Override
        public void onNumReduce(int position, int num) {
            mList.get(position).num = "" + num;
            setShoppingCarAdapter();
            // Reduce sends the new lower count through the same request that removal uses with 0.
            reduceShoppingCarNum(position);
        }
    };

}
