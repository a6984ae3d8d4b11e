/*
 * Binds a timeline of NewMsgInfo entries into rows. Each row shows either a message bubble with
 * text and images or, for type "4" entries carrying a gift order, a gift card, and every row has
 * an avatar and a date. getView inflates and caches the row views, showTypeView fills the row for
 * its message kind, and isSameDay hides the date block when the previous row falls on the same
 * day. Image grids use nested ImgsAdapter instances cached per message id in mAdapterMap, which
 * notifyDataSetChanged empties. A gift in status "6" can be signed through signOrder; success
 * flips the stored status to "7" and refreshes the list.
 */
package cn.lannedor.flygift.adapter;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ContcatsInfo;
import cn.lannedor.flygift.bean.NewMsgInfo;
import cn.lannedor.flygift.bean.OrderDetail;
import cn.lannedor.flygift.bean.TimeLineImg;
import cn.lannedor.flygift.bean.UserInfo;
import cn.lannedor.flygift.user.ScaleImageActivity;
import cn.obnenor.fans.mall.R;

import com.activeandroid.query.Select;
import com.android.volley.VolleyError;
import com.lannedor.exception.NetReqException;
import com.lannedor.net.OnRequestCallBack;
import com.lannedor.tools.JSONParser;
import com.lannedor.tools.ShowMessage;
import com.lannedor.tools.TimeUtils;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.CircleImageView;
import com.lannedor.widget.URLImageView;
import com.lannedor.widget.WrapHeightGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息列表适配器
 */
public class CircleAdapter extends BaseAdapter {
    private List<NewMsgInfo> mData = null;
    /**
     * Holds the host activity weakly. It supplies the current user, the inflater context,
     * resources, network requests and navigation to other screens.
     */
    private WeakReference<BaseActivity> mRefer = null;
    private Calendar mCurrentCalendar = null;
    private OnCallBack mCallBack = null;
    /**
     * Image-grid adapters are keyed by message id, so a recycled grid gets back the same adapter
     * for the same message. The map is cleared on every notifyDataSetChanged.
     */
    private HashMap<String, ImgsAdapter> mAdapterMap = null;
    private UserInfo mUInfo = null;
    private ContcatsInfo mTInfo = null;

    /**
     * 构造函数
     *
     * @param activity 宿主activity
     * @param msgList 数据列表
     */
    public CircleAdapter(BaseActivity activity, List<NewMsgInfo> msgList, OnCallBack callBack, String tid) {
        this.mRefer = new WeakReference<BaseActivity>(activity);
        this.mData = msgList;
        this.mCallBack = callBack;
        mCurrentCalendar = Calendar.getInstance();
        mAdapterMap = new HashMap<String, ImgsAdapter>();
        // The current user is read once here and reused for every row to decide which side sent
        // each message.
        mUInfo = mRefer.get().getCurrentUser();
        // Looks up the local ContcatsInfo row whose tid matches. executeSingle gives null when
        // none exists, and each use of mTInfo below checks for that.
        mTInfo = new Select().from(ContcatsInfo.class).where("tid=?",tid).executeSingle();
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public NewMsgInfo getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row inflates the layout once and stores its child views in a ViewHolder tag.
        // Recycled rows reuse that holder, so each visible part is set again below for the current
        // message.
        if (convertView == null) {
            convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_circle_item, null);
            holder = new ViewHolder();
            holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_circle_item_container);
            holder.iv_avatar = (CircleImageView) convertView.findViewById(R.id.civ_circle_item_avatar);
            holder.ll_date = (LinearLayout) convertView.findViewById(R.id.ll_circle_itme_date);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_circle_item_time);
            holder.tv_day = (TextView) convertView.findViewById(R.id.tv_circle_item_day);
            holder.tv_month = (TextView) convertView.findViewById(R.id.tv_circle_item_month);
            holder.ll_type_msg = (LinearLayout) convertView.findViewById(R.id.ll_circle_item_type_msg);
            holder.ll_type_secret = (LinearLayout) convertView.findViewById(R.id.ll_circle_item_type_gift_secret);
            holder.gap = convertView.findViewById(R.id.view_circle_item_gap);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NewMsgInfo info = getItem(position);
        if (info != null) {
            showTypeView(holder, info, position);
            // The date block shows only at the first row of each calendar day. Row 0 always shows
            // it, because isSameDay returns false when there is no previous row.
            if (isSameDay(position)) {
                holder.ll_date.setVisibility(View.GONE);
            } else {
                holder.ll_date.setVisibility(View.VISIBLE);
            }
        }
        // The gap view is visible only on the last row and explicitly hidden on the others, since
        // a recycled row may have been last before.
        if (position == mData.size() - 1) {
            holder.gap.setVisibility(View.VISIBLE);
        } else {
            holder.gap.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Fills one row for its message kind, then sets the avatar and date texts that both kinds
     * share. The gift layout is used only when the entry has a gift order and its type is "4". Any
     * other entry, including type "4" without an order, uses the message bubble.
     */
    private void showTypeView(final ViewHolder holder, NewMsgInfo info, final int position) {
        String imgPath = null;
        if (null != info.gift_order && info.type.equals("4")) {
            final OrderDetail orderDetail = info.gift_order;
            holder.ll_type_msg.setVisibility(View.GONE);
            holder.ll_type_secret.setVisibility(View.VISIBLE);
            TextView tv_content = (TextView) holder.ll_type_secret.findViewById(R.id.tv_circle_item_gifts_content);
            TextView tv_see = (TextView) holder.ll_type_secret.findViewById(R.id.tv_circle_item_gifts_detail);
            LinearLayout showlayou = (LinearLayout) holder.ll_type_secret.findViewById(R.id.ll_circle_item_gifts_show);
            // Tapping the gift area forwards to the OnCallBack given at construction, if there is
            // one.
            showlayou.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCallBack != null) {
                        mCallBack.showGift();
                    }
                }
            });
            if (mUInfo != null) {
                // A gift from the other side names the contact as sender. A status of "6" shows a
                // sign action and "7" shows a signed label; any other status hides that text.
                if (!info.uid.equals(mUInfo.id)) {
                    // A recycled row may come from an own sent gift, which hid the gift area.
                    showlayou.setVisibility(View.VISIBLE);
                    if (mTInfo != null) {
                        tv_content.setText(mTInfo.getShowName() + mRefer.get().getResources().getString(R.string.msg_send_gift_from));
                    }
                    if ("6".equals(orderDetail.status) || "7".equals(orderDetail.status)) {
                        if ("6".equals(orderDetail.status)) {
                            tv_see.setText(R.string.click_sign);
                            // The listener captures this row's order uuid and position, so
                            // signOrder updates the entry at that index when the request returns.
                            tv_see.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    signOrder(orderDetail.uuid,position);
                                }
                            });
                        } else if ("7".equals(orderDetail.status)) {
                            tv_see.setText(R.string.has_sign);
                        }
                        tv_see.setVisibility(View.VISIBLE);
                    } else {
                        tv_see.setVisibility(View.GONE);
                    }

                } else {
                    // A gift sent by the current user shows a "sent to" line built from three
                    // parts, and hides both the sign text and the gift area.
                    if (null != mTInfo) {
                        tv_content.setText(mRefer.get().getResources().getString(R.string.msg_send_gift_to) + mTInfo.getShowName() + mRefer.get().getResources().getString(R.string.msg_send_gift_base));
                        tv_see.setVisibility(View.GONE);
                        showlayou.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            holder.ll_type_msg.setVisibility(View.VISIBLE);
            holder.ll_type_secret.setVisibility(View.GONE);
            LinearLayout ll_bg = (LinearLayout) holder.ll_type_msg.findViewById(R.id.ll_circle_item_type_msg_bg);
            TextView tv_context = (TextView) holder.ll_type_msg.findViewById(R.id.tv_circle_item_content);
            TextView tv_location = (TextView) holder.ll_type_msg.findViewById(R.id.tv_circle_item_location);
            TextView tv_weather = (TextView) holder.ll_type_msg.findViewById(R.id.tv_circle_item_weather);
            WrapHeightGridView gv_imsg = (WrapHeightGridView) holder.ll_type_msg.findViewById(R.id.gv_circle_item_imgs);
            LinearLayout rl_location_weather = (LinearLayout) holder.ll_type_msg.findViewById(R.id.ll_circle_item_msg_location_weather);
            // -1 means the bubble wraps its content. Otherwise the width is the measured text
            // width plus dp2pxFloat(30), widened for 1, 2 or 4 images and capped at dp2pxFloat(260).
            // Example: text 100 with dp2pxFloat(30) = 15 gives 115.
            int W_dp = -1;
            // The text is measured with the TextView's own paint over the whole string, so the
            // bubble width follows the rendered text. It is then padded by 30dp.
            if (!TextUtils.isEmpty(info.content)) {
                tv_context.setVisibility(View.VISIBLE);
                tv_context.setText(info.content);
                TextPaint paint = tv_context.getPaint();
                Rect rect = new Rect();
                String text = info.content;
                int len = text.length();
                paint.getTextBounds(text, 0, len, rect);
                int W_px = rect.width();
                W_dp = (int) (W_px + WidgetUtil.dp2pxFloat(mRefer.get(), 30));
            } else {
                tv_context.setVisibility(View.GONE);
            }
            // Location and weather share one row, which is shown only when a location string is
            // present. The weather text is then set whatever its value.
            if (TextUtils.isEmpty(info.postionstr)) {
                rl_location_weather.setVisibility(View.GONE);
            } else {
                rl_location_weather.setVisibility(View.VISIBLE);
                tv_location.setText(info.postionstr);
                tv_weather.setText(info.weather);
            }
            // Messages are matched to the current user by id. Own messages get the self background
            // and white text; others get the other background and dark text.
            if (info.uid.equals(mRefer.get().getCurrentUser().id)) {
                ll_bg.setBackgroundResource(R.drawable.ic_timeline_bg_myself);
                tv_context.setTextColor(mRefer.get().getResources().getColor(android.R.color.white));
            } else {
                ll_bg.setBackgroundResource(R.drawable.ic_timeline_chatbg_other);
                tv_context.setTextColor(mRefer.get().getResources().getColor(R.color.black_12171f));
            }
            // The image count sets the columns and the minimum width. One image uses one column
            // and at least 180dp. Two or four images use two columns and at least 200dp, so four
            // form a 2x2 grid. Three, or five and more, use three columns and fall back to wrap
            // width.
            if (info.imgs != null && info.imgs.size() > 0) {
                int size = info.imgs.size();
                if (size == 1) {
                    gv_imsg.setNumColumns(1);
                    W_dp = (int) Math.max(W_dp, WidgetUtil.dp2pxFloat(mRefer.get(), 180));
                } else if (size == 4 || size == 2) {
                    gv_imsg.setNumColumns(2);
                    W_dp = (int) Math.max(W_dp, WidgetUtil.dp2pxFloat(mRefer.get(), 200));
                } else {
                    gv_imsg.setNumColumns(3);
                    W_dp = -1;
                }
                // Reusing the cached adapter for this message id avoids building a new grid
                // adapter each time the row scrolls back into view.
                if (null != mAdapterMap.get(info.id)) {
                    gv_imsg.setAdapter(mAdapterMap.get(info.id));
                } else {
                    ImgsAdapter adapter = new ImgsAdapter(info.imgs);
                    mAdapterMap.put(info.id, adapter);
                    gv_imsg.setAdapter(adapter);
                }
                gv_imsg.setOnItemClickListener(itemClickListener);
            } else {
                // Clearing the adapter empties a recycled grid that showed another message's
                // images.
                gv_imsg.setAdapter(null);
            }
            // Example: two images and no text give max(-1, 200dp) = 200dp, which is under the
            // 260dp cap, so the bubble is 200dp wide. A text measuring 400dp plus padding is cut
            // down to 260dp.
            if (W_dp != -1) {
                W_dp = (int) Math.min(W_dp, WidgetUtil.dp2pxFloat(mRefer.get(), 260));
                ll_bg.setLayoutParams(new LinearLayout.LayoutParams(W_dp, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                ll_bg.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        // Own messages show the current user's avatar and others show the contact's thumbnail. A
        // null path, as when no contact row exists, falls back to ic_stub through the display
        // options.
        if (info.uid.equals(mUInfo.id)) {
            imgPath = mUInfo.avatar;
        } else {
            if (mTInfo != null) {
                imgPath = mTInfo.avatar_thumb;
            }
        }
        ImageLoader.getInstance().displayImage(imgPath, holder.iv_avatar, getDisplayImageOptions());
        // create_at holds seconds, so it is scaled to milliseconds. Day and month are zero-padded,
        // and Calendar months start at 0, so March gives "03月".
        if (!TextUtils.isEmpty(info.create_at)) {
            long time = 1000L * Long.valueOf(info.create_at);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);
            holder.tv_day.setText(String.format("%02d", c.get(Calendar.DAY_OF_MONTH)));
            holder.tv_month.setText(String.format("%02d", c.get(Calendar.MONTH) + 1) + "月");
            holder.tv_time.setText(TimeUtils.getTimeLineFormat(time));
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Emptying the cache makes each grid get a fresh ImgsAdapter over the current image list,
        // since entries may have been replaced, as signOrder does.
        if (null != mAdapterMap) {
            mAdapterMap.clear();
        }
        super.notifyDataSetChanged();
    }

    /**
     * Compares a row's timestamp with the previous one by both day of year and year, so the same
     * day of year in two different years counts as different. A parse failure, such as a null or
     * non-numeric create_at, is caught and gives false, which shows the date block.
     */
    private boolean isSameDay(int position) {
        boolean same = false;
        if (position - 1 >= 0) {
            NewMsgInfo perInfo = mData.get(position - 1);
            NewMsgInfo lastInfo = mData.get(position);
            try {
                long perTime = Long.parseLong(perInfo.create_at);
                long lastTime = Long.parseLong(lastInfo.create_at);
                perTime *= 1000L;
                lastTime *= 1000L;
                Calendar pc = Calendar.getInstance();
                pc.setTimeInMillis(perTime);
                Calendar lc = Calendar.getInstance();
                lc.setTimeInMillis(lastTime);
                same = (pc.get(Calendar.DAY_OF_YEAR) == lc.get(Calendar.DAY_OF_YEAR)) && (pc.get(Calendar.YEAR) == lc.get(Calendar.YEAR));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return same;
    }
    /**
     * Builds new options on each call. They cache in memory and on disk, honor EXIF orientation,
     * decode as RGB_565 to use less memory than ARGB_8888, and subsample by an integer factor.
     * ic_stub shows for empty or failing URIs.
     */
    private DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.bitmapConfig(Bitmap.Config.RGB_565);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.showImageForEmptyUri(R.drawable.ic_stub);
        builder.showImageOnFail(R.drawable.ic_stub);
        return builder.build();
    }


    /**
     * Sends the order uuid as a GET request through the host activity. The load dialog is shown at
     * start and dismissed on both completion and error.
     */
    private void signOrder(String uuid, final int position){
        HashMap<String,String>params = new HashMap<>();
        params.put("uuid",uuid);
        final BaseActivity aty = mRefer.get();
        aty.addGetRequest("http://api.shop.example/index.php?m=Gift&a=confirmOrder", params, new OnRequestCallBack() {
            @Override
            public void onStart() {
                if(aty.mLoadDialog!=null){
                    aty.mLoadDialog.show();
                }
            }

            @Override
            public void onComplete(String json) {
                if(aty.mLoadDialog!=null){
                    aty.mLoadDialog.dismiss();
                }
                try {
                    // parserHeadOnly throws NetReqException for a failing response head. That
                    // skips the update and shows its message as a toast, so only a passing head
                    // marks the order "7".
                    JSONParser.parserHeadOnly(json);
                    NewMsgInfo info = mData.get(position);
                    if(info!=null && info.gift_order != null){
                        info.gift_order.status = "7";
                        // The entry is removed and put back at the same index.
                        // notifyDataSetChanged then clears the grid cache and rebinds, so the row
                        // switches to the signed label.
                        mData.remove(position);
                        mData.add(position,info);
                        notifyDataSetChanged();
                    }

                } catch (NetReqException e) {
                    e.printStackTrace();
                    ShowMessage.toastMsg(aty,e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError exception) {
                // On a network error only the dialog is dismissed, and the row stays in its
                // unsigned state.
                if(aty.mLoadDialog!=null){
                    aty.mLoadDialog.dismiss();
                }
            }
        });
    }

    /**
     * 图片点击事件的回调
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped grid's own adapter supplies every image path of that message. The paths
            // are passed with the tapped index, so ScaleImageActivity can open at that image.
            ImgsAdapter adapter = (ImgsAdapter) parent.getAdapter();
            Bundle bundle = new Bundle();

            bundle.putStringArrayList("_data", adapter.getImageList());
            bundle.putInt("position", position);
            mRefer.get().toActivity(ScaleImageActivity.class, bundle);
        }
    };

    class ViewHolder {
        public LinearLayout ll_container;
        public CircleImageView iv_avatar;
        public LinearLayout ll_date;
        public TextView tv_time;
        public TextView tv_day;
        public TextView tv_month;
        public LinearLayout ll_type_msg;
        public LinearLayout ll_type_secret;
        public View gap;
    }

    /**
     * 描述:时间轴里的图片适配器
     */
    class ImgsAdapter extends BaseAdapter {
        private List<TimeLineImg> mData = null;

        public ImgsAdapter(List<TimeLineImg> datas) {
            mData = datas;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public TimeLineImg getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iv = null;
            if (convertView == null) {
                // A single image gets its own layout, sized from the image's stored width and
                // height; several images use the shared item layout. Sizing happens only when the
                // view is first inflated, and the ImageView itself is stored as the tag.
                if (mData.size() == 1) {

                    ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;
                    convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_msg_item_img_one, null);
                    iv = (URLImageView) convertView.findViewById(R.id.iv_msg_item_img_one);
                    TimeLineImg info = mData.get(position);
                    float dp = WidgetUtil.dp2pxFloat(mRefer.get(), 160);
                    AbsListView.LayoutParams params = null;
                    // A tall image (height over width by more than 2) is fitted to dp2pxFloat(160) in
                    // height, and its width is capped at 9/16 of that height. For width 100,
                    // height 300 and a target of 80: s1 = 80/300, width = min(26, 45) = 26, height
                    // = 80.
                    if (info.height > info.width && (info.height / info.width) > 2) {
                        float s1 = dp / info.height;
                        int width = (int) (info.width * s1);
                        int maxWidth = (int) (info.height * s1 * 9 / 16f);
                        width = Math.min(maxWidth, width);
                        params = new AbsListView.LayoutParams(width, (int) (info.height * s1));

                    } else {
                        // Wide or only moderately tall images scale so their width fits 160dp and
                        // are never enlarged past natural size, since s is capped at 1. FIT_CENTER
                        // then shows them whole. Example: 400 by 300 with a target of 160 gives s
                        // = 0.4 and a 160 by 120 cell.
                        float s = dp / info.width;
                        s = Math.min(s, 1);
                        params = new AbsListView.LayoutParams((int) (info.width * s), (int) (info.height * s));
                        scaleType = ImageView.ScaleType.FIT_CENTER;
                    }
                    convertView.setLayoutParams(params);
                    convertView.setTag(iv);
                    iv.setScaleType(scaleType);
                } else {
                    convertView = LayoutInflater.from(mRefer.get()).inflate(R.layout.layout_msg_item_imgs, null);
                    iv = (ImageView) convertView.findViewById(R.id.iv_msg_item_img);
                    convertView.setTag(iv);
                }

            } else {
                iv = (ImageView) convertView.getTag();
            }

            // Images load with the host activity's display options, not with this adapter's
            // getDisplayImageOptions.
            ImageLoader.getInstance().displayImage(mData.get(position).path, iv, mRefer.get().getDisplayImageOptions());

            return convertView;
        }

        /**
         * Returns a new list of the paths in display order, in the ArrayList form that
         * Bundle.putStringArrayList takes.
         */
        public ArrayList<String> getImageList() {
            ArrayList<String> paths = new ArrayList<>();
            for (TimeLineImg d : mData) {
                paths.add(d.path);
            }
            return paths;
        }
    }

    /**
     * 获取各消息对应的图片Adapter
     */
    public Map<String, ImgsAdapter> getImsAdapter() {
        // Returns the live cache map, not a copy. It is empty right after each
        // notifyDataSetChanged.
        return mAdapterMap;
    }


    /**
     * 描述:回调接口
     */
    public interface OnCallBack {
        /**
         * Called when the gift area of a gift row is tapped.
         */
        public void showGift();
    }

}
