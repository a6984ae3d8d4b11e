/*
 * Shows a full-screen mystery-gift dialog. While it requests one product matching the given tags,
 * an icon pops in and shakes; once the product arrives, the dialog reveals the price and two
 * purchase buttons. The shake loop in shakeBox and the request callbacks run independently and
 * meet only through the shared fields mProduct and isLoading. A purchase button hands a copy of
 * the product to OrderConfirmActivity, or sends the user to log in first. If the request fails,
 * the dialog closes itself.
 */
package cn.lannedor.flygift.user;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.OrderProduct;
import cn.lannedor.flygift.bean.RecommandProduct;
import cn.lannedor.flygift.bean.SingleDataInfo;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.reflect.Type;
import java.util.HashMap;

public class SuprisedDialog extends Dialog {

    public static final String EXTRA_CONFIG = "extra_config";
    private LinearLayout ll_text;
    private TextView tv_price;
    private TextView tv_secret;
    private TextView tv_secret_content;
    private Button btn_pay_firend;
    private Button btn_pay_self;
    private LinearLayout ll_bottom;
    /**
     * Tag string sent as the "tags" request parameter and forwarded to the order screen as
     * "data_config".
     */
    private String mConfig = null;
    /**
     * Stays null until a response parses into a non-null product; until then the shake loop keeps
     * waiting and the purchase buttons do nothing.
     */
    private RecommandProduct mProduct = null;
    private BaseActivity mActivity = null;
    private ImageView iv_gift;
    private FrameLayout fl_gift;
    /**
     * True from the request's onStart until onComplete or onError; while it is true and no product
     * has arrived, shakeBox keeps scheduling another round.
     */
    private boolean isLoading = false;

    /**
     * The activity is kept because the request, the login check and navigation all go through
     * BaseActivity methods rather than the dialog's context.
     */
    public SuprisedDialog(BaseActivity activity,String configs){
        super(activity, R.style.Mydialog);
        mConfig = configs;
        mActivity = activity;
    }

    /**
     * Tapping anywhere on the content view dismisses the dialog. initView runs before
     * getSurpriseData because the request's onStart animates views that initView looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View mContentView = LayoutInflater.from(getContext()).inflate(R.layout.activity_suprised,null);
        setContentView(mContentView);
        mContentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        initView();
        getSurpriseData();
    }

    /**
     * Asks for one product with "mystery" set to "1". If parsing fails, a toast is shown and
     * mProduct stays null; because isLoading then turns false, the shake loop stops and resets the
     * icon instead of revealing anything.
     */
    private void getSurpriseData(){
        HashMap<String,String> parmes = new HashMap<>();
        parmes.put("tags",mConfig);
        parmes.put("mystery","1");
       mActivity.addGetRequest("http://shop.api.example/index.php?m=Item&a=loadgoods", parmes, new OnRequestCallBack() {
           @Override
           public void onStart() {
               isLoading = true;
               // Starts the pop-in sequence again, and that sequence starts its own shake loop
               // once it ends.
               heartAnim();
           }

           @Override
           public void onComplete(String response) {
               Type type = new TypeToken<SingleDataInfo<RecommandProduct>>(){}.getType();
               JSONParser<SingleDataInfo<RecommandProduct>> parser = new JSONParser<SingleDataInfo<RecommandProduct>>(type, response);
               try {
                   SingleDataInfo<RecommandProduct> info = parser.doParse();
                   // A null body or null data is handled like a failure: mProduct stays null and
                   // the reveal never happens.
                   if(info != null && info.data != null){
                       mProduct = info.data;
                   }
               }catch(NetReqException err){
                   err.printStackTrace();
                   ShowMessage.toastMsg(getContext(),err.getMessage());
               }
               isLoading = false;
           }

           @Override
           public void onError(VolleyError volleyError) {
               isLoading = false;
               ShowMessage.toastMsg(getContext(), R.string.network_error);
               // A network failure closes the dialog. Any shake round that ends afterwards finds
               // neither a product nor a pending load, so it only resets the icon.
               dismiss();
           }
       });
    }

    /**
     * 初始化布局
     */
    private void initView(){
        // Forces the dialog window to fill the screen in both directions before the views are
        // looked up.
        this.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setAttributes(params);
        ll_text = (LinearLayout) findViewById(R.id.ll_surpised_text);
        tv_price = (TextView) findViewById(R.id.tv_surpised_price);
        tv_secret = (TextView) findViewById(R.id.tv_surpised_secret);
        tv_secret_content = (TextView) findViewById(R.id.tv_surpised_secret_content);
        btn_pay_firend = (Button) findViewById(R.id.btn_surpised_firend);
        btn_pay_self = (Button) findViewById(R.id.btn_surpised_self);
        ll_bottom = (LinearLayout) findViewById(R.id.ll_suprised_bottom);
        iv_gift = (ImageView) findViewById(R.id.iv_surpised_icon);
        fl_gift = (FrameLayout) findViewById(R.id.fl_surprised_icon);
        btn_pay_firend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            paySecertGift(OrderConfirmActivity.FLAG_SEND_FIREND);
            }
        });
        btn_pay_self.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                paySecertGift(OrderConfirmActivity.FLAG_SEND_SELF);
            }
        });
        // The price block stays hidden until enterGift makes it visible and fades it in from alpha
        // 0.
        ll_text.setVisibility(View.GONE);
        heartAnim();
    }


    /**
     * Does nothing until a product has loaded. When the user is logged in, it copies uuid, intro,
     * thumb and title into a new OrderProduct and passes that along with the price, the tag
     * string, a secret flag set to true, and the flag of the button pressed. Otherwise it opens
     * login without remembering the choice.
     */
    private void paySecertGift(int flag){
        if(mProduct != null){
            if(mActivity.isLogin()){
                Bundle data = new Bundle();
                OrderProduct product = new OrderProduct();
                product.uuid = mProduct.uuid;
                product.intro = mProduct.intro;
                product.thumb = mProduct.thumb;
                product.title = mProduct.title;
                data.putParcelable("data_product", product);
                data.putString("data_price", mProduct.price);
                data.putString("data_config", mConfig);
                data.putBoolean("extar_secert",true);
                data.putInt("data_flag", flag);
                mActivity.toActivity(OrderConfirmActivity.class, data);
            }else{
                mActivity.toLogin();
            }
        }
    }

    /**
     * Pops the gift frame in over 500 ms, scaling from 0 to 1.2 while alpha rises from 0 to 1 and
     * dips to 0.8. It then settles over 200 ms to scale 1.0 and alpha 1.0, and only after that
     * does the first shake round start, with no delay.
     */
    private void heartAnim(){
        final AnimatorSet heartSet = new AnimatorSet();
        ObjectAnimator alphaAnima = ObjectAnimator.ofFloat(fl_gift, "alpha", 0.0f, 1.0f, 0.8f);
        ObjectAnimator scaleAnimaX = ObjectAnimator.ofFloat(fl_gift, "scaleX", 0.0f, 1.2f);
        ObjectAnimator scaleAnimaY = ObjectAnimator.ofFloat(fl_gift, "scaleY", 0.0f, 1.2f);
        heartSet.play(alphaAnima).with(scaleAnimaX).with(scaleAnimaY);
        heartSet.setDuration(500);
        heartSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                AnimatorSet settleSet = new AnimatorSet();
                ObjectAnimator alphaAnima = ObjectAnimator.ofFloat(fl_gift, "alpha", 0.8f, 1.0f);
                ObjectAnimator scaleAnimaX = ObjectAnimator.ofFloat(fl_gift, "scaleX", 1.2f,1.0f);
                ObjectAnimator scaleAnimaY = ObjectAnimator.ofFloat(fl_gift, "scaleY", 1.2f,1.0f);
                settleSet.play(alphaAnima).with(scaleAnimaX).with(scaleAnimaY);
                settleSet.setDuration(200);
                settleSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        shakeBox(0);
                    }
                });
                settleSet.start();
            }
        });
        heartSet.start();
    }

    /**
     * 抖动禮物
     */
    private void shakeBox(long delays){
        // Both shakes rock the icon through the same angles. The second starts 1000 ms into the
        // set, so one round runs the first shake from 0 to 800 ms, pauses, and runs the second
        // from 1000 to 1800 ms, ending 1800 ms after the delay.
        ObjectAnimator shakeAnimaFirst = ObjectAnimator.ofFloat(iv_gift, "rotation", -10.0f, 10.0f, -5.0f, 5.0f, -10.0f, 10.0f, -5.0f, 5.0f,0.0f);
        shakeAnimaFirst.setDuration(800);
        ObjectAnimator shakeAnimaSecond = ObjectAnimator.ofFloat(iv_gift, "rotation", -10.0f, 10.0f, -5.0f, 5.0f, -10.0f, 10.0f, -5.0f, 5.0f,0.0f);
        shakeAnimaSecond.setDuration(800);
        shakeAnimaSecond.setStartDelay(1000);
        AnimatorSet shakeSet = new AnimatorSet();
        shakeSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Chooses the next step when a round ends: reveal the gift if the product is in,
                // shake again after 100 ms while the request is still running, otherwise stop and
                // reset.
                if(mProduct != null){
                    enterGift();
                }else if(isLoading){
                    shakeBox(100);
                }else{
                    //网络错误
                    ViewHelper.setTranslationX(iv_gift,0);
                }
            }
        });
        shakeSet.play(shakeAnimaFirst).with(shakeAnimaSecond);
        // The delay only postpones the start of the round; it is 0 for the first round and 100 ms
        // for each repeat.
        shakeSet.setStartDelay(delays);
        shakeSet.start();
    }

    /**
     * 进入禮物
     */
    private void enterGift(){
        // The price text is the unit string directly followed by the raw price string, with no
        // separator. The gift frame then rises 48 dp over 800 ms.
        tv_price.setText(getContext().getResources().getString(R.string.unit)+mProduct.price);
        ObjectAnimator tranIcon = ObjectAnimator.ofFloat(fl_gift, "translationY", 0, -WidgetUtil.dp2pxFloat(getContext(),48));
        tranIcon.setDuration(800);
        tranIcon.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Snaps the frame back to its resting position at once. It then slides the bottom
                // bar up from one bar-height below its place and fades the price text in, both
                // over 500 ms and started together.
                ViewHelper.setTranslationY(fl_gift,0);
                ObjectAnimator bottomAnima = ObjectAnimator.ofFloat(ll_bottom, "translationY",ll_bottom.getHeight(), 0);
                bottomAnima.setDuration(500);
                ObjectAnimator textAnima = ObjectAnimator.ofFloat(ll_text, "alpha",0, 1.0f);
                textAnima.setDuration(500);
                //显示view
                ll_text.setVisibility(View.VISIBLE);
                ll_bottom.setVisibility(View.VISIBLE);
                bottomAnima.start();
                textAnima.start();
            }
        });
        tranIcon.start();
    }
}
