/*
 * Shows ItemDetail goods entries in a bottom-anchored, full-width dialog where the user picks one
 * entry (mode 0) or toggles several (mode 1). The selection lives on the caller's ItemDetail
 * objects through setSelected, so the constructor's list is shared and updated in place. onCreate
 * sets the colors before it attaches an adapter, because each row's text colors and whole-row
 * background depend on them. Every click updates the items, refreshes the attached adapter and
 * passes the full list to the listener. Single mode then closes the dialog, while multi mode
 * leaves it open.
 */
package cn.dradeno.like3phone.inventory.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.widget.item.ItemDetail;

import java.util.ArrayList;
import java.util.List;

public class GoodsDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * Called after every click with the entire list. Callers check isSelected on each entry to
     * find what is chosen.
     */
    public interface OnGoodsSelectionListener {
        void onGoodsSelectionChanged(List<? extends ItemDetail> items);
    }

    private OnGoodsSelectionListener listener;
    private Context context;
    /**
     * Held by reference. The adapters read it on every call, and clicks change its entries.
     */
    private List<? extends ItemDetail> items;
    private List<Boolean> selectedStates;
    /**
     * Values other than 0 and 1 leave the list without an adapter and make clicks do nothing.
     */
    private int mode; // 0: 单选, 1: 多选

    /**
     * Zero until initColors runs in onCreate.
     */
    private int normalTextColor;
    private int selectedTextColor;
    private int normalBackground;
    private int selectedBackground;

    /**
     * Optional, since both click branches skip the callback when this is null.
     */
    public void setListener(OnGoodsSelectionListener listener) {
        this.listener = listener;
    }

    public GoodsDialog(Context context, List<? extends ItemDetail> items, int mode) {
        super(context, R.style.ChoiceDialogStyle);
        this.context = context;
        this.items = items;
        this.mode = mode;

        if (items != null) {
            // Stores one Boolean per goods item, in list order, taken from isSelected at
            // construction time.
            selectedStates = new ArrayList<>(items.size());
            for (ItemDetail item : items) {
                selectedStates.add(item.isSelected());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the dialog_choice layout, which must provide the ListView with id lv.
        setContentView(R.layout.dialog_choice);

        initColors();
        // Must follow initColors, since attaching the adapter lets rows be drawn with those
        // colors.
        initViews();
    }

    private void initColors() {
        normalTextColor = Color.parseColor("#646464");
        selectedTextColor = Color.parseColor("#F14472");
        normalBackground = Color.parseColor("#ffffff");
        selectedBackground = Color.parseColor("#FFE9EF");
    }

    private void initViews() {
        Window window = getWindow();
        // Sets the window's own attributes to bottom gravity and full screen width.
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;

        ListView listView = (ListView) findViewById(R.id.lv);
        // A 1-pixel light divider separates the rows.
        listView.setDivider(new ColorDrawable(Color.parseColor("#f0f0f0")));
        listView.setDividerHeight(1);

        // The two adapters build identical rows. The mode only selects which one is attached and
        // which one onItemClick refreshes.
        if (mode == 0) {
            listView.setAdapter(singleGoodsAdapter);
        } else if (mode == 1) {
            listView.setAdapter(multiGoodsAdapter);
        }

        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Deselects all items, then selects the tapped one. Tapping position 0 of 3, for example,
        // leaves only item 0 selected. The listener is notified, and the dialog closes.
        if (mode == 0) {
            // 单选模式
            selectExclusive(items, position);
            singleGoodsAdapter.notifyDataSetChanged();

            if (listener != null) {
                listener.onGoodsSelectionChanged(items);
            }

            dismiss();
        } else if (mode == 1) {
            // 多选模式
            ItemDetail item = items.get(position);
            // Flips the tapped item only, so a second tap undoes the first. The dialog stays open
            // for further toggles.
            item.setSelected(!item.isSelected());
            multiGoodsAdapter.notifyDataSetChanged();

            if (listener != null) {
                listener.onGoodsSelectionChanged(items);
            }
        }
    }

    /**
     * Guarantees exactly one selected item afterwards. An out-of-range selectedIndex makes
     * items.get throw.
     */
    private void selectExclusive(List<? extends ItemDetail> items, int selectedIndex) {
        for (ItemDetail item : items) {
            item.setSelected(false);
        }
        items.get(selectedIndex).setSelected(true);
    }

    /**
     * Caches a row's two TextViews and its container layout, so recycled rows avoid repeated
     * lookups.
     */
    static class GoodsViewHolder {
        TextView codeView;
        TextView nameSpecView;
        LinearLayout itemLayout;
    }

    /**
     * Positions map directly to list indexes, and ids equal positions. getCount reads items.size()
     * each time, so refreshed data is picked up.
     */
    BaseAdapter multiGoodsAdapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ItemDetail getItemAt(int position) {
            return  items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GoodsViewHolder holder = null;
            // Inflates item_goods_dialog only when no recycled view is offered. A recycled view
            // supplies its holder from the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_goods_dialog, null);
                holder = new GoodsViewHolder();
                holder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
                holder.nameSpecView = (TextView) convertView.findViewById(R.id.tv_name_spec);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_goods_item);
                convertView.setTag(holder);
            } else {
                holder = (GoodsViewHolder) convertView.getTag();
            }

            ItemDetail item = getItemAt(position);

            // Both text colors and the whole-row background are set in either branch, because a
            // recycled row would otherwise keep the last item's highlight.
            if (item.isSelected()) {
                holder.codeView.setTextColor(selectedTextColor);
                holder.nameSpecView.setTextColor(selectedTextColor);
                holder.itemLayout.setBackgroundColor(selectedBackground);
            } else {
                holder.codeView.setTextColor(normalTextColor);
                holder.nameSpecView.setTextColor(normalTextColor);
                holder.itemLayout.setBackgroundColor(normalBackground);
            }

            // The code line shows the item's title, and the name/spec line shows its subtitle.
            holder.codeView.setText(item.getTitle());
            holder.nameSpecView.setText(item.getSubtitle());

            return convertView;
        }
    };

    /**
     * Builds the same rows as multiGoodsAdapter, as a separate instance that single mode attaches
     * and refreshes.
     */
    BaseAdapter singleGoodsAdapter = new BaseAdapter() {
        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ItemDetail getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            GoodsViewHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_goods_dialog, null);
                holder = new GoodsViewHolder();
                holder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
                holder.nameSpecView = (TextView) convertView.findViewById(R.id.tv_name_spec);
                holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_goods_item);
                convertView.setTag(holder);
            } else {
                holder = (GoodsViewHolder) convertView.getTag();
            }

            ItemDetail item = getItemAt(position);

            if (item.isSelected()) {
                holder.codeView.setTextColor(selectedTextColor);
                holder.nameSpecView.setTextColor(selectedTextColor);
                holder.itemLayout.setBackgroundColor(selectedBackground);
            } else {
                holder.codeView.setTextColor(normalTextColor);
                holder.nameSpecView.setTextColor(normalTextColor);
                holder.itemLayout.setBackgroundColor(normalBackground);
            }

            holder.codeView.setText(item.getTitle());
            holder.nameSpecView.setText(item.getSubtitle());

            return convertView;
        }
    };
    /**
     * Overrides the Dialog hook with an empty body, so this dialog adds no keyboard shortcut
     * groups to the list it is given.
     */
    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {

    }
}
