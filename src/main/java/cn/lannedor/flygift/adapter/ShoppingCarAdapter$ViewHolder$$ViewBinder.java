/*
 * Binds the twelve view fields of a cart row holder to views found by id in the given source, and
 * later clears them again. bind looks up each id with findRequiredView and then casts the result
 * to the field's declared type with castView. The quoted field name labels the lookup in the
 * library's error when a view is missing or has the wrong type. unbind sets the same twelve fields
 * back to null, so the holder stops referencing the row's views. Both methods cover the same
 * fields, so a field added to the holder needs a matching line in each.
 */
package cn.lannedor.flygift.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import cn.lannedor.flygift.widget.AddReduceImageView;
import cn.obnenor.fans.mall.R;

public class ShoppingCarAdapter$ViewHolder$$ViewBinder<T extends ShoppingCarAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * One local view is reused for every lookup, and each pair of lines must pass the same id so
   * that the cast checks the view that was just found.
   */
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.iv_select, "field 'ivSelect'");
    target.ivSelect = finder.castView(view, R.id.iv_select, "field 'ivSelect'");
    view = finder.findRequiredView(source, R.id.iv_product_img, "field 'ivProductImg'");
    target.ivProductImg = finder.castView(view, R.id.iv_product_img, "field 'ivProductImg'");
    view = finder.findRequiredView(source, R.id.tv_product_name, "field 'tvProductName'");
    target.tvProductName = finder.castView(view, R.id.tv_product_name, "field 'tvProductName'");
    view = finder.findRequiredView(source, R.id.tv_product_attr, "field 'tvProductAttr'");
    target.tvProductAttr = finder.castView(view, R.id.tv_product_attr, "field 'tvProductAttr'");
    view = finder.findRequiredView(source, R.id.tv_product_price, "field 'tvProductPrice'");
    target.tvProductPrice = finder.castView(view, R.id.tv_product_price, "field 'tvProductPrice'");
    view = finder.findRequiredView(source, R.id.iv_add, "field 'ivAdd'");
    target.ivAdd = finder.castView(view, R.id.iv_add, "field 'ivAdd'");
    view = finder.findRequiredView(source, R.id.tv_product_num, "field 'tvProductNum'");
    target.tvProductNum = finder.castView(view, R.id.tv_product_num, "field 'tvProductNum'");
    view = finder.findRequiredView(source, R.id.iv_reduce, "field 'ivReduce'");
    target.ivReduce = finder.castView(view, R.id.iv_reduce, "field 'ivReduce'");
    view = finder.findRequiredView(source, R.id.rl_confirm_num, "field 'rlConfirmNum'");
    target.rlConfirmNum = finder.castView(view, R.id.rl_confirm_num, "field 'rlConfirmNum'");
    view = finder.findRequiredView(source, R.id.rl_choic_num, "field 'rlChoicNum'");
    target.rlChoicNum = finder.castView(view, R.id.rl_choic_num, "field 'rlChoicNum'");
    view = finder.findRequiredView(source, R.id.tv_product_confirm_num, "field 'tvProductConfirmNum'");
    target.tvProductConfirmNum = finder.castView(view, R.id.tv_product_confirm_num, "field 'tvProductConfirmNum'");
    view = finder.findRequiredView(source, R.id.rl_select, "field 'rlSelect'");
    target.rlSelect = finder.castView(view, R.id.rl_select, "field 'rlSelect'");
  }

  /**
   * Leaves the views themselves untouched and only drops the holder's references to them.
   */
  public void unbind(T target) {
    target.ivSelect = null;
    target.ivProductImg = null;
    target.tvProductName = null;
    target.tvProductAttr = null;
    target.tvProductPrice = null;
    target.ivAdd = null;
    target.tvProductNum = null;
    target.ivReduce = null;
    target.rlConfirmNum = null;
    target.rlChoicNum = null;
    target.tvProductConfirmNum = null;
    target.rlSelect = null;
  }
}
