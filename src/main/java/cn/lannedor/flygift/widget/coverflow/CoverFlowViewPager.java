/*
 * A ViewPager that installs a CoverFlowTransformer, built from its own context and attributes, as
 * its page transformer.
 */
package cn.lannedor.flygift.widget.coverflow;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class CoverFlowViewPager extends ViewPager {
    public CoverFlowViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new CoverFlowTransformer(context, attrs));

    }
}
