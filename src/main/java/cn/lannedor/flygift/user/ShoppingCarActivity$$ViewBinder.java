/*
 * Connects a ShoppingCarActivity to its layout. bind finds each required view by resource id,
 * casts it to the field's type, stores it on the target, and gives the checkout button and the
 * select-all row one shared click handler. unbind clears the same eight fields. bind must
 * therefore run after the layout is set, and unbind once the views are no longer used.
 */
package cn.lannedor.flygift.user;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import cn.lannedor.flygift.R;
import cn.lannedor.flygift.widget.swipMenuListView.SwipeMenuListView;

public class ShoppingCarActivity$$ViewBinder<T extends ShoppingCarActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // Each lookup passes a description naming the field, which is used in the error raised when
    // the id is absent from the layout. A missing view therefore fails at bind time rather than as
    // a later null field.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.toolbar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.fl_show_container, "field 'flShowContainer'");
    target.flShowContainer = finder.castView(view, R.id.fl_show_container, "field 'flShowContainer'");
    view = finder.findRequiredView(source, R.id.swipe_menu_listview, "field 'swipeMenuListview'");
    target.swipeMenuListview = finder.castView(view, R.id.swipe_menu_listview, "field 'swipeMenuListview'");
    view = finder.findRequiredView(source, R.id.toolbar_driver, "field 'toolbarDriver'");
    // toolbarDriver is declared as a plain View, so it is stored without a cast.
    target.toolbarDriver = view;
    view = finder.findRequiredView(source, R.id.btn_statement, "field 'btnStatement' and method 'onClick'");
    target.btnStatement = finder.castView(view, R.id.btn_statement, "field 'btnStatement'");
    // The debouncing wrapper drops a click that arrives right after another one. This button and
    // rlAllSelect both forward to the same target.onClick, which tells them apart by view id.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.iv_all_select, "field 'ivAllSelect'");
    target.ivAllSelect = finder.castView(view, R.id.iv_all_select, "field 'ivAllSelect'");
    view = finder.findRequiredView(source, R.id.tv_count_price, "field 'tvCountPrice'");
    target.tvCountPrice = finder.castView(view, R.id.tv_count_price, "field 'tvCountPrice'");
    view = finder.findRequiredView(source, R.id.rl_all_select, "field 'rlAllSelect' and method 'onClick'");
    target.rlAllSelect = finder.castView(view, R.id.rl_all_select, "field 'rlAllSelect'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Only the fields are cleared; the click listeners set in bind stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.flShowContainer = null;
    target.swipeMenuListview = null;
    target.toolbarDriver = null;
    target.btnStatement = null;
    target.ivAllSelect = null;
    target.tvCountPrice = null;
    target.rlAllSelect = null;
  }
}
