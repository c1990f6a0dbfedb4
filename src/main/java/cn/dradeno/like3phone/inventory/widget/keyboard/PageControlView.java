/*
 * Draws one small dot per pager page and marks the selected one. The first call with a positive
 * count creates the dots; later calls only restyle the existing dots and ignore count.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.dradeno.like3phone.inventory.R;

import java.util.ArrayList;
import java.util.List;

public class PageControlView extends LinearLayout {

  private Context context;

  private List<View> indicators = new ArrayList<View>();

  private boolean initialized = false;

  public PageControlView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public void updateIndicators(int selectedIndex, int count) {
    if (!initialized) {
      for (int i = 0; i < count; i++) {
        View view = new View(context);
        // Each dot is 10 by 10 pixels with a 15-pixel right margin.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(10, 10);
        layoutParams.setMargins(0, 0,15, 0);
        view.setLayoutParams(layoutParams);
        if (i == selectedIndex) {
          view.setBackground(getResources().getDrawable(R.drawable.page_indicator_focused));
        } else {
          view.setBackground(getResources().getDrawable(R.drawable.page_indicator));
        }
        addView(view);
        indicators.add(view);
        // This is set inside the loop, so a first call with count 0 leaves it false and the next
        // call still creates dots.
        initialized = true;
      }
    } else {
      int i = 0;
      for (View view : indicators) {
        // A selectedIndex outside the created dots leaves every dot unfocused.
        if (i == selectedIndex) {
          view.setBackground(getResources().getDrawable(R.drawable.page_indicator_focused));
        } else {
          view.setBackground(getResources().getDrawable(R.drawable.page_indicator));
        }
        i++;
      }
    }
  }

}
