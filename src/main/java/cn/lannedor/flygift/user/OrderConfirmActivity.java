/*
 * Shows the order confirmation screen and takes the order through payment. The order comes in one
 * of two ways: as cart rows, or as a single product sent to oneself or to a friend. Intent extras
 * fill the fields first, then the views are bound, then the address and the totals are drawn.
 * Pressing confirm creates the order on the server if there is none yet, then pays through Alipay
 * or Weixin. A successful payment reaches toNextPage, either from the Alipay task's result or from
 * the Weixin result broadcast. mInfo being non-null marks that an order already exists, and most
 * branches in the file test it.
 */
package cn.lannedor.flygift.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.lannedor.flygift.adapter.ShoppingCarAdapter;
import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.AddressInfo;
import cn.lannedor.flygift.bean.OrderInfo;
import cn.lannedor.flygift.bean.OrderProduct;
import cn.lannedor.flygift.bean.ShoppingCarInfo;
import cn.lannedor.flygift.tools.CommonAlipayHelper;
import cn.lannedor.flygift.tools.FloatUtil;
import cn.lannedor.flygift.tools.Log;
import cn.lannedor.flygift.tools.PayResult;
import cn.lannedor.flygift.tools.WeixinPayUtil;
import cn.lannedor.flygift.widget.HeadView;
import cn.lannedor.flygift.widget.ScrollbleListView;

import com.alipay.sdk.app.PayTask;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.DLog;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @name 订单确认
 *
 */
public class OrderConfirmActivity extends BaseActivity {
	/**
	 * Extra keys callers use to hand this screen its data; getIntentData reads each of them.
	 */
	public static final String EXTRA_CONFIG = "data_config";
	public static final String EXTRA_PRODUCT = "data_product";
	public static final String EXTRA_DATA = "data_data";
	public static final String EXTRA_ATTR = "data_attr";
	public static final String EXTAR_SECERT = "extar_secert";
	public static final String EXTAR_FLAG = "data_flag";
	public static final String EXTAR_PRICE = "data_price";
	public static final String EXTAR_LIST = "data_list";

	/**
	 * Used for both address screens (edit and choose) so that onActivityResult can handle either
	 * one in a single case.
	 */
	public static final int REQUEST_CODE = 20;

	public static final int FLAG_SEND_SELF = 0;
	public static final int FLAG_SEND_FIREND = 1;

	private ImageView iv_product_img;
	private TextView tv_price, tv_product_config;
	private TextView tv_product_name;
	private TextView tv_product_price;
	private ImageView iv_weixin, iv_zfb;
	private TextView tv_order_confirm_count;
	private RelativeLayout rl_alipay, rl_weixin;
	private Button btn_confirm;
	/**
	 * Only the default when no extras arrive, because getIntentData overwrites it with
	 * Bundle.getInt, which gives 0 (FLAG_SEND_SELF) when the key is missing.
	 */
	private int flag = FLAG_SEND_FIREND;

	/**
	 * -1 means no pay type has been picked yet, and createOrder refuses to go on; 0 selects Alipay
	 * and 1 selects Weixin.
	 */
	private int mPayType = -1;

	private ScrollbleListView lv_product_list;

	/**
	 * Non-null once an order exists, either passed in or built after orderCartSave succeeds; a
	 * second confirm press then skips order creation.
	 */
	private OrderInfo mInfo = null;

	private OrderProduct mProductInfo = null;

	private LinearLayout ll_address;

	private ScrollView sl_content;

	private String mConfig = null;

	private String mAttr = null;

	private boolean isSecert = false;

	private AddressInfo mAddressInfo = null;

	private static final long TIME = 500;// 停留的时间

	/**
	 * Total as text. It starts from the extra and is replaced by updateCountPrice for cart orders,
	 * and payment parses it with Float.valueOf.
	 */
	private String mPrice = null;

	private ArrayList<ShoppingCarInfo> mList = null;
	private ShoppingCarAdapter mAdapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_confirm);
		// Must run before initView, because initView writes mPrice into the total view.
		getIntentData();
		initView();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.lannedor.flygift.user.weixin_pay");
		// only the app itself (WXPayEntryActivity) may send the pay result: it holds the signature permission
		registerReceiver(mReceiver, intentFilter, getPackageName() + ".permission.WEIXIN_RESULT", null);
		// Runs after the receiver is registered and the views are bound, because it may start the
		// default-address request and fill those views.
		setData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate; an activity that leaks a registered
		// receiver gets an error logged by the system.
		unregisterReceiver(mReceiver);
	}

	private void getIntentData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mConfig = bundle.getString(EXTRA_CONFIG);
			mProductInfo = bundle.getParcelable(EXTRA_PRODUCT);
			mInfo = bundle.getParcelable(EXTRA_DATA);
			mAttr = bundle.getString(EXTRA_ATTR);
			isSecert = bundle.getBoolean(EXTAR_SECERT);
			flag = bundle.getInt(EXTAR_FLAG);
			mPrice = bundle.getString(EXTAR_PRICE);
			mList=bundle.getParcelableArrayList(EXTAR_LIST);
			if (mList != null) {
				// Logs only the number of cart rows received, for debugging.
				Log.e(""+mList.size());
			}
		}
	}

	private void initView() {
		addToolBarSupport();
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// 自定义Home
		View view = getLayoutInflater().inflate(R.layout.layout_main_head, null);
		HeadView headView = new HeadView(view);

		getSupportActionBar().setCustomView(view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		// Once an order exists, leaving asks for confirmation first; without an order the screen
		// just closes.
		mToolBar.setNavigationOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mInfo != null) {
					showCancelPayOrderDialog();
				} else {
					finish();
				}
			}
		});

		// 隐藏不用的
		headView.iv_left_icon.setVisibility(View.GONE);
		headView.iv_right_icon.setVisibility(View.GONE);
		headView.tv_title.setText(getString(R.string.confirm_order));

		ll_address = (LinearLayout) findViewById(R.id.ll_order_confirm_address);
		rl_alipay = (RelativeLayout) findViewById(R.id.rl_paytype_alipay);
		rl_weixin = (RelativeLayout) findViewById(R.id.rl_paytype_weixin);
		btn_confirm = (Button) findViewById(R.id.btn_order_confirm_pay);
		// tv_price and tv_order_confirm_count are bound to the same view id, so whichever of
		// initView, updateCountPrice or setData writes last sets the shown total.
		tv_price = (TextView) findViewById(R.id.tv_order_confirm_count);
		iv_weixin = (ImageView) findViewById(R.id.iv_paytype_weixin_choice);
		iv_zfb = (ImageView) findViewById(R.id.iv_paytype_alipay_choice);
		lv_product_list = (ScrollbleListView) findViewById(R.id.lv_product_list);
		tv_order_confirm_count=(TextView)findViewById(R.id.tv_order_confirm_count);
		sl_content = (ScrollView) findViewById(R.id.sl_content);
		iv_product_img = (ImageView) findViewById(R.id.iv_product_img);
		tv_product_name = (TextView) findViewById(R.id.tv_product_name);
		tv_product_price = (TextView) findViewById(R.id.tv_product_price);
		tv_product_config = (TextView) findViewById(R.id.tv_product_config);

		btn_confirm.setOnClickListener(listener);
		rl_alipay.setOnClickListener(listener);
		rl_weixin.setOnClickListener(listener);
		ll_address.setOnClickListener(listener);

		tv_price.setText(getString(R.string.unit) + mPrice);
	}

	private void showCancelPayOrderDialog() {
		ShowMessage.showDialog(getActivity(), -1,
				getString(R.string.waring), getString(R.string.cancel_pay),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Broadcast so that other screens listening for this action can close
							// too; only the positive button leaves, and any other button just
							// dismisses the dialog.
							Intent finishintent = new Intent("_FINISH_OTHER");
							sendBroadcast(finishintent);
							finish();
							break;

						default:
							break;
						}

					}
				});
	}

	private void setData() {
		// For a cart order the list and total are rebuilt from the rows, replacing the price that
		// came in the extras.
		if(mList!=null){
			setOrderConfirmAdapter();
			updateCountPrice();
		}
		if (mProductInfo == null)
			getAddress();
		if (mProductInfo != null) {
			findViewById(R.id.ll_order_confirm_product).setVisibility(View.VISIBLE);
			if (flag == FLAG_SEND_SELF) {
				getAddress();
			} else {
				// A gift for a friend needs no buyer address, so a fixed layout replaces the
				// address area and no default address is fetched.
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_order_confirm_address_firend, null);
				ll_address.removeAllViews();
				ll_address.addView(view);
			}
			// A mystery gift hides the real thumbnail, title and attributes and shows a fixed
			// image and title instead; the price is shown either way.
			if (!isSecert) {
				ImageLoader.getInstance().displayImage(mProductInfo.thumb,
						iv_product_img, getDisplayImageOptions());
				tv_product_name.setText(mProductInfo.title);
				tv_product_price.setText(getString(R.string.unit) + mPrice);
				setAttrInfo();
			} else {
				ImageLoader.getInstance().displayImage("drawable://2130837746",
						iv_product_img, getDisplayImageOptions());
				tv_product_name.setText(getString(R.string.secret_gift));
				tv_product_price.setText(getString(R.string.unit) + mPrice);
			}
			tv_price.setText(getString(R.string.count) + getString(R.string.unit) + mPrice);
		}
	}

	public void setOrderConfirmAdapter() {
		// The adapter is created once; later calls only refresh it over the same mList.
		if (mAdapter == null) {
			mAdapter = new ShoppingCarAdapter(OrderConfirmActivity.this, mList, true);
			lv_product_list.setAdapter(mAdapter);
		} else {
			mAdapter.notifyDataSetChanged();
		}
	}

	private void updateCountPrice() {
		double totalPrice = 0;
		if (mList.size() > 0) {
			for (ShoppingCarInfo info : mList) {
				if (info.price != null) {
					// int times float is computed in float and then added to the double total, and
					// rows with a null price are skipped. For example, rows ("2","10.5") and
					// ("3","4.25") give 21.0 + 12.75 = 33.75, so mPrice becomes "33.75".
					// Integer.parseInt throws on a num that is not numeric.
					totalPrice = totalPrice + Integer.parseInt(info.num)
							* Float.parseFloat(info.price);
				}
			}
		}

		tv_order_confirm_count
				.setText("¥" + FloatUtil.getToDecimals(totalPrice));
		mPrice = "" + totalPrice;
	}

	private void setAttrInfo() {
		if (!TextUtils.isEmpty(mAttr)) {
			// Each ';' item keeps the text after its first '|'. For example, "Color|Red;Size|L"
			// shows the has_choice prefix and then "Red L ". An item without '|' has indexOf
			// return -1, which becomes 0, so the whole item is kept.
			String[] attrs = mAttr.split(";");
			StringBuilder sb = new StringBuilder();
			if (attrs != null) {
				sb.append(getString(R.string.has_choice));
				for (int i = 0; i < attrs.length; i++) {
					String item = attrs[i];
					int index = item.indexOf("|");
					index++;
					sb.append(item.subSequence(index, item.length()).toString()
							+ " ");
				}
			}
			tv_product_config.setText(sb.toString());
		}
	}

	private void getAddress() {
		// An existing order carries its own receiver, so no request is made; the default address
		// is fetched only while none has been picked yet.
		if (mInfo != null) {
			setAdddress();
		} else if (mAddressInfo == null) {
			addGetRequest("http://shop.api.example/index.php?m=User&a=getDefaultAddress", null,
					new OnRequestCallBack() {
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(String json) {
							JSONParser<AddressInfo> parser = new JSONParser<AddressInfo>(
									new TypeToken<AddressInfo>() {
									}.getType(), json);
							try {
								// If parsing fails, mAddressInfo stays null and setAdddress falls
								// back to the empty-address layout; a network error takes the same
								// path.
								mAddressInfo = parser.doParse();
							} catch (NetReqException e) {
								e.printStackTrace();
							}
							setAdddress();
						}

						@Override
						public void onError(VolleyError error) {
							setAdddress();
						}
					});
		}
	}

	private void setAdddress() {
		// Cleared first so that repeated calls (fetch result, address picker return) never stack
		// several address layouts.
		ll_address.removeAllViews();
		if (mInfo == null) {
			if (mAddressInfo == null) {
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_order_confirm_address_self_empty, null);
				ll_address.addView(view);
			} else {
				View view = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_order_confirm_address_self, null);
				ll_address.addView(view);
				TextView tv_name = (TextView) view
						.findViewById(R.id.tv_order_confirm_address_name);
				TextView tv_detail = (TextView) view
						.findViewById(R.id.tv_order_confirm_address_detail);
				ImageView iv_next = (ImageView) view
						.findViewById(R.id.iv_order_confirm_address_nextpage);
				tv_name.setText(mAddressInfo.consignee  + " ("+mAddressInfo.mobile + ")");
				tv_detail.setText(mAddressInfo.province + mAddressInfo.city
						+ mAddressInfo.area + mAddressInfo.address);
				// The arrow is shown only for an address that the user may still change; an
				// order's address is fixed, so the arrow is hidden in that branch.
				iv_next.setVisibility(View.VISIBLE);
			}
		} else {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.layout_order_confirm_address_self, null);
			ll_address.addView(view);
			TextView tv_name = (TextView) view
					.findViewById(R.id.tv_order_confirm_address_name);
			TextView tv_detail = (TextView) view
					.findViewById(R.id.tv_order_confirm_address_detail);
			ImageView iv_next = (ImageView) view
					.findViewById(R.id.iv_order_confirm_address_nextpage);

			tv_name.setText(mInfo.receiver_name + " (" + mInfo.receiver_mobile
					+ ")");
			tv_detail.setText(mInfo.receiver_province + mInfo.receiver_city
					+ mInfo.receiver_area + mInfo.receiver_address);
			iv_next.setVisibility(View.GONE);
		}
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_order_confirm_pay:
				createOrder();
				break;
			case R.id.ll_order_confirm_address:
				// The address can only be changed before an order exists. With no address yet the
				// user must create one; otherwise the current address is passed in so the picker
				// can show it.
				if (mInfo == null) {
					if (mAddressInfo == null) {
						toActivityForResult(EditAddressActivity.class, null,
								REQUEST_CODE);
					} else {
						Bundle bundle = new Bundle();
						bundle.putParcelable("Choice:extra_data",
								mAddressInfo);
						toActivityForResult(ChoiceAddressActivity.class,
								bundle, REQUEST_CODE);
					}
				}
				break;
			case R.id.rl_paytype_alipay:
				// Setting the type before setChoiceBtn matters, because setChoiceBtn only reads
				// mPayType to decide which icon to highlight.
				mPayType = 0;
				setChoiceBtn();
				break;
			case R.id.rl_paytype_weixin:
				mPayType = 1;
				setChoiceBtn();
				break;
			case R.id.ll_paytype_help:
				toPlayIntro();
				break;
			}
		}
	};

	View.OnClickListener playIntroListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			toPlayIntro();
		}
	};

	private void toPlayIntro() {
		Bundle bundle = new Bundle();
		bundle.putString("webViewActivity:title",
				getString(R.string.play_intro));
		bundle.putString("webViewActivity:url", "http://m.gift.example/index.php?a=playhelp");
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void setChoiceBtn() {
		// Any value other than 0 highlights Weixin; this is only reached after a click has set the
		// type to 0 or 1.
		if (mPayType == 0) {
			iv_weixin.setImageResource(R.drawable.ic_paytype_unchoice);
			iv_zfb.setImageResource(R.drawable.ic_paytype_choiced);
		} else {
			iv_weixin.setImageResource(R.drawable.ic_paytype_choiced);
			iv_zfb.setImageResource(R.drawable.ic_paytype_unchoice);
		}
	}

	private void payment() {
		// Needs mInfo to be set and mPrice to parse as a float. Failure does nothing here, so the
		// user stays on the screen and may press confirm again.
		playOrder(mInfo.orderId, Float.valueOf(mPrice), new PayListener() {

			@Override
			public void paySuccess() {
				toNextPage();
			}

			@Override
			public void payFaild() {
			}
		}, mPayType);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("cn.lannedor.flygift.user.weixin_pay".equals(action)) {
				// Only result 0 moves on to the next page; any other result leaves the screen as
				// it is so that payment can be retried.
				int result = intent.getExtras().getInt("data");
				switch (result) {
				case 0:
					// 跳转制作卡片界面
					toNextPage();
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * 支付接口（type 为 0 时支付宝，否则微信）
	 */
	public void playOrder(final String orderId, final float price,
						  final PayListener listener, final int type) {
		// The pay SDK calls run in doInBackground, off the UI thread; onPreExecute and
		// onPostExecute run on the UI thread, so the toasts and listener calls happen there.
		new AsyncTask<String, Void, String>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				ShowMessage.toastMsg(getActivity(),
						getString(R.string.begin_pay));
			}

			@Override
			protected String doInBackground(String... params) {
				String result = null;
				if (mInfo != null) {
					String payIntro = getResources().getString(
							R.string.common_feili_order)
							+ "："
							+ mInfo.orderId;
					if (type == 0) {
						PayTask alipay = new PayTask(getActivity());
						String info = CommonAlipayHelper.getInstance()
								.getPayInfo(orderId, payIntro, null, price);
						// PayTask.pay blocks until Alipay returns its result string, which
						// onPostExecute parses.
						result = alipay.pay(info);
					} else {
						WeixinPayUtil weixinPayUtil = new WeixinPayUtil(
								getActivity());
						// The Weixin path returns no result here; its outcome arrives later
						// through mReceiver, which is why onPostExecute only handles type 0.
						weixinPayUtil.pay(orderId, price, payIntro);

					}
				}

				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (type == 0) {
					PayResult payResult = new PayResult(result);

					String resultStatus = payResult.getResultStatus();
					// 判断resultStatus 为“9000”则代表支付成功
					if (TextUtils.equals(resultStatus, "9000")) {
						if (listener != null) {
							listener.paySuccess();
						}
					} else {
						if (listener != null)
							listener.payFaild();
					}
					DLog.i("pay result = " + payResult.getResult());
					DLog.i("pay result status ="
							+ payResult.getResultStatus());

				}

			}

		}.execute();

	}

	private void createOrder() {

		// Scrolling to the bottom brings the pay type choices into view after the toast asks the
		// user to pick one.
		if (mPayType == -1) {
			ShowMessage.toastMsg(this, getString(R.string.choice_paytype));
			sl_content.fullScroll(ScrollView.FOCUS_DOWN);
		} else {
			if (mInfo == null) {
				HashMap<String, String> params = new HashMap<String, String>();
				StringBuilder cartidBuilder=new StringBuilder();
				// Cart ids are joined with commas and the trailing comma is dropped, so ids 12 and
				// 15 give "12,15"; with no cart rows the value is an empty string.
				if(mList!=null)for(ShoppingCarInfo info:mList){
					cartidBuilder.append(info.id).append(",");
				}
				if(cartidBuilder.length()>0){
					cartidBuilder.deleteCharAt(cartidBuilder.length()-1);
				}
				params.put("item_cartid", cartidBuilder.toString());
				// A single product (SuprisedDialog) has no cart rows: it goes by its uuid, a mystery gift flagged.
				if(mProductInfo!=null)params.put("uuid", mProductInfo.uuid);
				if(mProductInfo!=null&&isSecert)params.put("mystery", "1");
				// the server has to know whether the gift goes to the buyer or to a friend
				params.put("is_sendme", flag == FLAG_SEND_FIREND ? "0" : "1");
				// The order is only sent when an address is set; otherwise the user is asked to
				// fill one in and nothing is posted.
				if (mAddressInfo != null) {
					params.put("province", mAddressInfo.province);
					params.put("city", mAddressInfo.city);
					params.put("area", mAddressInfo.area);
					params.put("street", mAddressInfo.address);
					params.put("address_name", mAddressInfo.consignee);
					params.put("address_mobile", mAddressInfo.mobile);
					Log.e(params.toString());
					addPostRequest("http://shop.api.example/index.php?m=Gift&a=orderCartSave", params,
							new OnRequestCallBack() {
								@Override
								public void onStart() {
									ShowMessage
											.toastMsg(getActivity(),
													R.string.creating_order);
								}

								@Override
								public void onComplete(String json) {
									try {
										JSONObject jsonObject=new JSONObject(json);
										// Only status 1 with a non-empty order id continues; any
										// other reply, or JSON that cannot be parsed, leaves mInfo
										// null, so the next press tries to create the order again.
										if(jsonObject.getInt("status")==1){
											String orderId=jsonObject.getString("data");
											if(!TextUtils.isEmpty(orderId)){
												mInfo=new OrderInfo();
												mInfo.orderId=orderId;
												// the greeting card shows what was paid
												mInfo.order_price=mPrice;
												Bundle bundle=new Bundle();
												// The paid cart rows are broadcast with isAdd false
												// so that the shopping cart screen can update
												// itself, before payment starts.
												bundle.putParcelableArrayList("data",mList);
												bundle.putBoolean("isAdd",false);
												sendActionBroadcast("cn.lannedor.feili.user.update.shoppingcar",bundle);
												payment();
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onError(VolleyError error) {
									ShowMessage.toastMsg(getActivity(),
											R.string.network_error);
								}
							});
				} else {
					ShowMessage.toastMsg(getActivity(),
							getString(R.string.please_write_address));
				}
			} else {
				payment();
			}

		}
	}

	/*
	 * 跳转到下一个页面
	 */
	private void toNextPage() {
		// Runs on a new thread that waits TIME (500 ms) before leaving the screen.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(TIME);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (flag == FLAG_SEND_FIREND) {
					Bundle bundle = new Bundle();
					if (mInfo != null) {
						// The card screen gets the order marked "1" or "0" from isSecert, and the
						// pay flag tells it the order was just paid.
						mInfo.ismystery = isSecert ? "1" : "0";
					}
					bundle.putParcelable("creetingCard:data", mInfo);
					bundle.putBoolean("creatingCard:pay",true);
					Intent intent = new Intent(OrderConfirmActivity.this,
							CreetingCardActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Intent intent = new Intent();
					// A gift to oneself returns RESULT_OK with position "4" to the caller instead
					// of opening the card screen.
					intent.putExtra("SENDGIFT:POSITION", "4");
					setResult(RESULT_OK, intent);
					finish();
				}
				Intent finishintent = new Intent("_FINISH_OTHER");
				sendBroadcast(finishintent);
				finish();
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both address screens share REQUEST_CODE. A returned "data" parcel replaces the address
		// and redraws it; if the key is missing, mAddressInfo becomes null and the empty layout is
		// shown.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE:
				if (data != null) {
					Bundle bundle = data.getExtras();
					if (bundle != null) {
						mAddressInfo = bundle.getParcelable("data");
						setAdddress();
					}
				}
				break;
			}
		}
	}

}
