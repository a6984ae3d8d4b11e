/*
 * An Android screen that either creates a new shipping address or edits one passed in through the
 * launching intent, then posts it to the server. getIntentData reads an optional AddressInfo
 * before initView runs, so initView can choose between an empty form and one prefilled from that
 * record. mProvince, mCity and mArea hold the region, taken either from that record or from
 * LocationActivity's result. Tapping save runs checkInfo and, if it passes, saveAddress sends an
 * add or an edit request. On a successful reply the entered values are copied into an AddressInfo,
 * which is returned to the caller under "data" before the screen finishes.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AddressInfo;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.tools.TextVerify;

import java.util.HashMap;

public class EditAddressActivity extends BaseActivity
{

    /**
     * Bundle key under which a caller passes the AddressInfo to edit; without it the screen adds a
     * new address.
     */
    public static final String EXTRA_DATA = "editaddress:data";

    /**
     * Request code that identifies the LocationActivity result in onActivityResult.
     */
    private static final int REQUEST_CODE_AREA = 0x99;

    /**
     * Address being edited, or null when adding; saveAddress uses it to pick the add or edit
     * action and, after success, fills it (creating one if null) as the result.
     */
    private AddressInfo mInfo = null;

    /**
     * The region parts are kept apart from the tv_area text so they can be sent as separate
     * request parameters; checkInfo rejects the form while any of them is empty.
     */
    private String mProvince = null;

    private String mCity = null;

    private String mArea = null;

    private TextView tv_area = null;

    private EditText et_name = null;

    private EditText et_detail = null;

    private EditText et_phone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_address);
        // Intent data must be read before initView, because initView picks the title and the
        // prefilled fields from mInfo.
        getIntentData();
        initView();
    }

    private void getIntentData()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            mInfo = bundle.getParcelable(EXTRA_DATA);
        }
    }

    private void initView()
    {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.layout_toolbar_right_btn, null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_actionbar_title);
        TextView tv_save = (TextView) view.findViewById(R.id.tv_actionbar_right);
        tv_save.setText(R.string.save);
        addToolBarSupport();
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(view);

        tv_area = (TextView) findViewById(R.id.tv_edit_address_area);
        et_name = (EditText) findViewById(R.id.et_edit_address_name);
        et_detail = (EditText) findViewById(R.id.et_edit_address_detail);
        et_phone = (EditText) findViewById(R.id.et_edit_address_phone);

        if (mInfo == null)
        {
            tv_title.setText(R.string.add_address);
        }
        else
        {
            tv_title.setText(R.string.edit_address);
            // Display text joins the three region parts with hyphens, e.g. province "A", city "B",
            // area "C" shows "A-B-C"; onActivityResult uses the same format.
            tv_area.setText(mInfo.province + "-" + mInfo.city + "-" + mInfo.area);
            et_name.setText(mInfo.consignee);
            et_phone.setText(mInfo.mobile);
            et_detail.setText(mInfo.address);
            // Copying the stored region into these fields lets an unchanged address pass checkInfo
            // and be resent without choosing a region again.
            mProvince = mInfo.province;
            mCity = mInfo.city;
            mArea = mInfo.area;
        }
        tv_save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveAddress();
            }
        });
        tv_area.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The region is picked on another screen; its result arrives in onActivityResult
                // under REQUEST_CODE_AREA.
                toActivityForResult(LocationActivity.class, null, REQUEST_CODE_AREA);
            }
        });
    }

    private void saveAddress()
    {

        // When checkInfo fails nothing is sent, because checkInfo has already shown a toast.
        if (checkInfo())
        {
            String url = "http://shop.api.example/index.php?m=User";
            HashMap<String, String> params = new HashMap<String, String>();
            // The action appended to the URL chooses add or edit; editing also sends the existing
            // record's id.
            if (mInfo == null)
            {
                url += "&a=addAddress";
            }
            else
            {
                url += "&a=editAddress";
                params.put("id", mInfo.id);
            }
            // The values are captured as finals so the callback stores exactly what was sent, even
            // if the fields change while the request runs.
            final String name = et_name.getText().toString();
            final String phone = et_phone.getText().toString();
            final String address = et_detail.getText().toString();
            params.put("consignee", name);
            params.put("address", address);
            params.put("mobile", phone);
            params.put("area", mArea);
            params.put("province", mProvince);
            params.put("city", mCity);
            addPostRequest(url, params, new OnRequestCallBack()
            {
                @Override
                public void onStart()
                {
                    if (mLoadDialog != null)
                    {
                        mLoadDialog.show();
                    }
                }

                @Override
                public void onComplete(String json)
                {
                    if (mLoadDialog != null)
                    {
                        mLoadDialog.dismiss();
                    }

                    try
                    {
                        // If parserHeadOnly throws NetReqException, the stack trace is printed, no
                        // result is set and the screen stays open.
                        JSONParser.parserHeadOnly(json);
                        if (mInfo == null)
                            mInfo = new AddressInfo();
                        mInfo.address = address;
                        mInfo.mobile = phone;
                        mInfo.area = mArea;
                        mInfo.city = mCity;
                        mInfo.consignee = name;
                        mInfo.province = mProvince;
                        // The caller receives the updated record under the "data" extra; for a new
                        // address no id is set here.
                        setResult(RESULT_OK,new Intent().putExtra("data",mInfo));
                        finish();
                    } catch (NetReqException e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error)
                {
                    if (mLoadDialog != null)
                    {
                        mLoadDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Checks run in the order name, address with region, phone, and only the first failure is
     * shown, so the user sees one toast at a time; the phone must also pass TextVerify.isMobile.
     */
    private boolean checkInfo()
    {
        boolean isFinish = true;
        String name = et_name.getText().toString();
        String detail = et_detail.getText().toString();
        String phone = et_phone.getText().toString();
        if (TextUtils.isEmpty(name))
        {
            ShowMessage.toastMsg(getActivity(), R.string.error_no_consignee);
            isFinish = false;
        }
        else if (TextUtils.isEmpty(detail) || TextUtils.isEmpty(mProvince) || TextUtils.isEmpty(mCity) || TextUtils.isEmpty(mArea))
        {
            ShowMessage.toastMsg(getActivity(), R.string.error_no_address);
            isFinish = false;
        }
        else if (TextUtils.isEmpty(phone) || !TextVerify.isMobile(phone))
        {
            ShowMessage.toastMsg(getActivity(), R.string.error_no_phone);
            isFinish = false;
        }
        return isFinish;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_AREA && resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            if (bundle != null)
            {
                // The region is read from the location:province, location:city and location:area
                // extras and shown hyphen-joined, as for an existing address.
                mProvince = data.getStringExtra("location:province");
                mCity = data.getStringExtra("location:city");
                mArea = data.getStringExtra("location:area");
                tv_area.setText(mProvince + "-" + mCity + "-" + mArea);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The home arrow closes the screen without setting a result, so the caller gets the
        // default cancelled result.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
