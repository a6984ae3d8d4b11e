/*
 * Shows one product fetched by the id passed in the launching intent and lets the user browse its
 * images, read its HTML description, toggle a favorite, add it to the shopping cart and start an
 * order. onCreate reads the extras, binds the views and starts the item request; only when that
 * response parses does mProductInfo get set and the views and attribute dialog get built, so every
 * action first checks that these exist. Cart, favorite and item calls go through the inherited
 * GET/POST helpers with a callback that shows and hides the shared loading dialog. Favorite
 * toggles broadcast an add or delete action, and the last one decides whether leaving by the
 * toolbar returns RESULT_OK.
 */
package cn.lannedor.flygift.user;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.OrderProduct;
import cn.lannedor.flygift.bean.ProductDetailInfo;
import cn.lannedor.flygift.bean.ShareInfo;
import cn.lannedor.flygift.bean.ShoppingCarInfo;
import cn.lannedor.flygift.tools.FloatUtil;
import cn.lannedor.flygift.tools.Log;
import cn.lannedor.flygift.tools.SortUtil;

import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.FileUtil;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.widget.PicIndexView;
import com.lannedor.widget.URLImageView;
import com.lannedor.widget.ViewPagerCompat;
import com.google.gson.reflect.TypeToken;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**产品详细
 * 
 * */
public class ProductDetailActivity extends BaseActivity {
	/**
	 * Extra key for the product id; it is sent as "uuid" to the item, like and unlike requests.
	 */
	public static final String EXTRA_ID="productdetail:id";
	/**
	 * Extra key for a tag value that is only forwarded to the order screen as "data_config".
	 */
	public static final String EXTRA_TAG="productdetail:tags";
	
	private ViewPagerCompat mVP=null;
	private PicIndexView mIndicator=null;
	
	private LinearLayout ll_choice_size=null;
	
	private TextView tv_title=null;
	private TextView tv_intro=null;
	private TextView tv_price=null;
	private Button btn_buy_self=null;
	
	private String mProductId=null;
	private ProductDetailInfo mProductInfo=null;
	private ProductAttrDialog mAttrDailog=null;
	private String mTag=null;
	
	private WebView mWebView=null;
	
	private LinearLayout ll_product_detail=null;
	
	private TextView tv_like_state=null;
	private ImageView iv_like_sate=null;

	/**
	 * Set true by an unlike and false by a like, so only the last toggle counts when the toolbar
	 * back arrow decides whether to return a result.
	 */
	private boolean isCancelFavorite=false;
	private boolean isFavoriteloading=false;
	private LinearLayout ll_collect=null;
	private TextView tv_intro_collect_num=null;
	private TextView tv_intro_send_num=null;
	
	private TextView tv_choice_label=null;
	private ImageView iv_shoppingcar=null;
	private TextView tv_shoppingcar_product_num=null;
	private TextView tv_shoppingcar_price=null;
	private Button btn_add_to_shoppingcat=null;
	private RelativeLayout rl_shopping_car=null;
	
	/**
	 * Selection string in "id|name;id|name" form, read by setAttrInfo and sent to the order screen
	 * as "data_attr"; nothing in this class assigns it, so it stays null here.
	 */
	private String mAttr=null;
	private int mSelectAction=0;
	
	
	/**
	 * One click listener for all interactive views, dispatched by view id.
	 */
	View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ll_product_detail_collect:
				// Favorites need a logged-in user; the product check stops a toggle before the
				// item response has arrived.
				if(isLogin()){
					if(mProductInfo!=null)
						setLike();
				}else{
					toLogin();
				}
				
				break;
			case R.id.ll_product_choice:
				// The attribute dialog only exists after setProductInfo, so taps made while the
				// item is still loading do nothing.
				if(mAttrDailog!=null)
					mAttrDailog.show();
				break;
			case R.id.rl_shopping_car:
				toActivity(ShoppingCarActivity.class, null);
				break;
			case R.id.btn_add_to_shoppingcat:
				if(mAttrDailog!=null)
					mAttrDailog.show();
				break;
			case R.id.btn_send_gift_self:
				if(mProductInfo!=null)
					comfirmPage(OrderConfirmActivity.FLAG_SEND_SELF);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Receives the dialog's confirmed choice: the one-argument form carries only a quantity, while
	 * the five-argument form also carries the chosen attribute data and its price. Both forms need
	 * a login before the cart request is sent.
	 */
	ProductAttrDialog.OnCallBack callBack=new ProductAttrDialog.OnCallBack() {
		
		@Override
		public void onCallBack(String num) {
			if(isLogin())
				addToShoppingCar(num);
			else{
				toLogin();
			}
				
		}

		@Override
		public void onCallBack(String attrName, String attrs, String attrId,
				String num, String price) {
			if(isLogin())
				addToShoppingCar(attrName, attrs, attrId, num, price);
			else{
				toLogin();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_detail);
		registerOtherFinishAction();
		// The intent extras must be read before getData, which sends mProductId, and initView must
		// run before the response arrives, because the callback writes into the bound views.
		getIntentData();
		initView();
		getData();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the cart badge from the inherited totals whenever the screen comes back, so
		// changes made on other screens show up here.
		updateShoppingCar();
	}
	
	private void getIntentData(){
		Bundle data=getIntent().getExtras();
		if(data!=null){
			mProductId=data.getString(EXTRA_ID);
			Log.e("product detail:"+mProductId);
			mTag=data.getString(EXTRA_TAG);
		}
		
		
	}
	private void initView(){
		addToolBarSupport();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.product_detail));
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// If the main screen is not running, it is started first so that leaving this
				// screen still lands somewhere in the app.
				if(!hasMainActivity()){
					toActivity(MainActivity.class, null);
				}
				// After an unlike, the caller gets RESULT_OK with the product id under "data";
				// otherwise the activity finishes with whatever result is already set.
				if(isCancelFavorite)
					setResult(RESULT_OK, new Intent().putExtra("data", mProductId));
				finish();
			}
		});
		hideToolBarDriver();
		
		mVP=(ViewPagerCompat) findViewById(R.id.vp_product_imgs);
		mIndicator=(PicIndexView) findViewById(R.id.piv_product_indicator);
		ll_choice_size=(LinearLayout) findViewById(R.id.ll_product_choice);
		mWebView=(WebView) findViewById(R.id.webview_product_detail);
		tv_title=(TextView) findViewById(R.id.tv_article_title);
		tv_intro=(TextView) findViewById(R.id.tv_product_intro);
		tv_price=(TextView) findViewById(R.id.tv_product_price);
		btn_buy_self=(Button) findViewById(R.id.btn_send_gift_self);
		
		
		iv_like_sate=(ImageView) findViewById(R.id.iv_product_detail_collect_status);
		tv_like_state=(TextView) findViewById(R.id.tv_product_detail_collect_status);
		tv_intro_collect_num=(TextView) findViewById(R.id.tv_product_detail_collect_num);
		tv_intro_send_num=(TextView) findViewById(R.id.tv_product_detail_send_num);
		ll_collect=(LinearLayout) findViewById(R.id.ll_product_detail_collect);
		
		ll_product_detail=(LinearLayout) findViewById(R.id.ll_product_detail);
		tv_choice_label=(TextView) findViewById(R.id.tv_product_detail_choice_label);
		
		iv_shoppingcar=(ImageView) findViewById(R.id.iv_shoppingcar);
		tv_shoppingcar_product_num=(TextView) findViewById(R.id.tv_shoppingcar_product_num);
		tv_shoppingcar_price=(TextView) findViewById(R.id.tv_shoppingcar_price);
		btn_add_to_shoppingcat=(Button) findViewById(R.id.btn_add_to_shoppingcat);
		rl_shopping_car=(RelativeLayout) findViewById(R.id.rl_shopping_car);
		
		btn_add_to_shoppingcat.setOnClickListener(listener);
		btn_buy_self.setOnClickListener(listener);
		rl_shopping_car.setOnClickListener(listener);
		ll_choice_size.setOnClickListener(listener);
		
		
		// The description is rendered as HTML in this WebView, so scripts, DOM storage and the
		// database are switched on and wide viewport settings are used to fit the content.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		// setMediaPlaybackRequiresUserGesture is only available from API 17, so older devices skip
		// it.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1){
			mWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);
		}
		// The WebView database and app cache share the app's file directory.
		String cacheDirPath=FileUtil.getInstance().getPath();
		//设置数据库路径
		mWebView.getSettings().setDatabasePath(cacheDirPath);
		mWebView.getSettings().setAppCachePath(cacheDirPath);
		mWebView.getSettings().setAppCacheEnabled(true);
		// Adds a marker to the default user agent so the loaded pages can tell they run inside
		// this app.
		mWebView.getSettings().setUserAgentString(
				mWebView.getSettings().getUserAgentString() + "  lannedor_platform");
		
		ll_collect.setOnClickListener(listener);
		
	}
	/**
	 * shoppingCarNum and shoppingCarPrice are inherited fields, not declared here; this only shows
	 * them, with the price formatted by FloatUtil and prefixed with a yuan sign.
	 */
	private void updateShoppingCar(){
		tv_shoppingcar_product_num.setText(""+shoppingCarNum);
		tv_shoppingcar_price.setText("¥"+FloatUtil.getToDecimals(shoppingCarPrice));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_channel_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Builds the cart request for a product with attributes, using the price the dialog chose
	 * instead of the base price.
	 */
	private void addToShoppingCar(String attrName,String attrs,String attrId,String num,String price){
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("item_id", mProductInfo.id);
		map.put("uuid", mProductInfo.uuid);
		map.put("price", price);
		map.put("attr_name", attrName);
		map.put("number", num);
		map.put("title", mProductInfo.title);
		map.put("site_id",mProductInfo.site_id);
		map.put("attrs", attrs);
		map.put("attrid", attrId);
		Log.e(map.toString());
		doAddToShoppingCarRequest(map);
	}
	
	/**
	 * Builds the cart request for a product without attributes: it sends the base price and no
	 * attr_name, attrs or attrid keys.
	 */
	private void addToShoppingCar(String num){
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("item_id", mProductInfo.id);
		map.put("uuid", mProductInfo.uuid);
		map.put("price", mProductInfo.price);
		map.put("number", num);
		map.put("title", mProductInfo.title);
		map.put("site_id",mProductInfo.site_id);
		doAddToShoppingCarRequest(map);
	}
	
	/**
	 * The server answers with the whole cart as a list, so the totals are rebuilt from scratch
	 * instead of adding to them. For example, entries with num "2" at price "9.5" and num "1" at
	 * price "3" give 3 items and 22.0.
	 */
	private void doAddToShoppingCarRequest(HashMap<String, String> map){
		String url="http://api.giftshop.example/index.php?m=Gift&a=addToCart";
		 addPostRequest(url, map, new OnRequestCallBack(){

			@Override
			public void onStart() {
				if(mLoadDialog!=null)
					mLoadDialog.show();
			}

			@Override
			public void onComplete(String data) {
				List<ShoppingCarInfo> mInfo=null;
				Type t=new TypeToken<ArrayList<ShoppingCarInfo>>(){}.getType();
				JSONParser<ShoppingCarInfo> parser=new JSONParser<ShoppingCarInfo>(t, data);
				try {
					// If parsing fails, the error is shown as a toast, mInfo stays null and the
					// old totals are kept.
					mInfo=parser.doParseToList();
				} catch (NetReqException e) {
					e.printStackTrace();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
				if(mInfo!=null){
					shoppingCarNum=0;
					shoppingCarPrice=0;
					for(ShoppingCarInfo info:mInfo){
						shoppingCarNum+=Integer.parseInt(info.num);
						shoppingCarPrice+=Integer.parseInt(info.num)*Float.parseFloat(info.price);
					}
					updateShoppingCar();
				}
			}

			@Override
			public void onError(VolleyError error) {
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
				ShowMessage.toastMsg(getActivity(), R.string.network_error);
			}
			 
		 });
	}
	/**
	 * Packs what the order screen needs (the flag, base price, a reduced OrderProduct, the
	 * attribute selection and the tag) and opens it; the caller checks first that mProductInfo is
	 * set.
	 */
	private void comfirmPage(int flag){
		Bundle data=new Bundle();
		data.putInt("data_flag", flag);
		data.putString("data_price", mProductInfo.price);
		
		OrderProduct info=new OrderProduct();
		info.uuid=mProductInfo.uuid;
		Log.e(mProductInfo.uuid);
		info.intro=mProductInfo.intro;
		info.title=mProductInfo.title;
		info.thumb=mProductInfo.thumb;
		data.putParcelable("data_product", info);
		
		data.putString("data_attr", mAttr);
		data.putString("data_config", mTag);
		
		toActivity(OrderConfirmActivity.class, data);
	}
	/**
	 * Loads the item by the id from the intent. setProductInfo runs only when parsing succeeds; on
	 * a parse or network error the page stays empty and a toast explains why.
	 */
	private void getData(){
		HashMap<String, String> map=new HashMap<String, String>();
		map.put("uuid", mProductId);
		addGetRequest("http://api.giftshop.example/index.php?m=Item&a=getIteminfo", map, new OnRequestCallBack() {
			
			@Override
			public void onStart() {
				if(mLoadDialog!=null)
					mLoadDialog.show();
			}
			
			@Override
			public void onComplete(String data) {
				Log.e(data);
				Type type=new TypeToken<ProductDetailInfo>(){}.getType();
				JSONParser<ProductDetailInfo> parser=new JSONParser<ProductDetailInfo>(type, data);
				try {
					mProductInfo=parser.doParse();
					setProductInfo();
				} catch (NetReqException e) {
					e.printStackTrace();
					ShowMessage.toastMsg(getActivity(), e.getMessage());
				}
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
			}
			
			@Override
			public void onError(VolleyError error) {
				if(mLoadDialog!=null)
					mLoadDialog.dismiss();
				ShowMessage.toastMsg(getActivity(), R.string.network_error);
			}
		});
	}
	/**
	 * Fills every product view from mProductInfo and creates the attribute dialog, which makes the
	 * cart and choice buttons live.
	 */
	private void setProductInfo(){
		tv_shoppingcar_product_num.setText(""+shoppingCarNum);
		tv_shoppingcar_price.setText("¥"+FloatUtil.getToDecimals(shoppingCarPrice));
		if(mProductInfo!=null){
			setViewPager();
			tv_title.setText(mProductInfo.title);
			tv_intro.setText(mProductInfo.intro);
			tv_price.setText(getString(R.string.unit)+mProductInfo.price);
			// The detail block is hidden when there is no HTML description to show.
			if(TextUtils.isEmpty(mProductInfo.info))
				ll_product_detail.setVisibility(View.GONE);
			else{
				ll_product_detail.setVisibility(View.VISIBLE);
			}
			tv_like_state.setText(mProductInfo.likes);
			if(mProductInfo.is_like){
				iv_like_sate.setImageResource(R.drawable.ic_collect_pressed);
				tv_like_state.setText(R.string.has_collect);
			}else{
				iv_like_sate.setImageResource(R.drawable.ic_collect_gray_normal);
				tv_like_state.setText(R.string.add_collect);
			}
			// A delta of 0 draws the collect count exactly as received, without changing it.
			setLikeNum(0);
			int num=0;
			try{
				// A missing or non-numeric buy count falls back to 0 instead of failing the whole
				// page.
				num=Integer.valueOf(mProductInfo.buy_num);
			}catch(Exception e){
				e.printStackTrace();
			}
			tv_intro_send_num.setText(String.format(getString(R.string.send_out), num));
			
			// The description is a fragment, so it is wrapped in html and body tags and loaded
			// with no base URL.
			mWebView.loadDataWithBaseURL(null,
					"<html><body>" + mProductInfo.info + "</body></html>",
					"text/html", "UTF-8", null);
			
			mAttrDailog=new ProductAttrDialog(getActivity(), mProductInfo,callBack);
		}
	}
	
	/**
	 * Builds the "chosen" label from mAttr by keeping the text after the first "|" of each
	 * ";"-separated part. For example, "1|Red;2|Large" becomes the has_choice text followed by
	 * "Red Large ". A part with no "|" gives indexOf -1, so index 0 keeps the whole part.
	 */
	private void setAttrInfo(){
		if(TextUtils.isEmpty(mAttr))
			return;
		String[] attrs=mAttr.split(";");
		StringBuilder sb=new StringBuilder();
		if(attrs!=null)
			sb.append(getString(R.string.has_choice));
		for(int i=0;i<attrs.length;i++){
			String item=attrs[i];
			int index=item.indexOf("|")+1;
			sb.append(item.subSequence(index, item.length()).toString()+" ");
		}
		tv_choice_label.setText(sb.toString());
	}
	
	/**
	 * Without attribute groups the base price is shown; a first group with one value shows that
	 * value's price. Otherwise every price in the first group is parsed to a float, the values are
	 * sorted by SortUtil, and the last and first entries are joined with "~".
	 */
	private void setPrice(){
		if(mProductInfo.attr_list==null){
			tv_price.setText(getString(R.string.unit)+mProductInfo.price);
		}else{
			ArrayList<ProductDetailInfo.AttrInfo> mAttrInfoList=mProductInfo.attr_list.get(0).attr_value;
			if(mAttrInfoList.size()==1){
				tv_price.setText(getString(R.string.unit) + mAttrInfoList.get(0).attr_price);
			}else{
				int length=mAttrInfoList.size();
				Float[] priceArr=new Float[length];
				for(int i=0;i<length;i++){
					priceArr[i]=Float.parseFloat(mAttrInfoList.get(i).attr_price);
				}
				SortUtil.bubbleSortFloat(priceArr);
				tv_price.setText(getString(R.string.unit)+priceArr[length-1]+"~"+priceArr[0]);
			}
		}
	}
	/**
	 * With no image list the pager keeps no adapter and the indicator is left unchanged.
	 */
	private void setViewPager(){
		if(mProductInfo.img_list!=null){
			mVP.setAdapter(new ProductImageAdapter(mProductInfo.img_list));
			mIndicator.setTotalPage(mProductInfo.img_list.size());
			mVP.setOnPageChangeListener(new ViewPagerCompat.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					mIndicator.setCurrentPage(position);
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home){
			finish();
		}
		if(item.getItemId()==R.id.action_channel_share){
			toShare();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a new URLImageView for each page and returns that view as the page key, so
	 * isViewFromObject can compare by identity and destroyItem can remove it directly.
	 */
	class ProductImageAdapter extends PagerAdapter{
		ArrayList<ProductDetailInfo.Image> mData=null;
		public ProductImageAdapter(ArrayList<ProductDetailInfo.Image> list){
			mData=list;
		}
		@Override
		public int getCount() {
			return mData==null?0:mData.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			URLImageView imageView=new URLImageView(getActivity());
			container.addView(imageView);
			imageView.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP).setUrl(mData.get(position).url);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
	}
	
	
	
	private ShareDialog mShareDialog=null;
	
	/**
	 * Any share dialog still showing is dismissed before a new one is built, so two dialogs never
	 * stack; it shares the title, intro, small thumbnail and share URL.
	 */
	private void toShare(){
		if(mProductInfo!=null){
			if(mShareDialog!=null){
				if(mShareDialog.isShowing())
					mShareDialog.dismiss();
			}
			mShareDialog=new ShareDialog(getActivity());
			ShareInfo info=new ShareInfo();
			info.title=mProductInfo.title;
			info.msg=mProductInfo.intro;
			info.bitmapUrl=mProductInfo.thumb_s;
			info.url=mProductInfo.share_url;
			
			mShareDialog.setShareInfo(info);
			
			mShareDialog.show();
		}
	}
	
	/**
	 * The animation starts before the request is sent, and the current is_like chooses between the
	 * like and unlike endpoints. Local state only flips once the response header parses; on a
	 * parse or network error the icon, count and flag stay as they were.
	 */
	private void setLike(){
		if(mProductInfo!=null){
			playLikeAnima();
			String url="http://api.giftshop.example/index.php?m=Item&a=like";
			if(mProductInfo.is_like){
				url="http://api.giftshop.example/index.php?m=Item&a=unlike";
			}
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("uuid", mProductId);
			// Sends mProductId from the intent rather than mProductInfo.uuid.
			addPostRequest(url, map, new OnRequestCallBack() {
				
				@Override
				public void onStart() {
					isFavoriteloading=true;
					if(mLoadDialog!=null)
						mLoadDialog.show();
				}
				
				@Override
				public void onComplete(String data) {
					try {
						// parserHeadOnly throws NetReqException on a failed response, which skips
						// the whole toggle below.
						JSONParser.parserHeadOnly(data);
						if(mProductInfo.is_like){
							mProductInfo.is_like=false;
							iv_like_sate.setImageResource(R.drawable.ic_collect_gray_normal);
							tv_like_state.setText(R.string.add_collect);
							setLikeNum(-1);
							sendUnLikeBrocast();
						}else{
							mProductInfo.is_like=true;
							iv_like_sate.setImageResource(R.drawable.ic_collect_pressed);
							tv_like_state.setText(R.string.has_collect);
							setLikeNum(1);
							sendLikeBrocast();
						}
					} catch (NetReqException e) {
						e.printStackTrace();
					}
					if(mLoadDialog!=null)
						mLoadDialog.dismiss();
				}
				
				@Override
				public void onError(VolleyError error) {
					isFavoriteloading=false;
					if(mLoadDialog!=null)
						mLoadDialog.dismiss();
					
				}
			});
		}
	}
	/**
	 * Adds i to the stored like count and shows the sum, floored at 0 on screen, though the
	 * unfloored sum is stored back. For example, likes "0" with i = -1 shows 0 and stores "-1". A
	 * non-numeric count is caught and the label is left as it was.
	 */
	private void setLikeNum(int i){
		try{
			int like_num=Integer.valueOf(mProductInfo.likes)+i;
			if(like_num>=0)
				tv_intro_collect_num.setText(String.format(getString(R.string.collect),like_num));
			else
				tv_intro_collect_num.setText(String.format(getString(R.string.collect),0));
			isFavoriteloading=false;
			mProductInfo.likes=""+like_num;
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs a two-stage pop on the like icon: 800 ms scaling from 0 to 1.1 while fading to 0.8
	 * alpha, then 200 ms settling back to full size and opacity.
	 */
	private void playLikeAnima(){
		AnimatorSet set1=new AnimatorSet();
		ObjectAnimator scaleX1Anim=ObjectAnimator.ofFloat(iv_like_sate, "scaleX", 0,1.1f);
		ObjectAnimator scaleY1Anim=ObjectAnimator.ofFloat(iv_like_sate, "scaleY", 0,1.1f);
		ObjectAnimator aplah1Anim=ObjectAnimator.ofFloat(iv_like_sate, "alpha", 1,0.8f);
		set1.setDuration(800);
		
		// Declared final so the listener on set1 can start it.
		final AnimatorSet set2=new AnimatorSet();
		ObjectAnimator scaleX2Anim=ObjectAnimator.ofFloat(iv_like_sate, "scaleX", 1.1f,1f);
		ObjectAnimator scaleY2Anim=ObjectAnimator.ofFloat(iv_like_sate, "scaleY", 1.1f,1f);
		ObjectAnimator aplah2Anim=ObjectAnimator.ofFloat(iv_like_sate, "alpha", 0.8f,1f);
		set2.setDuration(200);
		set2.playTogether(scaleX2Anim,scaleY2Anim,aplah2Anim);
		
		set1.playTogether(scaleX1Anim,scaleY1Anim,aplah1Anim);
		// after the pop-in, settle back to normal size and opacity
		set1.addListener(new Animator.AnimatorListener() {
			
			@Override
			public void onAnimationStart(Animator animator) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animator animator) {
				
			}
			
			@Override
			public void onAnimationEnd(Animator animator) {
				set2.start();
			}
			
			@Override
			public void onAnimationCancel(Animator animator) {
				
			}
		});
		set1.start();
	}
	/**
	 * Tells the rest of the app that this product was added to favorites, with its id under
	 * "data", and clears the pending-unlike result.
	 */
	private void sendLikeBrocast(){
		isCancelFavorite=false;
		Intent mIntent=new Intent("cn.lannedor.flygift.favorit.add");
		mIntent.putExtra("data", mProductId);
		sendBroadcast(mIntent);
	}
	/**
	 * Tells the rest of the app that this product was removed from favorites and marks the toolbar
	 * exit to return RESULT_OK.
	 */
	private void sendUnLikeBrocast(){
		isCancelFavorite=true;
		Intent mIntent=new Intent("cn.lannedor.flygift.favorit.delete");
		mIntent.putExtra("data", mProductId);
		sendBroadcast(mIntent);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
