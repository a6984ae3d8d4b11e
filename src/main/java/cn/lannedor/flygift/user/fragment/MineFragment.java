package cn.lannedor.flygift.user.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lannedor.flygift.adapter.ChoiceImgAdapter;
import cn.lannedor.flygift.bean.ShareDataInfo;
import cn.lannedor.flygift.bean.UserInfo;
import cn.lannedor.flygift.tools.BaseUiListener;
import cn.lannedor.flygift.tools.ShareUtil;
import cn.lannedor.flygift.user.AddressManagerActivity;
import cn.lannedor.flygift.user.BaseFragment;
import cn.lannedor.flygift.user.ChoiceDialog;
import cn.lannedor.flygift.user.LikeActivity;
import cn.lannedor.flygift.user.MineActivity;
import cn.lannedor.flygift.user.MsgCenterActivity;
import cn.lannedor.flygift.user.R;
import cn.lannedor.flygift.user.RefundActivity;
import cn.lannedor.flygift.user.SendGiftActivity;
import cn.lannedor.flygift.user.SettingActivity;
import cn.lannedor.flygift.user.ShoppingCarActivity;
import cn.lannedor.flygift.widget.HeadView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JPrefence;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.TimeUtils;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.BadgeView;
import com.lannedor.widget.CircleImageView;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.json.JSONException;
import org.json.JSONObject;

	public class MineFragment extends BaseFragment {
		private View mView = null;
		//消息中心提示
		private BadgeView mMsgBadgeView = null;

		private LinearLayout ll_login = null;
		private TextView tv_login = null;
		private RelativeLayout rl_userinfo = null;
		private TextView tv_birthday = null;
		private TextView tv_name = null;
		private ImageView iv_sex = null;
		private CircleImageView ic_avator = null;
		private RelativeLayout rl_address_manager = null;
		private RelativeLayout rl_collect = null;
		private RelativeLayout rl_send_gift = null;
		private RelativeLayout rl_shopping_car = null;
		private RelativeLayout rl_refund = null;
		private RelativeLayout rl_share_app = null;
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The view is inflated and wired once, then reused each time the fragment's view is
			// recreated.
			if (mView == null) {
				mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_mine, null);
				initView();
			} else {
				// A View can have only one parent, so the cached view is detached from container
				// before it is returned again.
				container.removeView(mView);
			}
			return mView;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Guards getActivity() and getString() use in the refresh, which need the fragment
			// attached.
			if (isAdded()) {
				setUserInfo();
				checkNewMsg();
			}
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		private void initView() {
			HeadView headView = new HeadView(mView);
			headView.iv_left_icon.setVisibility(View.VISIBLE);
			headView.iv_right_icon.setImageResource(R.drawable.ic_setting);
			headView.iv_left_icon.setImageResource(R.drawable.ic_ring);
			headView.iv_left_icon.setOnClickListener(listener);
			headView.iv_right_icon.setOnClickListener(listener);
			headView.tv_title.setText(R.string.mine);
			ll_login = (LinearLayout) mView.findViewById(R.id.ll_main_min_login);
			tv_login = (TextView) mView.findViewById(R.id.tv_main_mine_login);
			rl_userinfo = (RelativeLayout) mView.findViewById(R.id.rl_main_mine_userinfo);
			tv_birthday = (TextView) mView.findViewById(R.id.tv_main_mine_birthday);
			tv_name = (TextView) mView.findViewById(R.id.tv_main_mine_nickname);
			iv_sex = (ImageView) mView.findViewById(R.id.iv_main_mine_sex);
			ic_avator = (CircleImageView) mView.findViewById(R.id.civ_main_mine_avatar);
			rl_address_manager = (RelativeLayout) mView.findViewById(R.id.rl_main_mine_send_address);
			rl_collect = (RelativeLayout) mView.findViewById(R.id.rl_main_mine_collect);
			rl_send_gift = (RelativeLayout) mView.findViewById(R.id.rl_main_mine_send_gift);
			rl_shopping_car = (RelativeLayout) mView.findViewById(R.id.rl_main_mine_shopping_car);
			rl_refund = (RelativeLayout) mView.findViewById(R.id.rl_main_mine_send_refund);
			rl_share_app = (RelativeLayout) mView.findViewById(R.id.rl_main_mine_share_app);

			// The badge is attached to the left (message) icon and stays hidden until checkNewMsg
			// reports new messages.
			mMsgBadgeView = new BadgeView(getBaseActivity(), headView.iv_left_icon);
			mMsgBadgeView.setBadgeSize(6);
			mMsgBadgeView.setBadgeMargin((int)WidgetUtil.dp2pxFloat(getBaseActivity(),8));

			rl_address_manager.setOnClickListener(listener);
			rl_collect.setOnClickListener(listener);
			rl_send_gift.setOnClickListener(listener);
			rl_refund.setOnClickListener(listener);
			rl_share_app.setOnClickListener(listener);
			rl_shopping_car.setOnClickListener(listener);
		}

	private void getShareData() {
			ShareDataInfo saved_info = new Select().from(ShareDataInfo.class)
                        .executeSingle();
			if(saved_info !=null){
					// Cached share data opens the dialog at once, and the request below still runs
					// to refresh it.
					shareApp(saved_info);
			}
			getBaseActivity().addGetRequest("http://api.shop.example/index.php?m=Socketv2&a=getShareInfo", null,
					new OnRequestCallBack() {
						@Override
						public void onStart() {
							// The loading dialog is shown only if the activity has created one.
							if (getBaseActivity().mLoadDialog != null)
								getBaseActivity().mLoadDialog.show();
						}

						@Override
						public void onComplete(String response) {
							JSONParser<ShareDataInfo> parser = new JSONParser<ShareDataInfo>(new TypeToken<ShareDataInfo>() {}.getType(),response);
							try {
								final ShareDataInfo info = parser.doParse();
								if (info!=null) {
												shareApp(info);
												// Only one ShareDataInfo row is kept, so
												// executeSingle() above always reads the latest
												// fetched copy.
												new Delete().from(ShareDataInfo.class).execute();
												info.save();
									}
								}catch (NetReqException e) {
									e.printStackTrace();
								}
							// Runs whether parsing succeeded or threw, so the loading dialog never
							// stays up after a response.
							if (getBaseActivity().mLoadDialog != null)
								getBaseActivity().mLoadDialog.dismiss();
						}

						@Override
						public void onError(VolleyError error) {
							if (getBaseActivity().mLoadDialog != null)
								getBaseActivity().mLoadDialog.dismiss();
						}
					});
			}

			//设置用户信息
			private void setUserInfo() {
				String uid = JPrefence.getInstance(getActivity()).getProperty("user_id");
				UserInfo info = new Select().from(UserInfo.class).where("_id" + "=?", uid)
						.executeSingle();
				if (info != null) {
					long birthday = 0;
					if (!TextUtils.isEmpty(info.birthday))
						birthday = Long.parseLong(info.birthday);
					// Seconds become milliseconds, e.g. "946684800" gives 946684800000 ms. An
					// empty birthday stays 0 and shows the epoch date.
					tv_birthday.setText(TimeUtils.getDateTextByFormat("yyyy年MM月dd日", birthday
							* 1000));
					String name = TextUtils.isEmpty(info.nickname) ? getString(R.string.no_nickname)
							: info.nickname;
					tv_name.setText(name);
					ImageLoader.getInstance().displayImage(info.avatar, ic_avator,
							getBaseActivity().getDisplayImageOptions());
					// Only "1" selects the boy icon. Null, empty or any other value shows the girl
					// icon.
					if ("1".equals(info.gender)) {
						//男
						iv_sex.setImageResource(R.drawable.ic_sex_min_boy);
					} else {
						iv_sex.setImageResource(R.drawable.ic_sex_min_girl);
					}
					ll_login.setVisibility(View.GONE);
					rl_userinfo.setOnClickListener(listener);
				} else {
					//没有用户信息
					ll_login.setVisibility(View.VISIBLE);
					tv_login.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							//跳转登陆
							getBaseActivity().toLogin();
						}
					});
					// Logged out, the user-info row is made non-clickable again, since an earlier
					// logged-in pass may have set the listener.
					rl_userinfo.setOnClickListener(null);
				}
			}

			@Override
			public void onPageShow() {
				// Showing the page refreshes the user info only. The message check runs in
				// onResume.
				if (isAdded()){
					setUserInfo();
				}
			}

			@Override
			public void onPageHide() {

			}

			
			/**
			 * One listener serves the header icons and every menu row, dispatching on view id.
			 */
			View.OnClickListener listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Settings and share-app work without login. Every other target requires
					// isLogin() and otherwise goes to login.
					if (v.getId() == R.id.iv_head_right_icon
							||v.getId() == R.id.rl_main_mine_share_app
							|| getBaseActivity().isLogin()) {
						switch (v.getId()) {
						case R.id.rl_main_mine_userinfo:
							getBaseActivity().toActivity(MineActivity.class, null);
							break;
						case R.id.ll_main_min_login:
							//跳转登陆
							getBaseActivity().toLogin();
							break;
						case R.id.rl_main_mine_send_gift:
							getBaseActivity().toActivity(SendGiftActivity.class, null);
							break;
						case R.id.rl_main_mine_shopping_car:
							//我的购物车
							getBaseActivity().toActivity(ShoppingCarActivity.class, null);
							break;
						case R.id.rl_main_mine_send_refund:
							//退款/售后
							getBaseActivity().toActivity(RefundActivity.class, null);
							break;
						case R.id.rl_main_mine_send_address:
							//收货地址
							getBaseActivity().toActivity(AddressManagerActivity.class, null);
							break;
						case R.id.rl_main_mine_collect:
							//我的喜欢
							getBaseActivity().toActivity(LikeActivity.class, null);
							break;
						case R.id.rl_main_mine_share_app:
							//分享应用
							getShareData();
							break;
						case R.id.iv_head_left_icon:
							getBaseActivity().toActivity(MsgCenterActivity.class, null);
							break;
						case R.id.iv_head_right_icon:
							getBaseActivity().toActivity(SettingActivity.class, null);
							break;
						}
					} else {
						//跳转登陆
						getBaseActivity().toLogin();
					}
				}
			};
			//分享方式选择对话框
			private ChoiceDialog mInviteDialog = null;

			/**
			 * Builds a new dialog only when none is showing. A second call while the dialog is up,
			 * such as the network result arriving after the cached data opened it, just calls
			 * show() again, and the items keep the first info. The fresh info is used on the next
			 * share through the saved row.
			 */
			private void shareApp(final ShareDataInfo info) {
				if (mInviteDialog == null || !mInviteDialog.isShowing()) {
					mInviteDialog = new ChoiceDialog(getActivity());
					mInviteDialog.showTitle(true);
					mInviteDialog.setTitle(getString(R.string.send_type_title));
					mInviteDialog
							.setAdapter(new ChoiceImgAdapter(
									getActivity(),
									getResources().getStringArray(
											R.array.invite_type), new int[] {
											R.drawable.ic_share_qq,
											R.drawable.ic_share_weixin }));
					mInviteDialog
							.setOnItemClickList(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Positions follow R.array.invite_type and the icon array: 0
									// is QQ, 1 is WeChat.
									switch (position) {
									case 0:
										Tencent mTencent = Tencent
												.createInstance("YOUR_QQ_APP_ID",
														getActivity());
										ShareUtil.send2QQ(mTencent, getActivity(),
												info.sharetitle, info.shareintro,
												info.shareurl, info.shareimg,
												new BaseUiListener());
										break;
									case 1:
										final IWXAPI mWXApi = WXAPIFactory
												.createWXAPI(getActivity(),
														"YOUR_WX_APP_ID", true);
										// The WeChat share is sent only after the image has
										// loaded. If loading fails or is cancelled, nothing is
										// sent.
										ImageLoader.getInstance()
												.loadImage(info.shareimg,
														new SimpleImageLoadingListener() {
														@Override
														public void onLoadingComplete(
														String imageUri,
														View view,
														Bitmap loadedImage) {
															super.onLoadingComplete(
																	imageUri, view,
																	loadedImage);
															ShareUtil.send2WX(
																	mWXApi,
																	info.sharetitle,
																	info.shareintro,
																	info.shareurl,
																	loadedImage);
												}
											});
									break;
								}
							}
						});
				mInviteDialog.show();
			}
		}
			private void checkNewMsg() {
				getBaseActivity().addGetRequest("http://api.shop.example/index.php?m=channel&a=hasMsg", null,
						new OnRequestCallBack() {
							@Override
							public void onStart() {
							}

							@Override
							public void onComplete(String response) {
								try {
									// parserHeadOnly throws NetReqException for a failed response
									// header, so "data" is read only from a successful reply.
									JSONParser.parserHeadOnly(response);
									try {
										JSONObject obj = new JSONObject(response);
										int hasnewmsg = obj.getInt("data");
										// A positive count shows the badge and stores "true" under
										// the review key. Zero or a negative count hides it and
										// stores "false".
										if (hasnewmsg > 0) {
											JPrefence.getInstance(getBaseActivity())
													.setProperty("cn.lannedor.flygift.user.msg_review", "true");
											mMsgBadgeView.show();
										} else {
											JPrefence.getInstance(getBaseActivity())
													.setProperty("cn.lannedor.flygift.user.msg_review", "false");
											mMsgBadgeView.hide();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

								} catch (NetReqException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onError(VolleyError error) {
							}
						});
			}
		}
