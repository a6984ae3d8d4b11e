/*
 * Wraps a screen's header bar: it looks up the background, two icons, the right-hand text and the
 * title by fixed ids in either an Activity or a root view. It offers setters for the background
 * and the title. Only the Activity form wires the left icon to finish that Activity.
 */
package cn.lannedor.flygift.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obnenor.fans.mall.R;

public class HeadView {
    public View v_bg;//背景
    public ImageView iv_left_icon;//左边图标
    public ImageView iv_right_icon;//右边图标
    public TextView tv_right_text;//右边文字
    public TextView tv_title;//标题

    public HeadView(Activity activity) {
	initView(activity);
    }

    public HeadView(View root) {
	initView(root);
    }

    /**
     * findViewById returns null for ids absent from this layout, and the setters below do not
     * check for that.
     */
    private void initView(View root) {
	v_bg = root.findViewById(R.id.rl_head_bar);
	iv_left_icon = (ImageView) root.findViewById(R.id.iv_head_left_icon);
	iv_right_icon = (ImageView) root.findViewById(R.id.iv_head_right_icon);
	tv_right_text = (TextView) root.findViewById(R.id.tv_head_right_text);
	tv_title = (TextView) root.findViewById(R.id.tv_head_title);
    }

    /**
     * Same lookups as the root-view form, plus a back action: tapping the left icon finishes the
     * given Activity, which is why the parameter is final.
     */
    private void initView(final Activity activity) {
	v_bg = activity.findViewById(R.id.rl_head_bar);
	iv_left_icon = (ImageView) activity.findViewById(R.id.iv_head_left_icon);
	iv_right_icon = (ImageView) activity.findViewById(R.id.iv_head_right_icon);
	tv_right_text = (TextView) activity.findViewById(R.id.tv_head_right_text);
	tv_title = (TextView) activity.findViewById(R.id.tv_head_title);

	iv_left_icon.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		activity.finish();
	    }
	});
    }

    public void setBackground(int resid) {
	v_bg.setBackgroundResource(resid);
    }

    public void setTitle(int strid) {
	tv_title.setText(strid);
    }

    public void setTitle(String title) {
	tv_title.setText(title);
    }
}
