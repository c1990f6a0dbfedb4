/*
 * Shows ItemInfo entries in a dialog anchored to the bottom of the screen, letting the user pick
 * one entry (mode 0) or toggle several (mode 1). The selection is written straight onto the
 * caller's ItemInfo objects through setChecked, so the list given to the constructor is shared and
 * changed in place. onCreate fills the colors before it attaches an adapter, because getView reads
 * them. Each click updates the items, refreshes the attached adapter and hands the whole list to
 * the listener. Single mode then dismisses the dialog, while multi mode keeps it open.
 */
package cn.dradeno.like3phone.inventory.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.widget.item.ItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择列表对话框
 *
 */
public class ChoiceDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * Receives the full item list after every click, not just the changed entry. Callers read
     * isChecked on each entry to learn the current selection.
     */
    public interface OnChoiceListener {
        void onSelectionChanged(List<? extends ItemInfo> items);
    }

    private OnChoiceListener listener;
    private Context context;
    /**
     * Kept by reference. Both adapters read it on each call, and clicks mutate its entries.
     */
    private List<? extends ItemInfo> items;
    private List<Boolean> selectedStates;
    /**
     * With any value other than 0 or 1, initViews attaches no adapter and onItemClick does
     * nothing.
     */
    private int mode; // 0: 单选, 1: 多选
    // 颜色定义
    private int normalTextColor;
    /**
     * These four ints are set only in initColors, which runs in onCreate, so rows must not be
     * drawn before that.
     */
    private int selectedTextColor;
    private int normalBackground;
    private int selectedBackground;

    /**
     * Optional, since onItemClick checks for null before calling it.
     */
    public void setListener(OnChoiceListener listener) {
        this.listener = listener;
    }

    public ChoiceDialog(Context context, List<? extends ItemInfo> items, int mode) {
        super(context, R.style.ChoiceDialogStyle);
        this.context = context;
        this.items = items;
        this.mode = mode;

        // 初始化选中状态列表
        if (items != null) {
            // Holds one Boolean per item, in list order, copied from each item's checked flag at
            // construction time.
            selectedStates = new ArrayList<>(items.size());
            for (ItemInfo item : items) {
                selectedStates.add(item.isChecked());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog_choice layout must contain a ListView with id lv, which initViews looks up.
        setContentView(R.layout.dialog_choice);

        // 初始化颜色定义
        initColors();

        // Runs after initColors because attaching the adapter can lead to rows being drawn with
        // these colors.
        initViews();
    }

    private void initColors() {
        normalTextColor = Color.parseColor("#646464");  // 普通文字颜色
        selectedTextColor = Color.parseColor("#F14472"); // 选中文字颜色
        normalBackground = Color.parseColor("#ffffff");  // 普通背景色
        selectedBackground = Color.parseColor("#FFE9EF");// 选中背景色
    }

    private void initViews() {
        Window window = getWindow();
        // Changes the window's attribute object to request a full-screen-width window at the
        // bottom edge.
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM; // 底部显示
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        ListView listView = (ListView) findViewById(R.id.lv);
        // A 1-pixel light divider is drawn between rows in place of the theme's default.
        listView.setDivider(new ColorDrawable(Color.parseColor("#f0f0f0")));
        listView.setDividerHeight(1);

        // The two adapters differ only in name. The mode decides which one is attached here and
        // which one onItemClick refreshes.
        if (mode == 0) {
            listView.setAdapter(singleChoiceAdapter);
        } else if (mode == 1) {
            listView.setAdapter(multiChoiceAdapter);
        }

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // For example, tapping position 2 of 4 first clears every item, then checks item 2. The
        // listener sees the updated list, and the dialog closes.
        if (mode == 0) {
            // 单选模式
            selectExclusive(items, position);
            singleChoiceAdapter.notifyDataSetChanged();

            if (listener != null) {
                listener.onSelectionChanged(items);
            }

            // 关闭对话框
            dismiss();

        } else if (mode == 1) {
            // 多选模式
            ItemInfo item = items.get(position);
            // Flips only the tapped item, so tapping the same row twice restores its earlier
            // state. The dialog stays open so that more rows can be toggled.
            item.setChecked(!item.isChecked());
            multiChoiceAdapter.notifyDataSetChanged();

            if (listener != null) {
                listener.onSelectionChanged(items);
            }
        }
    }

    /**
     * Clearing every flag first leaves exactly one item checked. selectedIndex must be a valid
     * index, or items.get throws.
     */
    private void selectExclusive(List<? extends ItemInfo> items, int selectedIndex) {
        for (ItemInfo item : items) {
            item.setChecked(false);
        }
        items.get(selectedIndex).setChecked(true);
    }

    /**
     * Caches a row's title and remark TextViews so that recycled rows skip findViewById.
     */
    static class ChoiceViewHolder {
        TextView titleView;
        TextView remarkView;
    }

    /**
     * Each position maps directly to a list index, and the item id is the position itself.
     * getCount reads items.size() on each call, so changes show after notifyDataSetChanged.
     */
    BaseAdapter multiChoiceAdapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ItemInfo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChoiceViewHolder holder = null;
            // A row is inflated only when the ListView offers no view to recycle. Otherwise, the
            // holder stored in the recycled view's tag is reused.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_dialog, null);
                holder = new ChoiceViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.choice_dialog_item_title);
                holder.remarkView = (TextView) convertView.findViewById(R.id.choice_dialog_item_remark);
                convertView.setTag(holder);
            } else {
                holder = (ChoiceViewHolder) convertView.getTag();
            }

            // Both branches below set the text color and the background, because a recycled row
            // still carries the previous item's colors.
            ItemInfo item = getItemAt(position);

            // 设置选中状态颜色
            if (item.isChecked()) {
                holder.titleView.setTextColor(selectedTextColor);
                holder.titleView.setBackgroundColor(selectedBackground);
            } else {
                holder.titleView.setTextColor(normalTextColor);
                holder.titleView.setBackgroundColor(normalBackground);
            }

            // 保持备注文字背景为普通背景
            holder.remarkView.setBackgroundColor(normalBackground);

            // The title row shows the item's code, and the remark row shows its description.
            holder.titleView.setText(item.getCode());
            holder.remarkView.setText(item.getDescription());

            return convertView;
        }
    };

    /**
     * Builds the same rows as multiChoiceAdapter, as a separate instance so each mode refreshes
     * its own adapter.
     */
    BaseAdapter singleChoiceAdapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ItemInfo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChoiceViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_dialog, null);
                holder = new ChoiceViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.choice_dialog_item_title);
                holder.remarkView = (TextView) convertView.findViewById(R.id.choice_dialog_item_remark);
                convertView.setTag(holder);
            } else {
                holder = (ChoiceViewHolder) convertView.getTag();
            }

            ItemInfo item = getItemAt(position);

            // 设置选中状态颜色
            if (item.isChecked()) {
                holder.titleView.setTextColor(selectedTextColor);
                holder.titleView.setBackgroundColor(selectedBackground);
            } else {
                holder.titleView.setTextColor(normalTextColor);
                holder.titleView.setBackgroundColor(normalBackground);
            }

            // 保持备注文字背景为普通背景
            holder.remarkView.setBackgroundColor(normalBackground);

            holder.titleView.setText(item.getCode());
            holder.remarkView.setText(item.getDescription());

            return convertView;
        }
    };
}
