/*
 * Shows shopping-cart entries as rows and turns taps on a row into callbacks. getView reuses rows
 * through a ViewHolder stored as the row's tag, fills the text and image from the ShoppingCarInfo
 * at that position, and stamps the position on each clickable child. One shared click listener
 * reads that position back and looks up the entry. It then opens the product detail screen, or
 * reports a selection toggle, a count change or a removal to the registered OnCallBackListener,
 * and the adapter never changes the list or the entry itself. In confirm mode the selection and
 * count controls are hidden and a read-only count is shown.
 */
package cn.lannedor.flygift.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import cn.lannedor.flygift.app.BaseActivity;
import cn.lannedor.flygift.bean.ShoppingCarInfo;
import cn.lannedor.flygift.user.ProductDetailActivity;
import cn.lannedor.flygift.widget.AddReduceImageView;
import cn.obnenor.fans.mall.R;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class ShoppingCarAdapter extends BaseAdapter {

    /**
     * Set only by the three-argument constructor, and when true every row is drawn in the
     * read-only confirm layout.
     */
    private boolean isConfirm = false;

    public BaseActivity mActivity = null;
    public List<ShoppingCarInfo> mData = null;
    /**
     * Receives every select, add, reduce and remove tap, and must be set with
     * setOnCallBackListener before any of those controls is tapped.
     */
    private OnCallBackListener listener = null;

    public ShoppingCarAdapter(BaseActivity activity, List<ShoppingCarInfo> data) {
        mActivity = activity;
        mData = data;
    }

    public ShoppingCarAdapter(BaseActivity activity, List<ShoppingCarInfo> data, boolean isConfirm) {
        mActivity = activity;
        mData = data;
        this.isConfirm = isConfirm;
    }

    public void setOnCallBackListener(OnCallBackListener l) {
        listener = l;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_shoppingcar_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ShoppingCarInfo info = mData.get(position);

        // Visibility is changed only in confirm mode, and the layout's own settings apply
        // otherwise; isConfirm is fixed for each adapter, so a recycled row never carries the
        // other mode's state.
        if (isConfirm) {
            holder.rlSelect.setVisibility(View.GONE);
            holder.rlChoicNum.setVisibility(View.GONE);
            holder.rlConfirmNum.setVisibility(View.VISIBLE);
            holder.tvProductConfirmNum.setText("x" + info.num);
        }


        // The options object is rebuilt for every row, and an empty or failing image url shows the
        // ic_stub drawable.
        ImageLoader.getInstance().displayImage(info.img, holder.ivProductImg, getDisplayImageOptions());

        holder.tvProductName.setText(info.title);
        // num is text passed straight to setText, and the click handler parses this same text as
        // an int.
        holder.tvProductNum.setText(info.num);
        holder.tvProductPrice.setText("¥" + info.price);
        holder.tvProductAttr.setText(info.attr);

        if (info.isSelect) {
            holder.ivSelect.setBackgroundResource(R.drawable.ic_paytype_choiced);
        } else {
            holder.ivSelect.setBackgroundResource(R.drawable.ic_paytype_unchoice);
        }

        holder.ivProductImg.setOnClickListener(clickListener);
        holder.rlSelect.setOnClickListener(clickListener);
        holder.ivAdd.setOnClickListener(clickListener);
        holder.ivReduce.setOnClickListener(clickListener);

        // Tags are reset on every bind, so the controls of a recycled row report its current
        // position and not the one it was first built for.
        holder.ivProductImg.setTag(Integer.valueOf(position));
        holder.rlSelect.setTag(Integer.valueOf(position));
        holder.ivAdd.setTag(Integer.valueOf(position));
        holder.ivReduce.setTag(Integer.valueOf(position));

        return convertView;
    }

    private DisplayImageOptions getDisplayImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.cacheInMemory(true);
        builder.cacheOnDisk(true);
        builder.considerExifParams(true);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
        builder.showImageForEmptyUri(R.drawable.ic_stub);
        builder.showImageOnFail(R.drawable.ic_stub);

        return builder.build();
    }


    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The clicked view carries the item position as its tag
            int position = (Integer) v.getTag();

            ShoppingCarInfo info = (ShoppingCarInfo) getItem(position);

            // Parsed on every click, including image and select taps, so num must hold a decimal
            // integer string.
            int num = Integer.parseInt(info.num);

            switch (v.getId()) {
                case R.id.iv_product_img:
                    Bundle bundle = new Bundle();
                    bundle.putString("productdetail:id", info.uuid);
                    mActivity.toActivity(ProductDetailActivity.class, bundle);
                    break;
                case R.id.rl_select:
                    // Sends the flipped state but leaves the entry's isSelect unchanged, so the
                    // listener has to update it.
                    listener.onSelectChange(position, !info.isSelect);
                    break;
                case R.id.iv_add:
                    num = num + 1;
                    // Example: a num of "2" reports 3, and the shown count changes only after the
                    // listener updates the data and the row is bound again.
                    listener.onNumAdd(position, num);
                    break;
                case R.id.iv_reduce:
                    // Example: a num of "1" becomes 0, so onRemoveItem fires and onNumReduce is
                    // not called with 0.
                    num = num - 1;

                    // Reducing below one removes the item from the cart
                    if (num <= 0) {
                        listener.onRemoveItem(position);

                    } else {
                        listener.onNumReduce(position, num);
                    }
                    break;
            }
        }
    };

    static class ViewHolder {
        @Bind(R.id.iv_select)
        ImageView ivSelect;
        @Bind(R.id.iv_product_img)
        ImageView ivProductImg;
        @Bind(R.id.tv_product_name)
        TextView tvProductName;
        @Bind(R.id.tv_product_attr)
        TextView tvProductAttr;
        @Bind(R.id.tv_product_price)
        TextView tvProductPrice;
        @Bind(R.id.iv_add)
        AddReduceImageView ivAdd;
        @Bind(R.id.tv_product_num)
        TextView tvProductNum;
        @Bind(R.id.iv_reduce)
        AddReduceImageView ivReduce;
        @Bind(R.id.rl_confirm_num)
        RelativeLayout rlConfirmNum;
        @Bind(R.id.rl_choic_num)
        RelativeLayout rlChoicNum;
        @Bind(R.id.tv_product_confirm_num)
        TextView tvProductConfirmNum;
        @Bind(R.id.rl_select)
        RelativeLayout rlSelect;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Each callback gets the row position as an index into mData, plus the proposed new count or
     * selection state.
     */
    public interface OnCallBackListener {
        void onNumAdd(int position, int num);

        void onNumReduce(int position, int num);

        void onRemoveItem(int position);

        void onSelectChange(int position, boolean isSelect);
    }
}
