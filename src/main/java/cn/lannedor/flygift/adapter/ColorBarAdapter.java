/*
 * Builds one coloured bar for each ColorBarItem, each a TextView made in code with the item's own
 * width and title. A state-list background switches between translucent white and the item's
 * colour. The position set through setSelectPosition is drawn directly in the item's colour with
 * white text. The options list is only held for callers.
 */
package cn.lannedor.flygift.adapter;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lannedor.flygift.bean.ColorBarItem;
import cn.lannedor.flygift.bean.QuestenOptions;
import cn.lannedor.flygift.tools.DrawableUtil;
import cn.obnenor.fans.mall.R;

import cn.lannedor.flygift.tools.WidgetUtil;

import java.util.ArrayList;
import java.util.List;

public class ColorBarAdapter extends BaseAdapter {
    private Context mCxt = null;
    /**
     * -1 marks no selection, since positions start at 0.
     */
    private int mSelecPosition = -1;
    private List<QuestenOptions> options = null;

    public ArrayList<ColorBarItem> data;

    public ColorBarAdapter(Context context, ArrayList<ColorBarItem> barData, List<QuestenOptions> options) {
        this.data = barData;
        mCxt = context;
        this.options = options;
    }

    public List<QuestenOptions> getQuestenOption(){
        return options;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public ColorBarItem getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh view is created on every call and convertView is not reused, so each bar's size
        // and colours always come from its own item.
        ColorBarItem data = this.data.get(position);

        TextView tv = new TextView(mCxt);
        // The width is the item's width taken as dp, while the height of 48dp and the side padding
        // of 15dp are fixed. For example, width 120 gives a 120dp by 48dp bar.
        int w = (int) WidgetUtil.dp2pxFloat(mCxt, data.width);
        int h = (int) WidgetUtil.dp2pxFloat(mCxt, 48);
        int padding = (int) WidgetUtil.dp2pxFloat(mCxt, 15);
        int white = mCxt.getResources().getColor(android.R.color.white);
        int textColor = mCxt.getResources().getColor(R.color.textColor);
        //选择状态背景色
        ShapeDrawable selectedBg = new ShapeDrawable(new RectShape());
        selectedBg.getPaint().setColor(data.bgColor);
        // An alpha of 226 out of 255 keeps both backgrounds slightly translucent.
        selectedBg.getPaint().setAlpha(226);
        selectedBg.setBounds(0, 0, 100, 100);
        //非选择状态背景色
        ShapeDrawable normalBg = new ShapeDrawable(new RectShape());
        normalBg.getPaint().setColor(white);
        normalBg.getPaint().setAlpha(226);
        normalBg.setBounds(0, 0, 100, 100);

        //设置背景选择器
        tv.setBackgroundDrawable(DrawableUtil.getStateListDrawable(normalBg, selectedBg));
        // The first colour passed is textColor and the remaining three are white.
        tv.setTextColor(DrawableUtil.createColorStateList(textColor, white, white, white));
        tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        tv.setPadding(padding, 0, padding, 0);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(w, h);
        linearParams.setMargins(0, (int) WidgetUtil.dp2pxFloat(mCxt, 4), 0, (int) WidgetUtil.dp2pxFloat(mCxt, 4));
        // A left margin of minus the bar's own width places the bar one full width to the left of
        // its normal start.
        linearParams.leftMargin = -w;
        tv.setLayoutParams(linearParams);
        tv.setText(data.title);
        // The selected row replaces the state list with the plain item-colour background and white
        // text.
        if(mSelecPosition == position){
            tv.setBackgroundDrawable(selectedBg);
            tv.setTextColor(white);
        }
        return tv;
    }

    public void setSelectPosition(int selectPosition) {
        // Only stores the position. A bar's look changes when getView next builds it.
        mSelecPosition = selectPosition;
    }

    public int getSelectPosition(){
        return mSelecPosition;
    }
}
