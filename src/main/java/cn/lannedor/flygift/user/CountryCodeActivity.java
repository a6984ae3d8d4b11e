/*
 * Lets the user pick a country dialing code from a list and returns it to the caller. On resume it
 * reads cached rows from the local database through ActiveAndroid and shows them sorted in a
 * sticky-header list with a quick index sidebar, then posts a request for a fresh list. A
 * background task parses the response and, when it holds rows, replaces the table and mCodeList.
 * mCodeList holds the full sorted list, and mData holds the rows the adapter shows; search input
 * filters mCodeList into mData after a delay, on the UI thread. Tapping a row puts its code and
 * country in the result extras and finishes.
 */
package cn.lannedor.flygift.user;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.CountryCodeAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.CountryCodeInfo;
import cn.lannedor.flygift.widget.index.QuickIndexBar;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.widget.stickylistheaders.ExpandableStickyListHeadersListView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CountryCodeActivity extends BaseActivity{
    public static int REQUEST_CODE = 18;
    /**
     * Result extra keys: DATA_NAME carries info.country and DATA_ID carries info.code.
     */
    public static final String DATA_NAME = "COUNTRY:NAME";
    public static final String DATA_ID = "COUNTRY:ID";
    /**
     * Full sorted list, from the database or the latest response; null until getCode runs.
     */
    private List<CountryCodeInfo> mCodeList = null;
    /**
     * The list the adapter was built on; it is always cleared and refilled in place, so
     * notifyDataSetChanged is enough to show new contents.
     */
    private List<CountryCodeInfo> mData = null;
    private CountryCodeAdapter mCodeAdapter = null;
    private SearchView mSearchView = null;
    private QuickIndexBar mSideBar;
    private ExpandableStickyListHeadersListView lv_country_code;
    /**
     * Delays the search tasks; each then runs on the UI thread (see schedule), the only one that writes mData.
     */
    private ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(10);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code);

        initView();

        // Created after initView but before onResume, where the adapter is first built around it.
        mData = new ArrayList<CountryCodeInfo>();
    }

    private void initView() {
        addToolBarSupport();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        lv_country_code = (ExpandableStickyListHeadersListView) findViewById(R.id.lv_country_code);
        mSideBar = (QuickIndexBar) findViewById(R.id.sidebar_country_code);

        lv_country_code.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows come from the list's own adapter, and the null check skips positions that
                // yield no country.
                CountryCodeInfo info = (CountryCodeInfo) parent.getAdapter().getItem(position);
                if (info != null){
                    Bundle bundle = new Bundle();
                    bundle.putString(DATA_ID, info.code);
                    bundle.putString(DATA_NAME, info.country);
                    setResult(RESULT_OK, new Intent().putExtras(bundle));
                    finish();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only a missing or empty list triggers the database read and network request; otherwise
        // the existing adapter is just refreshed.
        if (mCodeList == null || mCodeList.size() == 0) {
            getCode();
        }else{
            setTelCodeAdapter();
        }
    }

    private void getCode(){
        // The network fetch below runs whether or not this finds rows, so an empty table still
        // gets filled.
        mCodeList = new Select().from(CountryCodeInfo.class).execute();

        if (mCodeList != null && mCodeList.size() > 0){
            // Sorting relies on CountryCodeInfo being Comparable; the adapter, sections and
            // sidebar all follow this order.
            Collections.sort(mCodeList);
            mData.clear();
            for (CountryCodeInfo ifo : mCodeList){
                mData.add(ifo);
            }

            setTelCodeAdapter();
        }
        getTelCode();
    }

    private void setTelCodeAdapter() {
        // The adapter is made once around mData; later calls only notify it.
        if (mCodeAdapter == null) {
            mCodeAdapter = new CountryCodeAdapter(getActivity(), mData);
            lv_country_code.setAdapter(mCodeAdapter);
        }else{
            mCodeAdapter.notifyDataSetChanged();
        }

        // The sidebar is rebound on every refresh so its index matches the current adapter.
        mSideBar.setListView(mCodeAdapter, lv_country_code);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_country_code, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchItem = menu.findItem(R.id.action_country_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setSearchableInfo(
                searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setBaselineAligned(false);
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search runs an empty query at once, which restores every row.
                schedule(new SearchTask(""), 0);
                return true;
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {return true;}

            @Override
            public boolean onQueryTextChange(String s) {
                // Each text change schedules its own task 500 ms later; earlier tasks are not
                // cancelled, so each still runs on the UI thread.
                schedule(new SearchTask(s), 500);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Rebuilds mData from mCodeList for one query: an empty query restores all rows, otherwise
     * rows whose country contains the query as a case-sensitive substring are kept. For example,
     * "ran" keeps "France" but not "Random".
     */
    public class SearchTask implements Runnable{
        public String mQuery = null;
        public SearchTask(String query){
            mQuery = query;
        }
        @Override
        public void run() {
            // With no list loaded yet, mData is left as it is.
            if (mCodeList != null){
                mData.clear();
                if (TextUtils.isEmpty(mQuery)){
                    mData.clear();

                    for (int i=0; i<mCodeList.size(); i++){
                        mData.add(mCodeList.get(i));
                    }

                    mHandler.sendEmptyMessage(0);
                }else{
                    for (int i=0; i<mCodeList.size(); i++){
                        CountryCodeInfo info = mCodeList.get(i);
                        if (info != null && info.country.contains(mQuery)){
                            mData.add(info);

                            // A refresh message is sent after each matching row is added, so
                            // several matches queue several adapter refreshes.
                            mHandler.sendEmptyMessage(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Waits on the executor thread, then posts the command to the UI thread, so SearchTask touches
     * mData and views only there.
     */
    public ScheduledFuture<?> schedule(final Runnable command, long delayTimeMills){
        return scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(command);
            }
        }, delayTimeMills, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing here without setResult gives the caller RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home){
            finish();
        }

        if (item.getItemId() == R.id.action_country_search){
            // Expands the search view when its menu item is chosen.
            mSearchView.setIconified(false);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there; message 0
     * refreshes the adapter.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    setTelCodeAdapter();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    public void getTelCode(){
        addPostRequest("http://shop.api.example/index.php?m=Socketv2&a=telcodes", null, new OnRequestCallBack() {
            @Override
            public void onStart() {
                // The load dialog is shown only while nothing is on screen, that is, when no
                // cached rows built an adapter.
                if (mLoadDialog != null && mCodeAdapter == null) mLoadDialog.show();
            }

            @Override
            public void onComplete(String data) {
                // The dialog is dismissed later in saveCode's onPostExecute, after parsing and
                // saving finish.
                saveCode(data);
            }

            @Override
            public void onError(VolleyError e) {
                if (mLoadDialog != null) mLoadDialog.dismiss();
            }
        });
    }

    private void saveCode(final String json){
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                // TypeToken keeps the generic ArrayList<CountryCodeInfo> type so the parser can
                // build typed rows.
                Type type = new TypeToken<ArrayList<CountryCodeInfo>>() {}.getType();
                JSONParser<CountryCodeInfo> parser = new JSONParser<CountryCodeInfo>(type, json);
                try {
                    ArrayList<CountryCodeInfo> info = parser.doParseToList();
                    if (info != null && info.size() > 0){
                        // The table is cleared only when the response parsed to at least one row,
                        // so an empty response keeps the cache.
                        new Delete().from(CountryCodeInfo.class).execute();
                        if (info != null) {
                            //保存本地数据库
                            for (CountryCodeInfo ifo : info) {
                                if (ifo != null) {
                                    // The header letter is set before save so it is stored with
                                    // the row.
                                    setCodeHeader(ifo);
                                    ifo.save();
                                }
                            }

                            // Sorted, then replaced from the background thread; the adapter only
                            // takes this list in onPostExecute when none exists yet, otherwise it
                            // shows on the next resume or search.
                            Collections.sort(info);
                            mCodeList = info;
                        }
                    }
                } catch (NetReqException e) {
                    // A parse failure leaves the table and mCodeList unchanged; onPostExecute
                    // still dismisses the dialog.
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (mLoadDialog != null) mLoadDialog.dismiss();

                // Only fills the list when no adapter exists yet, as on a first run with an empty
                // cache.
                if (mCodeAdapter == null && mCodeList != null){
                    Collections.sort(mCodeList);
                    mData.clear();
                    for (CountryCodeInfo ifo : mCodeList) {
                        mData.add(ifo);
                    }

                    setTelCodeAdapter();
                }
            }
        }.execute();
    }

    /**
     * Sets the section letter used for headers and the sidebar. An empty country or a leading
     * digit gives "#", as "1abc" does. Otherwise the first letter of pinyin() for the first
     * character is used when it is A to Z, else "#". When pinyin() returns null, the first
     * character is uppercased and kept if it is A to Z, so "france" gets "F".
     */
    public void setCodeHeader(CountryCodeInfo info){
        String str = info.country;
        if (!TextUtils.isEmpty(str)){
            if (Character.isDigit(str.charAt(0))) {
                info.head = "#";
            } else {
                String pinyin = pinyin(str.charAt(0));
                if (pinyin != null) {
                    info.head = "" + pinyin.toUpperCase().charAt(0);
                    char head = info.head.toUpperCase().charAt(0);
                    if (head < 'A' || head > 'Z') {
                        info.head = "#";
                    }
                } else {
                    String headStr = str.substring(0, 1).toUpperCase();
                    char ch = headStr.charAt(0);
                    if (ch >= 'A' && ch <= 'Z') {
                        info.head = "" + ch;
                    }
                }
            }
        }else{
            info.head = "#";
        }

        // Catches any path that left head empty, such as a null pinyin with a first character
        // outside A to Z.
        if (TextUtils.isEmpty(info.head)) info.head = "#";
    }
}
