/*
 * Provides a horizontal divider view. Each of the three constructors runs the matching
 * LinearLayout constructor and then inflates the horizontal_split_line layout into this view, so
 * the divider's look comes entirely from that layout resource.
 */
package cn.dradeno.like3phone.inventory.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import cn.dradeno.like3phone.inventory.R;

/**
 * 横向分割线
 */
public class HorizontalSplitLine extends LinearLayout {


    public HorizontalSplitLine(Context context) {
        super(context);
        inflateLayout(context);
    }

    public HorizontalSplitLine(Context context, AttributeSet attr) {
        super(context, attr);
        inflateLayout(context);
    }

    public HorizontalSplitLine(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        inflateLayout(context);
    }


    /**
     * Passing this as the root attaches the inflated views as children of this LinearLayout. The
     * inflater is fetched from the given context's system services.
     */
    private void inflateLayout(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.horizontal_split_line, this);
    }


}
