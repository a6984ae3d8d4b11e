/*
 * Shows the user's liked products in a paged grid and lets them open or remove items. A
 * MultiplePageLoader fetches pages of ten and owns the list, which the adapter wraps directly, so
 * changes to that list appear after notifyDataSetChanged. Edit mode, toggled from the header, lets
 * the adapter report deletions through callBack; these post an unlike request and, on success,
 * drop the item and broadcast its uuid. A product screen that returns RESULT_OK with a uuid also
 * removes the matching item locally.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.adapter.LikeAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.RecommandProduct;
import cn.lannedor.flygift.tools.MultiplePageLoader;
import cn.lannedor.flygift.widget.HeadView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.pulltorefresh.PullToRefreshView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class LikeActivity extends BaseActivity {
    /**
     * Request code used to open the product detail screen and recognise its result.
     */
    private static final int REQUECODE_PRODUCT = 0x13;
    private GridView mGV = null;
    private PullToRefreshView mRefreshView = null;
    private MultiplePageLoader<RecommandProduct> mLoader = null;
    private LikeAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_likes);
        initView();
        // The list argument of setAdapter is ignored; setMyAdapter reads the loader's own data, so
        // the adapter and the loader share one list.
        mLoader = new MultiplePageLoader<RecommandProduct>(getActivity(), "http://api.shop.example/index.php?m=Item&a=getUserlikes", mRefreshView, mGV) {
            @Override
            public void setAdapter(ArrayList<RecommandProduct> data) {
                setMyAdapter();
            }

            @Override
            public Type getTypeToken() {
                return new TypeToken<MultipleDataInfo<RecommandProduct>>() {
                }.getType();
            }
        };
        mLoader.setPageLimit(10);
        mLoader.setEmptyIcon(R.drawable.ic_empty_like);
        mLoader.setEmptyText(getString(R.string.no_like_product));
    }

    private void initView() {
        addToolBarSupport();
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        View hview = LayoutInflater.from(getActivity()).inflate(R.layout.layout_head, null);
        getSupportActionBar().setCustomView(hview);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        final HeadView headView = new HeadView(hview);
        headView.tv_title.setText(R.string.like);
        headView.tv_title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        headView.tv_title.setTextColor(getResources().getColor(R.color.textColor));
        headView.tv_right_text.setText(R.string.send_msg);
        headView.tv_right_text.setVisibility(View.VISIBLE);
        headView.tv_right_text.setTextColor(getResources().getColor(R.color.textColor));
        // This second setText replaces the first, so the button starts with the modify_like label;
        // after the first tap it alternates between finish and edit.
        headView.tv_right_text.setText(R.string.modify_like);
        headView.tv_right_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle does nothing until the first page has created the adapter.
                if (mAdapter != null) {
                    boolean isEdit = !mAdapter.getEdit();
                    mAdapter.setEdit(isEdit);
                    if (isEdit) {
                        headView.tv_right_text.setText(R.string.finish);
                    } else {
                        headView.tv_right_text.setText(R.string.edit);
                    }
                }
            }
        });

        mGV = (GridView) findViewById(R.id.gv_likes);
        mRefreshView = (PullToRefreshView) findViewById(R.id.ptv_likes);
        mRefreshView.removeHeadView();
        mGV.setOnItemClickListener(itemClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads only while the loader has no data, i.e. on the first resume; later resumes keep
        // the list and its scroll state.
        if (mLoader != null && mLoader.getData() == null) {
            mLoader.load();
        }
    }

    private void setMyAdapter() {
        // The first call binds the adapter to the loader's list; later calls only refresh it,
        // because removals act on that same list.
        if (mAdapter == null) {
            mAdapter = new LikeAdapter(getActivity(), mLoader.getData(), callBack);
            mGV.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }


    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            RecommandProduct product = (RecommandProduct) parent.getAdapter().getItem(position);
            if (product != null) {
                Bundle bundle = new Bundle();
                bundle.putString("productdetail:id", product.uuid);
                toActivityForResult(ProductDetailActivity.class, bundle, REQUECODE_PRODUCT);
            }
        }
    };

    LikeAdapter.OnCallBack callBack = new LikeAdapter.OnCallBack() {
        @Override
        public void onDelete(int position) {
            unlike(position);
        }
    };

    /**
     * 删除喜欢的商品
     *
     * @param position
     */
    private void unlike(int position) {
        // The bounds check skips positions that no longer exist in the list.
        if (mLoader != null && mLoader.getData() != null && mLoader.getData().size() > position) {
            RecommandProduct product = mLoader.getData().get(position);
            if (product != null) {
                deleteProduct(product.uuid,position);
            }
        }
    }

    private void deleteProduct(final String uuid ,final int position) {
        String url = "http://api.shop.example/index.php?m=Item&a=unlike";
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", uuid);
        addPostRequest(url, params, new OnRequestCallBack() {
            @Override
            public void onStart() {
                if (mLoadDialog != null) {
                    mLoadDialog.show();
                }
            }

            @Override
            public void onComplete(String json) {

                try {
                    // parserHeadOnly throws NetReqException when the reply head reports failure;
                    // the item is then kept and the server message shown.
                    JSONParser.parserHeadOnly(json);
                    // The size is checked again because the list may have changed while the
                    // request was in flight; removal is by position, not by uuid.
                    if (mLoader != null && mLoader.getData() != null && mLoader.getData().size() > position) {
                        mLoader.getData().remove(position);
                        setMyAdapter();
                        // Other screens are told which uuid was unliked through this broadcast
                        // action, with the uuid under "data".
                        final Intent intent = new Intent("cn.lannedor.flygift.favorit.delete");
                        intent.putExtra("data",uuid);
                        sendBroadcast(intent);
                    }

                } catch (NetReqException e) {
                    e.printStackTrace();
                    ShowMessage.toastMsg(getActivity(),e.getMessage());
                }
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // On a network error only the dialog is closed and the item stays in the list.
                if (mLoadDialog != null) {
                    mLoadDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case REQUECODE_PRODUCT:
                if(resultCode == RESULT_OK){
                    // The detail screen returns the uuid under "data"; only the first entry with
                    // that uuid is removed, and nothing changes when none matches.
                    String uuid = data.getExtras().getString("data");
                    if(mLoader != null && mLoader.getData() != null) {
                        int index = -1;
                        for (int i = 0; i < mLoader.getData().size(); i++) {
                            RecommandProduct p = mLoader.getData().get(i);
                            if (p != null && p.uuid.equals(uuid)) {
                                index = i;
                                break;
                            }
                        }
                        if (index != -1) {
                            mLoader.getData().remove(index);
                            setMyAdapter();
                        }
                    }
                }
                break;
        }
    }
}
