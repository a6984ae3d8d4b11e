/*
 * Runs the screen where a user sends a gift order to a friend. It reads the order from the intent,
 * shows the product, and lets the user attach a text note, a voice recording or both through
 * LeaveCommActivity. mMsgText, mAudioFile and mAudioName hold that attachment: setMsg draws it,
 * sendRemark posts it, and the editor result or the clear button replaces it. Sending opens a QQ
 * or Weixin share choice, either directly or after the note is uploaded. onCreate must call
 * getIntentData before initView and setMsg, because both read the order and the paid flag.
 */
package cn.lannedor.flygift.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.adapter.ChoiceImgAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.OrderInfo;
import cn.lannedor.flygift.tools.BaseUiListener;
import cn.lannedor.flygift.tools.ShareUtil;
import cn.lannedor.flygift.widget.HeadView;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.URLImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONObject;

public class CreetingCardActivity extends BaseActivity {

    /**
     * Bundle keys that callers use to pass the OrderInfo parcelable and the paid flag;
     * getIntentData reads both from the same extras bundle.
     */
    public static final String EXTRA_DATA = "creetingCard:data";
    public static final String EXTRA_PAY = "creatingCard:pay";
    /**
     * Request code for LeaveCommActivity. onActivityResult treats every other request code as a QQ
     * login or share result, so this value must differ from the codes the QQ SDK uses.
     */
    public static final int REQUEST_CODE = 35;
    private LinearLayout ll_send;
    private LinearLayout ll_add_remark;
    private LinearLayout ll_msg_review;
    private ImageView iv_state;
    private LinearLayout ll_state;


    private RelativeLayout rl_content;
    /**
     * Frame animation taken from iv_state's background in initView; it runs only while the screen
     * is resumed and only for paid orders.
     */
    private AnimationDrawable animationDrawable;

    private URLImageView iv_product_img;
    private TextView tv_product_price;
    private TextView tv_product_title;

    /**
     * mMsgText is the typed note, mAudioFile is the recording's path as given by the order or the
     * editor, and mAudioName is the file name that sendRemark posts and setMsg checks.
     */
    private String mMsgText = null;
    private String mAudioFile = null;
    private String mAudioName = null;

    private OrderInfo mOrderInfo = null;
    /**
     * Set from EXTRA_PAY; when false, initView hides the state block and onResume never starts the
     * animation.
     */
    private boolean isPay = false;

    // msg content
    private FrameLayout fl_content = null;
    private LinearLayout ll_content_audio = null;
    private TextView tv_content_msg = null;
    private ImageView iv_clean = null;
    private View v_content_grap = null;

    /**
     * Registered in onCreate and unregistered in onDestroy. Any broadcast with the weixin_share
     * action closes this screen, whatever the intent carries.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DLog.i("send weixin msg success!");
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creeting_card);

        // The order matters: initView reads isPay and mOrderInfo, and setMsg needs the views that
        // initView binds.
        getIntentData();
        initView();
        setProductInfo();
        setMsg();

        IntentFilter filter = new IntentFilter("cn.lannedor.flygift.user.weixin_share");
        registerReceiver(mReceiver, filter);
    }

    /**
     * When the intent has no extras, every field keeps its default and setProductInfo shows
     * nothing. The audio name is the last path segment, so "/sdcard/rec/voice.amr" gives
     * "voice.amr".
     */
    private void getIntentData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mOrderInfo = bundle.getParcelable(EXTRA_DATA);
            mAudioFile = mOrderInfo.audio;
            if (!TextUtils.isEmpty(mAudioFile)) {
                mAudioName = Uri.parse(mAudioFile).getLastPathSegment();
                DLog.i("AudioName", mAudioName);
            }
            mMsgText = mOrderInfo.remark;
            isPay = bundle.getBoolean(EXTRA_PAY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The animation restarts on every resume of a paid order, and onPause stops it whether or
        // not it was running.
        if (animationDrawable != null && isPay) {
            animationDrawable.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (animationDrawable != null) {
            animationDrawable.stop();
        }
    }

    private void initView() {
        addToolBarSupport();
        getSupportActionBar().setTitle(R.string.send_gift_title);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View view = getLayoutInflater().inflate(R.layout.layout_main_head, null);
        HeadView headView = new HeadView(view);
        getSupportActionBar().setCustomView(view);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        headView.iv_left_icon.setVisibility(View.GONE);
        headView.iv_right_icon.setVisibility(View.VISIBLE);
        headView.tv_right_text.setVisibility(View.VISIBLE);
        headView.iv_right_icon.setImageResource(R.drawable.ic_help_play);
        // 14dp is converted to pixels for the help icon's padding; the right padding is 0 so the
        // icon sits against the "play intro" text.
        int padding = (int) WidgetUtil.dp2pxFloat(getActivity(), 14);
        headView.iv_right_icon.setPadding(padding, padding, 0, padding);
        headView.tv_right_text.setText(R.string.play_intro);
        headView.tv_right_text.setTextSize(14);

        headView.iv_right_icon.setOnClickListener(playIntroListener);
        headView.tv_right_text.setOnClickListener(playIntroListener);

        headView.tv_title.setText(getString(R.string.send_gift_title));


        ll_send = (LinearLayout) findViewById(R.id.ll_creeting_send);
        ll_add_remark = (LinearLayout) findViewById(R.id.ll_open_remark);

        iv_state = (ImageView) findViewById(R.id.iv_creeting_card_ok);
        ll_state = (LinearLayout) findViewById(R.id.iv_creeting_card_state);
        rl_content = (RelativeLayout) findViewById(R.id.rl_creeting_card_container);

        animationDrawable = (AnimationDrawable) iv_state.getBackground();
        iv_product_img = (URLImageView) findViewById(R.id.iv_creeting_card_product_img);
        tv_product_price = (TextView) findViewById(R.id.tv_creeting_card_product_money);
        tv_product_title = (TextView) findViewById(R.id.tv_creeting_card_product_title);

        fl_content = (FrameLayout) findViewById(R.id.fl_creeting_card_content);
        ll_content_audio = (LinearLayout) findViewById(R.id.ll_creeting_card_content_audio);
        tv_content_msg = (TextView) findViewById(R.id.tv_creeting_card_content);
        v_content_grap = findViewById(R.id.v_creeting_card_content_line);
        iv_clean = (ImageView) findViewById(R.id.iv_creeting_card_clean_msg);
        ll_msg_review = (LinearLayout) findViewById(R.id.ll_creeting_card_content);

        ll_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no note and no recording, the upload is skipped and the share choice opens
                // at once. Otherwise sendRemark uploads first and opens the choice only on
                // success.
                if (TextUtils.isEmpty(mMsgText) && TextUtils.isEmpty(mAudioFile)) {
                    showSendType();
                } else {
                    sendRemark();
                }
            }
        });

        // Sets an early visibility from the order's remark; setMsg, called next in onCreate,
        // recomputes it from the fields.
        if (mOrderInfo != null) {
            if (!TextUtils.isEmpty(mOrderInfo.remark)) {
                ll_add_remark.setVisibility(View.GONE);
                fl_content.setVisibility(View.VISIBLE);
            }
        }

        ll_add_remark.setOnClickListener(listener);
        ll_msg_review.setOnClickListener(listener);

        // For an unpaid order the state block is hidden, and the card is pinned to the parent's
        // top with a 60 margin passed through dp2pxFloat.
        if (!isPay) {
            ll_state.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rl_content.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin = (int) WidgetUtil.dp2pxFloat(getActivity(), 60);
            rl_content.setLayoutParams(params);
        }

        iv_clean.setOnClickListener(listener);

    }

    /**
     * Opens WebViewActivity and passes the title and address under the webViewActivity:title and
     * webViewActivity:url keys.
     */
    private void toPlayIntro() {
        Bundle bundle = new Bundle();
        bundle.putString("webViewActivity:title", getString(R.string.play_intro));
        bundle.putString("webViewActivity:url", "http://m.giftsite.example/index.php?a=playhelp");
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    View.OnClickListener playIntroListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toPlayIntro();
        }
    };

    private void setProductInfo() {
        if (mOrderInfo != null) {
            // When ismystery is "1", a fixed title and a fixed drawable image replace the item's
            // own title and image. Both branches show the price as the unit string followed by
            // order_price.
            if ("1".equals(mOrderInfo.ismystery)) {
                tv_product_title.setText(R.string.secret_gift);
                tv_product_price.setText(getString(R.string.unit) + String.valueOf(mOrderInfo.order_price));
                iv_product_img.setUrl("drawable://2130837790");
            } else {
                tv_product_title.setText(mOrderInfo.item_title);
                tv_product_price.setText(getString(R.string.unit) + String.valueOf(mOrderInfo.order_price));
                iv_product_img.setUrl(mOrderInfo.item_img);
            }
        }
    }

    /**
     * Each call builds a new ChoiceDialog and keeps it in mInviteDialog. Click position 0 is QQ
     * and 1 is Weixin, in the same order as the invite_type array and the icon array.
     */
    private void showSendType() {
        mInviteDialog = new ChoiceDialog(getActivity());
        mInviteDialog.showTitle(true);
        mInviteDialog.setTitle(getString(R.string.send_type_title));
        mInviteDialog.setAdapter(new ChoiceImgAdapter(getActivity(), getResources().getStringArray(R.array.invite_type), new int[]{R.drawable.ic_share_qq, R.drawable.ic_share_weixin}));
        mInviteDialog.setOnItemClickList(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        ShareUtil.send2QQ(mTencent, getActivity(), mOrderInfo.sharetitle, mOrderInfo.sharecontent,
                                mOrderInfo.shareurl, mOrderInfo.shareimg, qqShareListener);
                        break;
                    case 1:
                        // A Weixin API object is created on each tap. With no share image the text
                        // share goes out at once; otherwise the image loads asynchronously and the
                        // send runs inside onLoadingComplete with the loaded bitmap.
                        final IWXAPI mWXApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WEIXIN_APP_ID", true);
                        if (TextUtils.isEmpty(mOrderInfo.shareimg)) {
                            ShareUtil.send2WX(mWXApi, mOrderInfo.sharetitle, mOrderInfo.sharecontent, mOrderInfo.shareurl, null);
                        } else {
                            ImageLoader.getInstance().loadImage(mOrderInfo.shareimg, getDisplayImageOptions(), new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    ShareUtil.send2WX(mWXApi, mOrderInfo.sharetitle, mOrderInfo.sharecontent, mOrderInfo.shareurl, loadedImage);
                                }
                            });
                        }
                        break;
                }
            }
        });
        mInviteDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow asks for the same confirmation as the back key; the result still
        // comes from the superclass.
        if (item.getItemId() == android.R.id.home) {
            showAlertFinish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the order id as uuid. remark and audio are added only when non-empty, and audio
     * carries the file name, not the full path.
     */
    private void sendRemark() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uuid", mOrderInfo.orderId);
        if (!TextUtils.isEmpty(mMsgText)) {
            params.put("remark", mMsgText);
        }
        if (!TextUtils.isEmpty(mAudioName)) {
            params.put("audio", mAudioName);
        }

        addPostRequest("http://shop.api.giftshop.example/index.php?m=Gift&a=setRemark", params, new OnRequestCallBack() {
            @Override
            public void onStart() {
                if (mLoadDialog != null)
                    mLoadDialog.show();
            }

            @Override
            public void onComplete(String json) {
                try {
                    // The next lines run only when parserHeadOnly does not throw NetReqException.
                    // In that case the remark is copied onto the order and the share choice opens;
                    // otherwise the exception's message is shown as a toast.
                    JSONParser.parserHeadOnly(json);
                    mOrderInfo.remark = mMsgText;
                    showSendType();
                } catch (NetReqException e) {
                    e.printStackTrace();
                    ShowMessage.toastMsg(getActivity(), e.getMessage());
                }
                // The loading dialog is dismissed after both a parsed success and a parse failure;
                // onError dismisses it on network failure.
                if (mLoadDialog != null)
                    mLoadDialog.dismiss();
            }

            @Override
            public void onError(VolleyError error) {
                if (mLoadDialog != null)
                    mLoadDialog.dismiss();
                ShowMessage.toastMsg(getActivity(), R.string.network_error);
            }
        });
    }

    /**
     * QQ 分享回调
     */
    BaseUiListener qqShareListener = new BaseUiListener() {
        @Override
        public void onComplete(Object o) {
            DLog.i("send msg qq success!");
        }

        @Override
        public void onError(UiError uiError) {
            DLog.i("send msg qq error!");
        }

        @Override
        public void onCancel() {
            DLog.i("send msg qq cancel!");
            finish();
        }
    };

    /**
     * QQ 登陆回调
     */
    BaseUiListener loginListener = new BaseUiListener() {
        @Override
        public void onComplete(Object arg0) {
            super.onComplete(arg0);
            DLog.i("send msg qq login!");
            initOpenidAndToken((JSONObject) arg0);
            ShareUtil.send2QQ(mTencent, getActivity(), mOrderInfo.sharetitle, mOrderInfo.sharecontent,
                    mOrderInfo.shareurl, mOrderInfo.shareimg, qqShareListener);
        }
    };

    @Override
    public void onBackPressed() {
        showAlertFinish();
    }

    /**
     * The screen closes only on the positive button; any other button leaves it open.
     */
    private void showAlertFinish() {
        ShowMessage.showDialog(getActivity(), -1, getString(R.string.waring), getString(R.string.no_send_to_firent_alert), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering here pairs with the registerReceiver call in onCreate; the Tencent
        // instance's resources are also released when it exists.
        super.onDestroy();
        unregisterReceiver(mReceiver);
        if (mTencent != null)
            mTencent.releaseResource();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed editor result replaces all three fields with its extras, and a missing extra
        // becomes null, before setMsg redraws. A cancelled result leaves the current note
        // untouched.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    mMsgText = data.getStringExtra("leave:extra_msg");
                    mAudioFile = data.getStringExtra("leave:extra_record");
                    mAudioName = data.getStringExtra("leave:extra_name");
                    setMsg();
                }
            }
        } else {
            // QQ login or share result
            if (mTencent != null)
                mTencent.onActivityResult(requestCode, resultCode, data);
            // An invalid session means the returned data is treated as login data for
            // loginListener; otherwise it is handed to qqShareListener as a share result.
            if (!mTencent.isSessionValid()) {
                mTencent.handleLoginData(data, loginListener);
            } else {
                if (mTencent != null)
                    mTencent.onActivityResult(requestCode, resultCode, data);
                Tencent.handleResultData(data, qqShareListener);
            }
        }
    }

    /**
     * Shared click handler. The add-remark row and the content preview both open the editor with
     * the current text, path and name so it can prefill them; the clear icon asks first.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.ll_open_remark:
                case R.id.ll_creeting_card_content:
                    Bundle bundle = new Bundle();
                    bundle.putString("leave:extra_record", mAudioFile);
                    bundle.putString("leave:extra_msg", mMsgText);
                    bundle.putString("leave:extra_name", mAudioName);
                    toActivityForResult(LeaveCommActivity.class, bundle, REQUEST_CODE);
                    break;
                case R.id.iv_creeting_card_clean_msg:
                    ShowMessage.showDialog(getActivity(), -1, getString(R.string.waring), getString(R.string.cancel_leave_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (i == DialogInterface.BUTTON_POSITIVE) {
                                // Clears all three fields after confirmation; the following setMsg
                                // call reaches the same visibility from the now-empty fields.
                                ll_add_remark.setVisibility(View.VISIBLE);
                                fl_content.setVisibility(View.GONE);
                                mMsgText = null;
                                mAudioFile = null;
                                mAudioName = null;
                                setMsg();
                            }
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Share dialog
     */
    private ChoiceDialog mInviteDialog = null;

    /**
     * Emptiness is judged by mAudioName, not mAudioFile. Text only: the text is shown and the
     * audio row and divider are hidden. Audio only: the audio row is shown and the text and
     * divider are hidden. Both: all three are shown.
     */
    private void setMsg() {
        if (TextUtils.isEmpty(mMsgText) && TextUtils.isEmpty(mAudioName)) {
            fl_content.setVisibility(View.GONE);
            ll_add_remark.setVisibility(View.VISIBLE);
        } else {
            fl_content.setVisibility(View.VISIBLE);
            ll_add_remark.setVisibility(View.GONE);

            if (TextUtils.isEmpty(mMsgText)) {
                tv_content_msg.setVisibility(View.GONE);
            } else {
                tv_content_msg.setVisibility(View.VISIBLE);
            }
            // The text is set even when it is hidden, so a null message leaves the view empty.
            tv_content_msg.setText(mMsgText);

            if (!TextUtils.isEmpty(mAudioName)) {
                ll_content_audio.setVisibility(View.VISIBLE);
                // The divider appears only between a visible text line and the audio row; it
                // depends on the text view's visibility set just above.
                if (tv_content_msg.getVisibility() == View.VISIBLE) {
                    v_content_grap.setVisibility(View.VISIBLE);
                } else {
                    v_content_grap.setVisibility(View.GONE);
                }
            } else {
                ll_content_audio.setVisibility(View.GONE);
                v_content_grap.setVisibility(View.GONE);
            }
        }
    }
}
