/*
 * Shows a bottom-anchored dialog where the user picks one value from each attribute group of a
 * product and a quantity, then reports the choice through OnCallBack. The constructor fills the
 * header from ProductDetailInfo, builds one AttrAdapter grid per attribute group, then appends a
 * quantity row. The fields mAdapterList and tv_product_num hold the state that the shared click
 * listener reads on confirm. The first group (index 0) is special: out-of-stock values there
 * cannot be selected, and selecting one updates the price label and supplies the reported price.
 */
package cn.lannedor.flygift.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.bean.ProductDetailInfo;
import cn.lannedor.flygift.tools.SortUtil;
import cn.lannedor.flygift.widget.AddReduceImageView;

import com.lannedor.tools.ShowMessage;
import cn.lannedor.flygift.tools.WidgetUtil;
import com.lannedor.widget.SquareImageView;
import com.lannedor.widget.WrapHeightGridView;

import java.util.ArrayList;

public class ProductAttrDialog extends Dialog {
    private SquareImageView iv_product_img;
    private TextView tv_product_name;
    private TextView tv_product_price;
    private ImageView iv_close;
    private LinearLayout ll_container;
    private Button btn_confirm;
    /**
     * Populated only after the constructor assigns it, so setInfo builds content only on the
     * constructor's own call.
     */
    ProductDetailInfo mInfo = null;
    /**
     * One adapter per attribute group, in attr_list order, so index 0 is the stock and price
     * group; stays null when the product has no attributes, which makes confirm use the
     * single-argument callback.
     */
    ArrayList<AttrAdapter> mAdapterList = null;
    /**
     * Created by addProductNum; holds the quantity as text that the add, reduce and confirm paths
     * parse or read.
     */
    TextView tv_product_num;
    OnCallBack mCallBack = null;
    public ProductAttrDialog(Context context, ProductDetailInfo info,OnCallBack callBack) {
        super(context, R.style.Transparent);
        // The context must be an Activity, since the cast throws otherwise and addAttrInfo and
        // AttrAdapter read the owner activity for screen width and colors.
        setOwnerActivity((Activity) context);
        initView();
        // mInfo and mCallBack are set before setInfo so the header, groups and quantity row are
        // built from this product.
        mInfo = info;
        mCallBack = callBack;
        setInfo();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCanceledOnTouchOutside(true);
        // Anchors the window to the bottom and stretches it to full width with height fitting its
        // content.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_choice_attr, null);
        iv_product_img = (SquareImageView) view.findViewById(R.id.siv_choice_product_img);
        tv_product_name = (TextView) view.findViewById(R.id.tv_choice_product_name);
        tv_product_price = (TextView) view.findViewById(R.id.tv_choice_product_money);
        iv_close = (ImageView) view.findViewById(R.id.iv_choice_attr_close);
        ll_container = (LinearLayout) view.findViewById(R.id.ll_product_attr);
        btn_confirm = (Button) view.findViewById(R.id.btn_choice_attr_confirm);

        setContentView(view);

        // click listener
        iv_close.setOnClickListener(listener);
        btn_confirm.setOnClickListener(listener);


        setInfo();
    }


    /**
     * Shared by the close, confirm, add and reduce views; the view id selects the action.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_choice_attr_close:
                    dismiss();
                    break;
                case R.id.btn_choice_attr_confirm:
                    // Confirm proceeds only when every group has a selection, otherwise a toast
                    // asks for one and the dialog stays open.
                    if(isReady() == true){
                        if(mCallBack != null){
                            if(mAdapterList!= null){
                                // Builds three parallel strings in group order: names joined by
                                // "|", selected values and their ids joined by "_". E.g. groups
                                // Color and Size with Red (id 3) and L (id 7) give "Color|Size",
                                // "Red_L" and "3_7".
                                StringBuilder attr_name_b = new StringBuilder();
                                StringBuilder attr_b = new StringBuilder();
                                StringBuilder attr_id_b = new StringBuilder();
                                for(AttrAdapter attr:mAdapterList){
                                    attr_name_b.append(attr.getAttrName()).append("|");
                                    attr_b.append(attr.getAttrs()).append("_");
                                    attr_id_b.append(attr.getAttrId()).append("_");
                                }
                                // Each loop appends a trailing separator; these checks remove only
                                // that last one.
                                if(attr_name_b.length() > 0){
                                    attr_name_b.deleteCharAt(attr_name_b.length() - 1);
                                }
                                if(attr_b.length() > 0){
                                    attr_b.deleteCharAt(attr_b.length() - 1);
                                }
                                if(attr_id_b.length() > 0){
                                    attr_id_b.deleteCharAt(attr_id_b.length() - 1);
                                }
                                // The price comes from the first group's selected value, which
                                // isReady has guaranteed exists.
                                mCallBack.onCallBack(attr_name_b.toString(),attr_b.toString(),attr_id_b.toString(),getProductNum(),getProductPrice());
                            }else{
                                mCallBack.onCallBack(getProductNum());
                            }
                        }
                        // The dialog closes after a successful confirm whether or not a callback
                        // was given.
                        dismiss();
                    }else{
                        ShowMessage.toastMsg(getContext(),R.string.please_choice_attr);
                    }
                    break;
                case R.id.iv_add:
                    // The quantity is kept only as label text, so it is parsed back to an int
                    // before each change.
                    int cur_num = Integer.parseInt(tv_product_num.getText().toString());
                    cur_num++;
                    tv_product_num.setText("" + cur_num);
                    break;
                case R.id.iv_reduce:
                    int cur_num2 = Integer.parseInt(tv_product_num.getText().toString());
                    // Reducing stops at 1, so the quantity never drops below one from this button.
                    if(cur_num2 > 1){
                        cur_num2--;
                        tv_product_num.setText("" + cur_num2);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * A group with position -1 has no selection; with no groups at all the dialog is always ready.
     */
    private boolean isReady() {
        if(mAdapterList != null){
            for(AttrAdapter attr:mAdapterList){
                if(attr.getSelectPostion() == -1){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Joins each group's "title|value" with ";", e.g. "Color|Red;Size|L"; every group needs a
     * selection first because getSelectText indexes by it.
     */
    private String getConfig() {
        StringBuilder sb = new StringBuilder();
        if (mAdapterList != null) {
            for (AttrAdapter attr : mAdapterList) {
                sb.append(attr.getSelectText()).append(";");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    private String getProductNum(){
        return tv_product_num.getText().toString();
    }

    private String getProductPrice(){
        // Requires a non-null list with a selection in group 0, since -1 would throw.
        return mAdapterList.get(0).getPrice();
    }

    private void setInfo() {
        if (mInfo != null) {
            // A non-empty img_list only gates loading; the image shown is the thumb URL.
            if (mInfo.img_list != null && mInfo.img_list.size() > 0) {
                iv_product_img.setImageViewScaleType(ImageView.ScaleType.CENTER_CROP).setUrl(mInfo.thumb);
            }
            tv_product_name.setText(mInfo.title);
            tv_product_price.setText(getContext().getResources().getString(R.string.unit) + mInfo.price);
            if (mInfo.attr_list != null && mInfo.attr_list.size() > 0) {
                mAdapterList = new ArrayList<AttrAdapter>();
                // The loop index becomes the adapter id, so only the first group gets stock checks
                // and price updates.
                for(int i = 0; i < mInfo.attr_list.size(); i++){
                    ProductDetailInfo.Attr attr = mInfo.attr_list.get(i);
                    addAttrInfo(attr,i);
                }
            }
            // The quantity row is added after all groups, so it appears last in the container.
            addProductNum();
        }
    }

    private void setPrice() {
        if (mInfo.attr_list == null) {
            tv_product_price.setText(getContext().getString(R.string.unit) + mInfo.price);
        } else {
            // Only the first group's values determine the price shown.
            ArrayList<ProductDetailInfo.AttrInfo> attr_list = mInfo.attr_list.get(0).attr_value;
            if (attr_list .size() == 1) {
                tv_product_price.setText(getContext().getString(R.string.unit) + attr_list.get(0).attr_price);
            } else {
                // With several values each price string is parsed as a float, so a non-numeric
                // price throws; after sorting, the last and first elements are shown joined by
                // "~".
                int len = attr_list.size();
                Float[] prices = new Float[len];
                for (int i = 0; i < len; i++) {
                    prices[i] = Float.parseFloat(attr_list.get(i).attr_price);
                }
                SortUtil.bubbleSortFloat(prices);
                tv_product_price.setText(getContext().getString(R.string.unit) + prices[len-1] + "~" + prices[0]);
            }
        }
    }


    private void addAttrInfo(ProductDetailInfo.Attr attr,int i){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_choice_attr_group,null);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_choice_attr_group_title);
        WrapHeightGridView gv_attr_group = (WrapHeightGridView) view.findViewById(R.id.gv_choice_attr_group);

        tv_title.setText(attr.attr_name);

        // Each group needs at least one value, as the column width below reads the first value's
        // name.
        final AttrAdapter adapter = new AttrAdapter(attr.attr_value,attr.attr_name,i);

        // column count from the usable screen width and the width of the first item's text
        int width = getOwnerActivity().getWindowManager().getDefaultDisplay().getWidth();
        // Usable width is the screen width minus 15 dp on each side. If dp2px gives 45 for 15 dp
        // and 75 for 25 dp on a 1080-px screen, this is 990; a first name of 2 characters gives
        // item_width 2*45+150 = 240, and integer division gives 4 columns.
        int padding_width = width - WidgetUtil.dp2px(getContext(),15.0F) * 2;
        int item_width = attr.attr_value.get(0).name.length() *
                WidgetUtil.dp2px(getContext(),15.0F) + WidgetUtil.dp2px(getContext(),25.0F) * 2;
        int column = padding_width / item_width;
        gv_attr_group.setNumColumns(column);


        gv_attr_group.setAdapter(adapter);
        gv_attr_group.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is read from the parent, so the handler affects only the grid that
                // was clicked.
                AttrAdapter adapter = (AttrAdapter) parent.getAdapter();
                // For group 0 an out-of-stock value is ignored and the previous selection stays.
                adapter.setSelectPosition(position);
            }
        });

        // Added in the same order as the view, keeping the list index equal to the group index.
        mAdapterList.add(adapter);

        ll_container.addView(view);
    }

    private void addProductNum(){
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_choice_product_num,null);
        tv_product_num = (TextView) view.findViewById(R.id.tv_product_num);
        AddReduceImageView iv_add = (AddReduceImageView) view.findViewById(R.id.iv_add);
        AddReduceImageView iv_reduce = (AddReduceImageView) view.findViewById(R.id.iv_reduce);

        // Both buttons use the dialog listener, which tells them apart by the ids iv_add and
        // iv_reduce.
        iv_add.setOnClickListener(listener);
        iv_reduce.setOnClickListener(listener);

        ll_container.addView(view);
    }


    class AttrAdapter extends BaseAdapter{
        private ArrayList<ProductDetailInfo.AttrInfo> mData  = null;
        /**
         * -1 means nothing chosen; isReady and all selection getters depend on this value.
         */
        private int mSelectPosition = -1;
        private String mTitle;
        /**
         * Group index from setInfo; 0 switches on stock checks and price updates.
         */
        private int mId;
        public AttrAdapter(ArrayList<ProductDetailInfo.AttrInfo> data,String title,int id){
            this.mData = data;
            mTitle = title;
            mId = id;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView holder = null;
            View view = convertView;
            if(view == null){
                // The new TextView is its own tag, so a recycled view returns itself as holder.
                view = holder = new TextView(getContext());
                holder.setTextSize(15);
                holder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        (int) WidgetUtil.dp2pxFloat(getContext(),32)));
                holder.setGravity(Gravity.CENTER);
                view.setTag(holder);
            }else{
                holder = (TextView) view.getTag();
            }

            // only the first attribute group is limited by stock and drives the shown price
            if(mId == 0){
                // A null or "0" stock marks the value as unavailable and draws it grey whether or
                // not it was selected.
                if(mData.get(position).attr_stock == null || mData.get(position).attr_stock.equals("0")){
                    holder.setTextColor(getOwnerActivity().getResources().getColorStateList(R.color.text_afafaf));
                    holder.setBackgroundResource(R.color.grey_e8e8e8);
                }else if(position == mSelectPosition){
                    // Rendering the selected row writes its price into the header label; this is
                    // how a selection in group 0 changes the shown price, through
                    // notifyDataSetChanged.
                    tv_product_price.setText(getContext().getResources().getString(R.string.unit) + mData.get(position).attr_price);
                    holder.setTextColor(Color.WHITE);
                    holder.setBackgroundResource(R.color.red_ff4258);
                }else{
                    holder.setTextColor(getContext().getResources().getColor(R.color.textColor));
                    holder.setBackgroundResource(R.drawable.shape_gray_bound);
                }
            }else{
                if(position == mSelectPosition){
                    holder.setTextColor(Color.WHITE);
                    holder.setBackgroundResource(R.color.red_ff4258);
                }else{
                    holder.setTextColor(getContext().getResources().getColor(R.color.textColor));
                    holder.setBackgroundResource(R.drawable.shape_gray_bound);
                }
            }
            holder.setText(mData.get(position).name);
            return view;
        }

        public int getSelectPostion(){ return mSelectPosition;}
        public void setSelectPosition(int position){
            if(mId == 0){
                // Out-of-stock values in group 0 cannot become selected, matching the grey
                // rendering in getView.
                if(mData.get(position).attr_stock == null || mData.get(position).attr_stock.equals("0")){
                    return ;
                }
            }
            mSelectPosition = position;
            // Redraws the grid so the new highlight, and for group 0 the price label, appear.
            notifyDataSetChanged();
        }

        public String getSelectText(){
            // This and the getters below index by mSelectPosition, so they throw if called while
            // it is still -1.
            return mTitle + "|" + mData.get(mSelectPosition).name;
        }

        public String getAttrName(){
            return mTitle;
        }

        public String getAttrs(){
            return mData.get(mSelectPosition).name;
        }

        public String getAttrId(){
            return mData.get(mSelectPosition).id;
        }

        public String getPrice(){
            return mData.get(mSelectPosition).attr_price;
        }
    }



    /**
     * The one-argument form is used when the product has no attribute groups, the five-argument
     * form otherwise.
     */
    public interface OnCallBack{
        void onCallBack(String num);
        void onCallBack(String attr_name,String attr,String attr_id,String num,String price);
    }
}
