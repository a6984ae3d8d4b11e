/*
 * A province, city and district picker backed by a local table of AreaInfo rows. If no level-1
 * rows are stored yet, it downloads the district list once, saves it on a background thread and
 * then shows provinces. Each tap replaces both the list adapter and its click listener with the
 * next level, filtered by lev and by upid equal to the tapped row's id. The final tap returns the
 * three chosen names as RESULT_OK extras and closes the screen.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lannedor.flygift.adapter.AreaAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AreaInfo;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class LocationActivity extends BaseActivity {

    /**
     * Keys of the result extras; after RESULT_OK the caller reads the chosen province, city and
     * district names under these.
     */
    public static final String PROVINCE = "location:province";
    public static final String CITY = "location:city";
    public static final String AREA = "location:area";
    private ListView mLV = null;

    /**
     * Filled one level at a time as the user taps. setResultData is reached only from the district
     * tap, so by then all three hold names.
     */
    private String mProvince = null;
    private String mCity = null;
    private String mArea = null;

    /**
     * Level-1 rows, read from the local table either directly in getProvinces or after the
     * background save.
     */
    private List<AreaInfo> mProvinceList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        initView();
        getProvinces();
    }

    private void initView() {
        addToolBarSupport();
        // 设置默认返回键
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mLV = (ListView) findViewById(R.id.lv_location);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The up arrow finishes without calling setResult, so the caller gets RESULT_CANCELED
            // and no extras.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Packs the three names into one Bundle on a result Intent and closes the picker, handing
     * control back to the caller's result handler.
     */
    private void setResultData(){
        Bundle bundle = new Bundle();
        bundle.putString(PROVINCE,mProvince);
        bundle.putString(CITY,mCity);
        bundle.putString(AREA,mArea);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK,intent);
        finish();
    }

    private void getProvinces() {
        // An empty result means the table has never been filled, so the whole list is fetched.
        // Otherwise the stored rows are shown with no network call.
        mProvinceList = new Select().from(AreaInfo.class).where("lev=?", "1").execute();
        if (mProvinceList == null || mProvinceList.size() == 0) {
            addGetRequest("http://api.shop.example/index.php?m=Socketv2&a=getDistricts", null, new OnRequestCallBack() {
                @Override
                public void onStart() {
                    if (mLoadDialog != null) {
                        mLoadDialog.show();
                    }
                }

                @Override
                public void onComplete(String result) {
                    // The response is parsed as a JSON list of AreaInfo and saved in full. The
                    // city and district steps only query the local table, so they make no further
                    // requests.
                    JSONParser<AreaInfo> parser = new JSONParser<AreaInfo>(new TypeToken<List<AreaInfo>>() {
                    }.getType(), result);
                    try {
                        List<AreaInfo> areaInfos = parser.doParseToList();
                        saveArea(areaInfos);
                    } catch (NetReqException e) {
                        // On a parse failure only the dialog closes. No list is bound and no retry
                        // happens while this screen stays open.
                        e.printStackTrace();
                        if (mLoadDialog != null) {
                            mLoadDialog.dismiss();
                        }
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
        } else {
            setProvinceAdapter();
        }
    }

    /**
     * Saves each row and re-queries level-1 rows in the same background pass, so onPostExecute can
     * bind them on the UI thread. A null list skips the saves, and the query may then return
     * nothing.
     */
    private void saveArea(final List<AreaInfo> list) {
        new AsyncTask<String, Void, Void>() {

            @Override
            protected Void doInBackground(String... params) {
                if (list != null) {
                    for (AreaInfo areaInfo : list) {
                        areaInfo.save();
                    }
                }
                mProvinceList = new Select().from(AreaInfo.class).where("lev=?", "1").execute();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
                setProvinceAdapter();
            }
        }.execute();
    }

    /**
     * Tapping a province stores its name and hands its id to setCityAdapter, which swaps the
     * adapter and listener in the same ListView.
     */
    private void setProvinceAdapter() {
        getSupportActionBar().setTitle(R.string.select_province);
        mLV.setAdapter(new AreaAdapter(getActivity(), mProvinceList));
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AreaInfo areaInfo = (AreaInfo) parent.getAdapter().getItem(position);
                mProvince = areaInfo.name;
                setCityAdapter(areaInfo.id);
            }
        });
    }

    private void setCityAdapter(String id) {
        getSupportActionBar().setTitle(R.string.select_city);
        // Cities are level-2 rows whose upid equals the tapped province's id.
        List<AreaInfo> cityList = new Select().from(AreaInfo.class).where("lev=?", "2").and("upid=?", id).execute();
        mLV.setAdapter(new AreaAdapter(getActivity(), cityList));
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AreaInfo areaInfo = (AreaInfo) parent.getAdapter().getItem(position);
                mCity = areaInfo.name;
                setAreaAdapter(areaInfo.id);
            }
        });
    }

    private void setAreaAdapter(String id) {
        getSupportActionBar().setTitle(R.string.select_area);
        // Districts are level-3 rows under the chosen city. Tapping one completes the selection
        // and returns the result.
        List<AreaInfo> areaList = new Select().from(AreaInfo.class).where("lev=?", "3").and("upid=?", id).execute();
        mLV.setAdapter(new AreaAdapter(getActivity(), areaList));
        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AreaInfo areaInfo = (AreaInfo) parent.getAdapter().getItem(position);
                mArea = areaInfo.name;
                setResultData();
            }
        });
    }

}
