/*
 * Shows the user's saved addresses in a ListView and lets the toolbar's right button open the
 * address editor. The list is requested again on every onResume, so returning from the editor
 * reloads it. The callback shows a loading dialog, then either builds a new adapter, shows the
 * empty view, toasts a parse message or shows the error view, whose retry repeats the request.
 */
package cn.lannedor.flygift.user;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lannedor.flygift.adapter.AddressAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AddressInfo;
import cn.lannedor.flygift.widget.EmptyView;
import cn.obnenor.fans.mall.R;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 地址管理
 */
public class AddressManagerActivity extends BaseActivity {

    private ListView mLV = null;
    private AddressAdapter mAdapter = null;
    private List<AddressInfo> mData = null;
    private EmptyView mEmptyView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_manager);
        // The views and the empty view must exist before onResume sends the first request, because
        // its callbacks use them.
        iniView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getData();
    }

    private void iniView(){
        addToolBarSupport();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // A custom toolbar view replaces the default title so it can carry both the title and the
        // add button.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_right_btn, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_actionbar_title);
        TextView tv_right = (TextView) view.findViewById(R.id.tv_actionbar_right);
        tv_title.setText(R.string.address_manager);
        tv_right.setText(R.string.add);
        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toActivity(EditAddressActivity.class,null);
            }
        });
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(view);

        mLV = (ListView) findViewById(R.id.lv_address_list);

        // Retrying from the empty or error view sends the same request again.
        mEmptyView = new EmptyView(getActivity(), mLV, getText(R.string.no_location), R.drawable.ic_empty_location, new EmptyView.onRetryListener() {
            @Override
            public void onRetry() {
                getData();
            }
        });

        mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
    }

    private void setAdapter(){
        // A fresh adapter is built on each successful load and replaces the previous one.
        mAdapter = new AddressAdapter(getActivity(), mData);
        mLV.setAdapter(mAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // The up arrow closes the screen; the call still falls through to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 获取数据
     */
    private void getData(){
        addGetRequest("http://api.giftshop.example/index.php?m=User&a=address",null, new OnRequestCallBack() {
            @Override
            public void onStart() {
                // The dialog may be absent, so every use is null-checked.
                if(mLoadDialog != null){
                    mLoadDialog.show();
                }
                mEmptyView.dimiss();
            }

            @Override
            public void onComplete(String json) {
                // The list element type is passed as a TypeToken Type because generic types are
                // erased at runtime.
                JSONParser<AddressInfo> parser = new JSONParser<>(new TypeToken<List<AddressInfo>>(){}.getType(),json);

                try {
                    mData = parser.doParseToList();
                    if(mData != null && mData.size() > 0){
                        setAdapter();
                    }else{
                        mEmptyView.showEmpty();
                    }
                } catch (NetReqException e) {
                    e.printStackTrace();
                    // A parse exception flagged as empty shows the empty view; any other one is
                    // shown as a toast and leaves the view unchanged.
                    if(e.isEmpty()){
                        mEmptyView.showEmpty();
                    }else{
                        ShowMessage.toastMsg(getActivity(),e.getMessage());
                    }
                }
                // The dialog is closed after either parse outcome.
                if(mLoadDialog != null){
                    mLoadDialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if(mLoadDialog != null){
                    mLoadDialog.dismiss();
                }
                // A network failure shows the error view, whose retry calls getData.
                mEmptyView.showError();
            }
        });
    }
}
