/*
 * Adapts two parallel arrays, titles and drawable resource ids, into rows that show a square image
 * with a title. The titles array sets the row count. Rows are recycled through a ViewHolder kept
 * in each view's tag.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.obnenor.fans.mall.R;

import com.lannedor.widget.SquareImageView;

/**
 * 选择图片的适配器
 */
public class ChoiceImgAdapter extends BaseAdapter {

    private Context mCxt = null;
    private String[] mData = null;
    private int[] mDrawables = null;

    /**
     * The arrays are kept as passed. Titles decide the count, so the drawables array may be
     * shorter or null.
     */
    public ChoiceImgAdapter(Context context, String[] title, int[] drawables) {
        this.mCxt = context;
        this.mData = title;
        this.mDrawables = drawables;
    }

    @Override
    public int getCount() {
        return mData == null ? 0 : mData.length;
    }

    @Override
    public Object getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mCxt).inflate(R.layout.layout_choice_img_item, null);
            holder.iv_img = (SquareImageView) convertView.findViewById(R.id.iv_choice_img_item_img);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_choice_img_item_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A row gets an image only when the drawables array has an entry at its position. With 3
        // titles and 2 drawables, the third row gets only its title.
        if (mDrawables != null && mDrawables.length > position) {
            holder.iv_img.setImageResource(mDrawables[position]);
        }
        holder.tv_title.setText(mData[position]);
        return convertView;
    }

    class ViewHolder {
        public SquareImageView iv_img;
        public TextView tv_title;
    }
}
