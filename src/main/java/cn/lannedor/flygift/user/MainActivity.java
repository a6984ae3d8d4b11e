/*
 * The main screen hosts three fragment tabs, opens the tab named in the launching intent and keeps
 * a cart badge in the toolbar. At creation it builds the tabs, asks the server for the latest app
 * version and registers for login and logout broadcasts. Each broadcast triggers a cart-count
 * request, and the menu is then invalidated so onPrepareOptionsMenu rebuilds the badge. A newer
 * server version opens a dialog that starts DownloadServer or, for a required update, exits when
 * cancelled. Pressing back twice within three seconds leaves the app.
 */
package cn.lannedor.flygift.user;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.SoftInfo;
import cn.lannedor.flygift.download.DownloadServer;
import cn.lannedor.flygift.tools.DrawableUtil;
import cn.lannedor.flygift.user.fragment.ChannelFragment;
import cn.lannedor.flygift.user.fragment.HomeFragment;
import cn.lannedor.flygift.user.fragment.MineFragment;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.MyFragmentTabHost;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {

    /**
     * Extra key holding the tab index to open. getIntentData reads it at creation and again from
     * onNewIntent.
     */
    public static final String PAGE_SELECTED = "mainactivity:pageselected";
    /**
     * Milliseconds the receiver waits after a login or logout broadcast before requesting the cart
     * count.
     */
    private static final long CART_REFRESH_DELAY = 500;

    private MyFragmentTabHost mTabHost = null;

    /**
     * fragmentArray, tagArray, icons and hovericons are parallel by index, so tab i uses entry i
     * of each. Adding a tab means extending all four, and the main_tabs string array needs at
     * least fragmentArray.length entries.
     */
    private Class<?> fragmentArray[] = {
            HomeFragment.class,
            ChannelFragment.class,
            MineFragment.class
    };
    private String tagArray[] = null;

    private int icons[] = {
            R.drawable.ic_home_normal,
            R.drawable.ic_channel_normal,
            R.drawable.ic_mine_hint_normal
    };

    private int hovericons[] = {
            R.drawable.ic_home_hover,
            R.drawable.ic_channel_hover,
            R.drawable.ic_mine_hint_hover
    };

    /**
     * mCurrentTag is the tab selected during setup. mCurrentPage is the tab requested by the
     * intent or last chosen by the user, and onResume switches to it when it differs.
     */
    private int mCurrentTag = 0;
    /**
     * True during the three-second window after the first back press.
     */
    private boolean isFinish = false;

    private int mCurrentPage = 0;

    /**
     * Reacts only to the login and logout actions, which are the two registered in onCreate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("cn.lannedor.flygift.login") || intent.getAction().equals("cn.lannedor.flygift.logout")){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The request runs after a 500 ms pause on a separate thread.
                            Thread.sleep(CART_REFRESH_DELAY);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        addGetRequest("http://api.shop.example/index.php?m=Gift&a=getCartItemNumber", null, new OnRequestCallBack() {
                            @Override
                            public void onStart() {

                            }

                            @Override
                            public void onComplete(String result) {
                                try {
                                    JSONObject json = new JSONObject(result);
                                    // Only status 1 updates the stored count and price. Other
                                    // statuses and malformed JSON leave the badge unchanged.
                                    if(json.getInt("status") == 1){
                                        JSONObject apiData = json.getJSONObject("data");
                                        if(apiData != null){
                                            shoppingCarNum = apiData.getInt("number");
                                            shoppingCarPrice = apiData.getDouble("sumprice");
                                            // Invalidating the menu makes onPrepareOptionsMenu
                                            // rebuild the badge with the new count.
                                            updateMenu();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {

                            }
                        });
                    }
                }).start();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getIntentData();
        initView();
        checkUpdate();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.lannedor.flygift.login");
        intentFilter.addAction("cn.lannedor.flygift.logout");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver,intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent; without it getIntentData would reread
        // the extras of the first launch.
        setIntent(intent);
        getIntentData();
    }

    private void getIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // A missing key falls back to tab 0. A null bundle leaves mCurrentPage unchanged.
            mCurrentPage = bundle.getInt(PAGE_SELECTED, 0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switch happens here rather than in onNewIntent, so a first launch and a redelivered
        // intent both land on the requested tab.
        if (mCurrentPage != mTabHost.getCurrentTab()) {
            mTabHost.setCurrentTab(mCurrentPage);
        }
        // Rebuilds the badge each time the screen returns to the foreground.
        updateMenu();
    }

    private void initView() {
        addToolBarSupportOnlyText();
        setTitle(getString(R.string.app_name));
        getSupportActionBar().setTitle("");

        tagArray = getResources().getStringArray(R.array.main_tabs);
        mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must run before addTab.
        mTabHost.setup(getActivity(), getSupportFragmentManager(), R.id.realtabcontent);
        for (int i = 0; i < fragmentArray.length; i++) {
            TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tagArray[i]);
            tabSpec.setIndicator(getTabItemView(i));
            mTabHost.addTab(tabSpec, fragmentArray[i], null);
        }
        mTabHost.setCurrentTab(mCurrentTag);
        mTabHost.getTabWidget().setDividerDrawable(android.R.color.transparent);
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                DLog.i("tab change : " + s);
                // Keeping mCurrentPage in step with the user's choice stops onResume from jumping
                // back to an older intent's tab.
                mCurrentPage = mTabHost.getCurrentTab();
                // Only the first tab shows the text toolbar.
                if (mCurrentPage == 0) {
                    showToolBarSupportOnlyText();
                } else {
                    hideToolBarSupportOnlyText();
                }
            }
        });
    }

    private View getTabItemView(int index) {
        View v = getLayoutInflater().inflate(R.layout.layout_tabspec_view, null);
        ImageView iv = (ImageView) v.findViewById(R.id.iv_tabspec_icon);
        TextView tv = (TextView) v.findViewById(R.id.tv_tabspec_title);
        tv.setText(tagArray[index]);
        // Passes the normal and hover icons at this index to DrawableUtil.getStateListDrawable,
        // which yields the single drawable shown in the tab.
        iv.setImageDrawable(DrawableUtil.getStateListDrawable(getResources().getDrawable(icons[index]), getResources().getDrawable(hovericons[index])));
        return v;
    }

    /**
     * 颜色加深处理
     *
     * @param RGBValues RGB的值，由alpha（透明度）、red（红）、green（绿）、blue（蓝）构成，
     *                  Android中我们一般使用它的16进制，
     *                  例如："#FFAABBCC",最左边到最右每两位十六进制数分别表示alpha、red（红）、green（绿）、blue（蓝）。
     */
    private int colorBurn(int RGBValues) {
        int alpha = RGBValues >> 24;
        int red = RGBValues >> 16 & 0x000000FF;
        int green = RGBValues >> 8 & 0x000000FF;
        int blue = RGBValues & 0x000000FF;
        red = (int) Math.floor(red * 0.9);
        green = (int) Math.floor(green * 0.9);
        blue = (int) Math.floor(blue * 0.9);

        return Color.rgb(red, green, blue);
    }

    @Override
    public void onBackPressed() {
        // The first press only arms the flag and shows a hint. A second press while the flag is
        // set calls finishApplication.
        if (!isFinish) {
            isFinish = true;
            ShowMessage.toastMsg(getActivity(), R.string.click_againt_finish);
            // After 3000 ms mHandler clears the flag, so a press after that window starts over.
            mHandler.sendEmptyMessageDelayed(0, 3000);
        } else {
            finishApplication();
        }
    }

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clears the flag on any message. The message content is ignored.
            isFinish = false;
        }
    };

    private void checkUpdate() {
        // Shows the load dialog, parses the server's SoftInfo and compares its version with the
        // installed versionName. The update dialog appears only when the server version is newer.
        addGetRequest("http://api.shop.example/index.php?m=Socketv2&a=getServerVersion", null, new OnRequestCallBack() {
            @Override
            public void onStart() {
                if (mLoadDialog != null) {
                    mLoadDialog.show();
                }
            }

            @Override
            public void onComplete(String result) {
                JSONParser<SoftInfo> parser = new JSONParser<SoftInfo>(new TypeToken<SoftInfo>() {
                }.getType(), result);
                try {
                    SoftInfo softInfo = parser.doParse();
                    if (softInfo != null) {
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            if (pInfo != null) {
                                // The URL is stored before the comparison, so downloadApk later
                                // reads it from this field.
                                mDownloadUrl = softInfo.url;
                                if (isNewVersion(softInfo.version, pInfo.versionName)) {
                                    DLog.i("new version : " + softInfo.version);
                                    showDialogUpate(softInfo);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (NetReqException e) {
                    e.printStackTrace();
                    ShowMessage.toastMsg(getActivity(), e.getMessage());
                }
                // Runs after both a successful parse and a parse failure, so the dialog always
                // closes once a response arrives.
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
                ShowMessage.toastMsg(getActivity(), R.string.network_error);
            }
        });
    }

    /**
     * Compares dot-separated numeric segments from left to right, and the first unequal pair
     * decides. For example, 1.2.10 against 1.2.9 reaches i = 2, finds 10 > 9 and returns true.
     * Equal versions of equal length finish the loop and return false.
     */
    private boolean isNewVersion(String newVersion, String oldVersion) {
        String[] nv = newVersion.split("\\.");
        String[] ov = oldVersion.split("\\.");
        if (nv != null && ov != null) {
            int maxL = Math.max(nv.length, ov.length);
            int minL = Math.min(nv.length, ov.length);
            for (int i = 0; i < maxL; i++) {
                if (i < minL) {
                    int tnv = Integer.valueOf(nv[i]);
                    int tov = Integer.valueOf(ov[i]);
                    if (tnv > tov) {
                        return true;
                    } else if (tnv < tov) {
                        return false;
                    }
                } else {
                    // Reached only when every shared segment is equal, and the longer string
                    // decides. For 1.2.1 against 1.2, i = 2 and nv.length is 3 = maxL, so the
                    // result is true. The reverse order returns false.
                    if (nv.length == maxL) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    private String mDownloadUrl = null;
    private AlertDialog mAlertDialog = null;

    /**
     * Builds and shows the update dialog with the SoftInfo intro as its message. Both buttons
     * share the listener field below.
     */
    private void showDialogUpate(final SoftInfo softInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), -1);
        builder.setTitle(getString(R.string.new_update));
        builder.setMessage(softInfo.intro);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setPositiveButton(android.R.string.ok, listener);
        mAlertDialog = builder.create();
        mAlertDialog.show();
        // Touching outside does not cancel, so only the back key or the Cancel button reach
        // onCancel.
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // When mastbe equals "1", cancelling closes the whole application, so the user
                // cannot continue without accepting the update.
                if (softInfo.mastbe.equals("1")) {
                    finishApplication();
                }
            }
        });
    }

    /**
     * Cancel calls dialog.cancel() rather than dismiss so that the OnCancelListener runs and the
     * mastbe rule applies. OK starts the download.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    downloadApk();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.cancel();
                    break;
            }
        }
    };

    private void downloadApk() {
        Intent intent = new Intent(getActivity(), DownloadServer.class);
        // DownloadServer receives the URL under the extra key "data".
        intent.putExtra("data", mDownloadUrl);
        getActivity().startService(intent);
    }

    private void updateMenu(){
        // invalidateOptionsMenu schedules onPrepareOptionsMenu to run again, which rebuilds the
        // cart badge.
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing first stops items from being added again on every invalidation.
        menu.clear();
        getMenuInflater().inflate(R.menu.menu_channel_detail_with_shop,menu);
        // The cart item's default view is replaced by a RelativeLayout that holds the icon and a
        // count badge.
        MenuItem mMenuItem = menu.findItem(R.id.action_shoppingcar);
        RelativeLayout.LayoutParams iv_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        iv_lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        iv_lp.setMargins(0,0, WidgetUtil.dp2px(this,7),0);

        ImageView iv = new ImageView(this);
        // The icon takes the menu item's id so the badge's RIGHT_OF and ABOVE rules can refer to
        // it inside the RelativeLayout.
        iv.setId(R.id.action_shoppingcar);
        iv.setLayoutParams(iv_lp);
        iv.setBackgroundResource(R.drawable.ic_shop_black);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cart opens only for a logged-in user. Otherwise the login flow starts.
                if(isLogin()) {
                    toActivity(ShoppingCarActivity.class,null);
                }else{
                    toLogin();
                }
            }
        });

        RelativeLayout.LayoutParams iv_lp_notify = new RelativeLayout.LayoutParams(WidgetUtil.dp2px(this,16),WidgetUtil.dp2px(this,16));
        // The negative margins, -4dp on the left and -9dp at the bottom, pull the 16dp badge over
        // the icon's top-right corner.
        iv_lp_notify.setMargins(WidgetUtil.dp2px(this,-4),0,WidgetUtil.dp2px(this,6),WidgetUtil.dp2px(this,-9));
        iv_lp_notify.addRule(RelativeLayout.RIGHT_OF,iv.getId());
        iv_lp_notify.addRule(RelativeLayout.ABOVE,iv.getId());

        TextView tv_num = new TextView(this);
        tv_num.setLayoutParams(iv_lp_notify);
        // Shows the most recently stored cart count.
        tv_num.setText(shoppingCarNum+"");
        tv_num.setGravity(Gravity.CENTER);
        tv_num.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
        tv_num.setTextColor(getResources().getColor(R.color.colorPrimary));
        tv_num.setBackgroundResource(R.drawable.red_radius);

        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        rl.setGravity(Gravity.CENTER);
        rl.addView(iv,iv_lp);
        rl.addView(tv_num,iv_lp_notify);
        mMenuItem.setActionView(rl);
        return super.onPrepareOptionsMenu(menu);
    }
}
