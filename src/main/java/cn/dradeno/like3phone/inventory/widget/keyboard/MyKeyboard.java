/*
 * A LinearLayout that inflates a pager of key pages plus a control bar, turns each Key into a text
 * or image view tagged with that Key, and reports clicks to one OnKeyPressListener.
 * KeyboardLayouts fills it in two steps. setPages feeds the inner PagerAdapter and the page
 * indicator, and setControlKeys rebuilds the three-key row in the control bar. Page views are
 * built only when the pager asks for a position, and swiping updates the indicator. setLeftKeyText
 * and its siblings relabel control keys by index, so they only act after setControlKeys.
 */
package cn.dradeno.like3phone.inventory.widget.keyboard;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.Key;
import cn.dradeno.like3phone.inventory.widget.keyboard.key.KeyRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyKeyboard extends LinearLayout {

  public interface OnKeyPressListener {

    void onKeyPressed(MyKeyboard keyBoard, Key key);

  }

  /**
   * Built in initViews with only the drawable set; backgroundColor stays zero, so the colour
   * branches below do nothing until it is assigned.
   */
  private KeyStyle style;

  private LinearLayout controlBar;

  /**
   * Row of control-key views currently in the control bar; it is null before the first
   * setControlKeys, and child i holds the view for keys.get(i).
   */
  private LinearLayout keyRow;

  /**
   * The installed control keys; indexes 0, 1 and 2 are the left, middle and right keys used by
   * setKeyText.
   */
  private List<Key> keys;

  public OnKeyPressListener keyPressListener;

  private ViewPager pager;

  private KeyPagerAdapter pagerAdapter;

  /**
   * Starts empty so the adapter reports zero pages before setPages.
   */
  private List<KeyRow> pages = Collections.emptyList();

  private PageControlView pageControl;

  private Context context;

  public MyKeyboard(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    initViews(context);
  }

  private void initViews(Context context) {
    keys = new ArrayList<Key>(3);
    style = new KeyStyle();
    style.backgroundDrawable = R.drawable.keyboard_item_selector;

    addView(LayoutInflater.from(context).inflate(R.layout.item_keyboard, null, false));
    pager = (ViewPager) findViewById(R.id.page_view);
    // Moves the indicator's focused dot to the page the user swiped to.
    pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

      @Override
      public void onPageSelected(int position) {
        pageControl.updateIndicators(position, pages.size());
      }

      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }
    });

    pagerAdapter = new KeyPagerAdapter();
    pager.setAdapter(pagerAdapter);
    pageControl = (PageControlView) findViewById(R.id.page_control);
    controlBar = (LinearLayout) findViewById(R.id.keyboard_control_bar);
  }

  /**
   * this.pages is assigned first because getCount reads it. With zero or one page the indicator is
   * hidden; otherwise it is reset to the first page before the adapter is told to refresh.
   */
  void setPages(List<KeyRow> pages) {
    this.pages = pages;
    if (pagerAdapter.getCount() <= 1) {
      pageControl.setVisibility(View.GONE);
    } else {
      pageControl.setVisibility(View.VISIBLE);
      pageControl.updateIndicators(0, pagerAdapter.getCount());
    }
    pagerAdapter.notifyDataSetChanged();
  }

  /**
   * Serves pages from the outer pages list; each page view is also its own key object, which
   * isViewFromObject compares by identity.
   */
  private class KeyPagerAdapter extends PagerAdapter {

    @Override
    public int getCount() {
      return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The page view is built on demand, so keys get views only when the pager needs that
      // position.
      View pageView = createPageView(pages.get(position));
      container.addView(pageView);
      return pageView;
    }
  }

  /** Sets the control keys of the keyboard. There have to be exactly 3 keys placed at fixed locations. */
  public void setControlKeys(List<Key> keys) {
    // A null list, or a list of any other size, is ignored and the previous control row stays.
    if (keys == null || keys.size() != 3) {
      return;
    }
    // Previous control keys are replaced, and their row leaves the control bar.
    if (keyRow != null) {
      controlBar.removeView(keyRow);
    }
    // The keys are copied into the field's list, so later changes to the caller's list do not
    // shift the indexes setKeyText uses.
    this.keys.clear();
    this.keys.addAll(keys);
    int splitLineSize = getResources().getDimensionPixelSize(R.dimen.split_line_size);
    keyRow = new LinearLayout(context);
    keyRow.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT);
    // The top margin leaves a split-line gap between the pager and the control row.
    layoutParams.setMargins(0, splitLineSize, 0, 0);
    keyRow.setLayoutParams(layoutParams);
    // Sets the background color if specified.
    if (style.backgroundColor != 0) {
      controlBar.setBackgroundColor(style.backgroundColor);
    }

    int i = 0;
    for (Key key : keys) {
      View keyView = createKeyView(key);
      keyView.setOnClickListener(keyClickListener);
      if (style.backgroundDrawable != 0) {
        keyView.setBackground(getResources().getDrawable(style.backgroundDrawable));
      }
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
          LayoutParams.MATCH_PARENT);
      // Every key after the first gets a left margin of one split line, so three keys of weight 1
      // share the width left after two gaps.
      if (i != 0) {
        params.setMargins(splitLineSize, 0, 0, 0);
      }
      params.weight = 1;
      keyRow.addView(keyView, params);
      i++;
    }
    controlBar.addView(keyRow);
  }

  /**
   * Lays out the keys of one page as a grid with getColumnCount keys per row.
   */
  private View createPageView(KeyRow keyRow) {
    List<Key> keys = keyRow.getKeys();
    int columnCount = keyRow.getColumnCount();
    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    if (style.backgroundColor != 0) {
      linearLayout.setBackgroundColor(style.backgroundColor);
    }
    // Integer division means keys past rowCount times columnCount get no view: 12 keys at 3
    // columns give 4 full rows, and 30 keys at 10 columns give 3.
    int rowCount = keys.size() / columnCount;
    int splitLineSize = getResources().getDimensionPixelSize(R.dimen.split_line_size);
    for (int row = 0; row < rowCount; row++) {
      LinearLayout rowLayout = new LinearLayout(context);
      rowLayout.setOrientation(LinearLayout.HORIZONTAL);
      for (int column = 0; column < columnCount; column++) {
        // Keys are read row by row, so row 1, column 2 of a three-column page is index 5.
        View keyView = createKeyView(keys.get(row * columnCount + column));
        keyView.setOnClickListener(keyClickListener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
            LayoutParams.MATCH_PARENT);
        if (column != 0) {
          params.setMargins(splitLineSize, 0, 0, 0);
        }
        params.weight = 1;
        rowLayout.addView(keyView, params);
      }
      // Rows have zero height and weight 1, so each takes an equal share of the page height.
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
      if (row != 0) {
        params.setMargins(0, splitLineSize, 0, 0);
      }
      params.weight = 1;
      linearLayout.addView(rowLayout, params);
    }
    return linearLayout;
  }

  private View createKeyView(Key key) {
    View view = null;
    // getRepeat selects the view: 0 gives a text label and 1 gives an icon; any other value leaves
    // view null, and setTag below then throws.
    if (key.getRepeat() == 0) {
      TextView textView = new TextView(context);
      view = textView;
      textView.setGravity(Gravity.CENTER);
      textView.setTextColor(getResources().getColor(R.color.light_green_select));
      int resId = key.getLabelResId();
      // A non-zero string resource takes precedence over the key's toString().
      if (resId != 0) {
        textView.setText(getResources().getString(resId));
      } else {
        textView.setText(key.toString());
      }
      textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_24));
    } else if (key.getRepeat() == 1){
      ImageView imageView = new ImageView(context);
      view = imageView;
      imageView.setImageDrawable(getResources().getDrawable(key.getIconResId()));
      imageView.setScaleType(ImageView.ScaleType.CENTER);
    }
    // The tag is how keyClickListener finds the Key again.
    view.setTag(key);
    if (style.backgroundDrawable != 0) {
      view.setBackground(getResources().getDrawable(style.backgroundDrawable));
    }
    return view;
  }

  private final OnClickListener keyClickListener = new OnClickListener() {
    public void onClick(View v) {
      Object tag = v.getTag();
      // Untagged views, and clicks made while no listener is set, are dropped.
      if (tag == null || MyKeyboard.this.keyPressListener == null) {
        return;
      }
      Key key = (Key) tag;
      // Keys with code 0x18 are not reported.
      if (key.getCode() != 0x18) {
        MyKeyboard.this.keyPressListener.onKeyPressed(MyKeyboard.this, key);
      }
    };
  };

  public void setOnKeyPressListener(OnKeyPressListener listener) {
    this.keyPressListener = listener;
  }

  public void setLeftKeyText(String text) {
    setKeyText(0, text);
  }

  public void setMiddleKeyText(String text) {
    setKeyText(1, text);
  }

  public void setRightKeyText(String text) {
    setKeyText(2, text);
  }

  /**
   * Only text control keys can be relabelled; icon keys and indexes beyond the installed keys are
   * left alone. The cast relies on the row's child order matching the order of keys.
   */
  private void setKeyText(int index, String text) {
    if (index >= keys.size()) {
      return;
    }
    Key key = keys.get(index);
    if (key.getRepeat() != 0) {
      return;
    }
    TextView keyView = (TextView) keyRow.getChildAt(index);
    if (keyView != null) {
      keyView.setText(text);
    }
  }

}
