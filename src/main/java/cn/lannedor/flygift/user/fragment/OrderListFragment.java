/*
 * Lists the user's orders for one status code, paged by a MultiplePageLoader over GET, and turns
 * each row action from NewOrderAdapter into a screen or a server request. getInstance writes the
 * title and status into fields, and iniView turns the status into the request filter when the view
 * is first built. The loader's page callback, and successful cancel or refund requests, all go
 * through setAdapter. setAdapter wraps the loader's own list once and then only notifies the
 * adapter. Pay and send copy the order into an OrderInfo for the confirm or greeting-card screen.
 * Cancel and refund ask in a dialog, then send the order uuid and drop that row on success.
 */
package cn.lannedor.flygift.user.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.lannedor.flygift.adapter.NewOrderAdapter;
import cn.lannedor.flygift.bean.MultipleDataInfo;
import cn.lannedor.flygift.bean.OrderDetail;
import cn.lannedor.flygift.bean.OrderInfo;
import cn.lannedor.flygift.bean.OrderProduct;
import cn.lannedor.flygift.bean.ShoppingCarInfo;
import cn.lannedor.flygift.tools.Log;
import cn.lannedor.flygift.tools.MultiplePageLoader;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.CreetingCardActivity;
import cn.lannedor.flygift.user.OrderConfirmActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.user.WebViewActivity;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class OrderListFragment extends BaseFragment {

    public static final String ORDER_STATUS = "orderList:order_status";
    /**
     * Read only in iniView, so changing it after the view exists has no effect on the request.
     */
    private int mStatus = 0;
    private ListView mLV = null;
    private MultiplePageLoader<OrderDetail> mLoader = null;
    private NewOrderAdapter mAdapter = null;
    private View mView = null;
    public String mTitle = null;

    /**
     * The title and status are set directly on the new instance rather than through an arguments
     * bundle.
     */
    public static OrderListFragment getInstance(String title, int status) {
        OrderListFragment fragment = new OrderListFragment();
        fragment.mTitle = title;
        fragment.mStatus = status;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once with no parent and cached, so iniView builds the loader only
        // once. On later calls the cached view is removed from the container before being
        // returned.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_order_list, null);
            iniView();
        } else {
            container.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onPageShow() {

    }

    @Override
    public void onPageHide() {

    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded()) {
            // A load runs only while the loader exists and has no data list yet. Otherwise the
            // existing rows are rebound through setAdapter.
            if (mLoader != null && mLoader.getData() == null) {
                mLoader.load();
            } else {
                setAdapter();
            }
        }
    }

    private void iniView() {
        mLV = (ListView) mView.findViewById(R.id.lv_fg_order_list);
        // Page results reach OrderListFragment.setAdapter, which ignores the passed list and reads
        // mLoader.getData() instead. Responses are parsed as MultipleDataInfo<OrderDetail>.
        mLoader = new MultiplePageLoader<OrderDetail>(getBaseActivity(),
                "http://shop.api.example/index.php?m=Gift&a=orders", mLV) {

            @Override
            public void setAdapter(ArrayList<OrderDetail> data) {
                OrderListFragment.this.setAdapter();
            }

            @Override
            public Type getTypeToken() {
                return new TypeToken<MultipleDataInfo<OrderDetail>>() {
                }.getType();
            }
        };

        HashMap<String, String> params = new HashMap<>();
        // Status 6 is sent as "6", and statuses 5 and 4 are both sent as "5|4". Any other value is
        // sent as its decimal text, for example 2 becomes "2".
        if (mStatus == 6) {
            params.put("status", "6");
        } else if (mStatus == 5 || mStatus == 4) {
            params.put("status", "5|4");
        } else {
            params.put("status", mStatus + "");
        }
        mLoader.setParams(params);
        // The parameters are sent as a GET request, unlike the refund call further down, which
        // posts.
        mLoader.setGetRequest(true);
        mLoader.setEmptyIcon(R.drawable.ic_empty_gift);
        mLoader.setEmptyText(getString(R.string.no_record));
    }

    private void setAdapter() {
        // The adapter gets the loader's list object and actionListener. Later removals from that
        // list show up through notifyDataSetChanged alone.
        if (mAdapter == null) {
            mAdapter = new NewOrderAdapter(getActivity(), mLoader.getData(), actionListener);
            mLV.setAdapter(mAdapter);
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    /////////   处理业务逻辑   ///////////////
    NewOrderAdapter.OrderItemActionListener actionListener = new NewOrderAdapter.OrderItemActionListener() {
        @Override
        public void onActionPay(int position) {
            orderPay(position);
        }

        @Override
        public void onActionSend(int position) {
            orderSend(position);
        }

        @Override
        public void onActionCancel(final int position) {
            // The cancel request is sent only when the positive dialog button is pressed. Any
            // other button leaves the order untouched.
            ShowMessage.showDialog(getActivity(), -1, getString(R.string.waring), getString(R.string.cancel_order_hint),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) orderCancel(position);
                }
            });
        }

        @Override
        public void onActionRefund(final int position) {
            // As with cancel, only the positive button starts the refund request.
            ShowMessage.showDialog(getActivity(), -1, getString(R.string.waring), getString(R.string.refund_order_hint),new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) orderRefund(position);
                }
            });
        }

        @Override
        public void onBuyAgain(int position) {
        }

        @Override
        public void onSeeLogis(int position) {
            seeLogis(position);
        }
    };

    private void seeLogis(int position) {
        // The tracking page address is built from the order's company_code and delivery_code with
        // showhtml=1. It is opened in WebViewActivity under the title and url extras.
        OrderDetail item = mLoader.getData().get(position);
        String url = "http://shop.api.example/api/kuaidi/get.php?code="+item.company_code+ "&number="+item.delivery_code+"&showhtml=1";
        Bundle bundle = new Bundle();
        bundle.putString("webViewActivity:title",getBaseActivity().getString(R.string.see_logistics));
        bundle.putString("webViewActivity:url",url);
        Intent intent = new Intent(getBaseActivity(), WebViewActivity.class);
        intent.putExtras(bundle);
        getBaseActivity().startActivity(intent);
    }

    /**
     * Copies the order's receiver, share, remark and audio fields into a new OrderInfo for the
     * confirm screen, with data_flag 0 and the order money as data_price.
     */
    private void orderPay(int position) {
        Bundle bundle = new Bundle();
        OrderDetail detail = mLoader.getData().get(position);
        OrderInfo info = new OrderInfo();
        info.orderId = detail.uuid;
        info.sharecontent = detail.sharecontent;
        info.sharetitle = detail.sharetitle;
        info.shareimg = detail.shareimg;
        info.shareurl = detail.shareurl;
        info.remark = detail.remark;
        info.is_sendme = detail.is_sendme;
        info.receiver_address = detail.receiver_address;
        info.receiver_area = detail.receiver_area;
        info.receiver_province = detail.receiver_province;
        info.receiver_city = detail.receiver_city;
        info.receiver_name = detail.receiver_name;
        info.receiver_mobile = detail.receiver_mobile;
        info.audio = detail.audio;
        bundle.putInt("data_flag", 0);
        bundle.putString("data_price", detail.money);
        // Each OrderProduct becomes a ShoppingCarInfo field by field, with thumb mapped to img.
        // data_list is omitted entirely when the order has no item list.
        if (detail.item != null) {
            ArrayList<ShoppingCarInfo> mList = new ArrayList<>();
            for (OrderProduct product : detail.item) {
                ShoppingCarInfo shoppingCarInfo = new ShoppingCarInfo();
                shoppingCarInfo.num = product.num;
                shoppingCarInfo.attr = product.attr;
                shoppingCarInfo.img = product.thumb;
                shoppingCarInfo.userId = product.userId;
                shoppingCarInfo.price = product.price;
                shoppingCarInfo.uuid_str = product.uuid_str;
                shoppingCarInfo.title = product.title;
                shoppingCarInfo.uuid = product.uuid;
                shoppingCarInfo.id = product.id;
                shoppingCarInfo.item_id = product.item_id;
                shoppingCarInfo.name = product.name;
                shoppingCarInfo.attr_id = product.attr_id;
                mList.add(shoppingCarInfo);
            }
            bundle.putParcelableArrayList("data_list", mList);
        }
        bundle.putParcelable("data_data", info);
        // data_attr is added only for a non-empty item_attr, so the receiver must cope with the
        // key being absent.
        if (!TextUtils.isEmpty(detail.item_attr)) bundle.putString("data_attr", detail.item_attr);
        // Type "3" sets the "extar_secert" flag; an order without a type (null) does not.
        bundle.putBoolean("extar_secert", "3".equals(detail.type));
        getBaseActivity().toActivityForResult(OrderConfirmActivity.class, bundle, 153);
    }

    /**
     * Unlike orderPay, this also copies the money into order_price and opens the greeting-card
     * screen with the order under "creetingCard:data".
     */
    private void orderSend(int position) {
        OrderDetail detail = mLoader.getData().get(position);
        OrderInfo info = new OrderInfo();
        info.orderId = detail.uuid;
        info.sharecontent = detail.sharecontent;
        info.sharetitle = detail.sharetitle;
        info.shareimg = detail.shareimg;
        info.shareurl = detail.shareurl;
        info.remark = detail.remark;
        info.is_sendme = detail.is_sendme;
        info.receiver_address = detail.receiver_address;
        info.receiver_area = detail.receiver_area;
        info.receiver_province = detail.receiver_province;
        info.receiver_city = detail.receiver_city;
        info.receiver_name = detail.receiver_name;
        info.receiver_mobile = detail.receiver_mobile;
        info.order_price = detail.money;
        info.audio = detail.audio;
        // Type "2" gives ismystery "0". Every other type, including null, gives "1", for example
        // type "3" gives "1".
        info.ismystery = "2".equals(detail.type) ? "0" : "1";
        Bundle bundle = new Bundle();
        bundle.putParcelable("creetingCard:data",info);
        getBaseActivity().toActivity(CreetingCardActivity.class,bundle);
    }

    /**
     * position is the row index captured when the dialog was shown; the same index is removed from
     * the loader's list on success.
     */
    private void orderCancel(final int position) {
        OrderDetail detail = mLoader.getData().get(position);
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", detail.uuid);
        getBaseActivity().addGetRequest("http://shop.api.example/index.php?m=Gift&a=delOrder", params, new OnRequestCallBack() {
            @Override
            public void onStart() {
                if (getBaseActivity().mLoadDialog != null) getBaseActivity().mLoadDialog.show();
            }

            @Override
            public void onComplete(String s) {
                try {
                    // If parsing the response head throws NetReqException, its message is toasted
                    // and the row stays in the list.
                    JSONParser.parserHeadOnly(s);
                    ShowMessage.toastMsg(getActivity(), R.string.cacel_order_success);
                    mLoader.getData().remove(position);
                    setAdapter();
                } catch (NetReqException e) {
                    e.printStackTrace();
                    ShowMessage.toastMsg(getActivity(), e.getMessage());
                }
                // The load dialog is dismissed after both the success and the failure branch, and
                // also in onError.
                if (getBaseActivity().mLoadDialog != null) getBaseActivity().mLoadDialog.dismiss();
            }

            @Override
            public void onError(VolleyError volleyError) {
                if (getBaseActivity().mLoadDialog != null) getBaseActivity().mLoadDialog.dismiss();
                // Network errors show a generic message and leave the list unchanged.
                ShowMessage.toastMsg(getActivity(), R.string.network_error);
            }
        });
    }
    /**
     * Follows the same flow as orderCancel, but posts the uuid to the refund endpoint and logs the
     * uuid and the raw response.
     */
    private void orderRefund(final int position) {
        OrderDetail detail = mLoader.getData().get(position);
        HashMap<String, String> params = new HashMap<>();
        Log.e(detail.uuid);
        params.put("uuid", detail.uuid);
        getBaseActivity().addPostRequest("http://shop.api.example/index.php?m=Gift&a=orderRefund", params, new OnRequestCallBack() {
            @Override
            public void onStart() {
                if (getBaseActivity().mLoadDialog != null) getBaseActivity().mLoadDialog.show();
            }

            @Override
            public void onComplete(String s) {
                Log.e(s);
                try {
                    JSONParser.parserHeadOnly(s);
                    ShowMessage.toastMsg(getActivity(), R.string.order_refund_success);
                    // On a successful refund the row leaves this list immediately; it is not
                    // reloaded from the server.
                    mLoader.getData().remove(position);
                    setAdapter();
                } catch (NetReqException e) {
                    e.printStackTrace();
                    ShowMessage.toastMsg(getActivity(), e.getMessage());
                }
                if (getBaseActivity().mLoadDialog != null) getBaseActivity().mLoadDialog.dismiss();
            }

            @Override
            public void onError(VolleyError volleyError) {
                if (getBaseActivity().mLoadDialog != null) getBaseActivity().mLoadDialog.dismiss();
                ShowMessage.toastMsg(getActivity(), R.string.network_error);
            }
        });
    }
}
