/*
 * A ListView that shows its most recently added footer only when no other rows are laid out. After
 * every layout pass it compares the child count with the footer count and toggles that footer's
 * visibility.
 */
package cn.dradeno.like3phone.inventory.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class MyListView extends ListView {

    private View footerView;

    public MyListView(Context context) {
        super(context, null);
    }

    public MyListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public MyListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // getChildCount counts only the rows laid out after super.onLayout. With 3 children and 1
        // footer, 3 > 1 means some other row is visible, so the footer hides. With 1 child and 1
        // footer, the footer shows.
        super.onLayout(changed, l, t, r, b);
        if (footerView != null) {
            if (getChildCount() > getFooterViewsCount()) {
                footerView.setVisibility(GONE);
            } else {
                footerView.setVisibility(VISIBLE);
            }
        }

    }

    @Override
    public void addFooterView(View v) {
        // Only the last footer passed here is remembered, so earlier footers stay in the list but
        // are no longer toggled.
        super.addFooterView(v);
        footerView = v;
    }
}
