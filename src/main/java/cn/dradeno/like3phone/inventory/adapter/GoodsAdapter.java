package cn.dradeno.like3phone.inventory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.bean.GoodsInfo;
import cn.dradeno.like3phone.inventory.utils.AppUtils;

import java.util.Collection;
import java.util.List;

/**
 * Counted goods: name/spec over code, system stock (price field) and counted stock (stock field).
 * Works on the list handed to the constructor, so callers may index that list by row position.
 */
public class GoodsAdapter extends BaseAdapter {

    /**
     * Rows carry no delete control; a click on a row calls Listener.onGoodsClick.
     */
    public static final int MODE_NORMAL = 0;

    /** Rows carry a delete control; row clicks go to the list's item listener. */
    public static final int MODE_INVENTORY_RESULT = 1;

    /**
     * Both callbacks default to doing nothing, so a listener implements only what its mode uses.
     */
    public interface Listener {
        default void onGoodsClick(int position) {
        }

        default void onGoodsCountChanged(GoodsInfo goods, int position) {
        }
    }

    private final Context context;

    /**
     * The caller's list, not a copy: changes made here show in it, and changes made to it directly
     * need notifyDataSetChanged.
     */
    private final List<GoodsInfo> data;

    private final int mode;

    private Listener listener;

    static class ViewHolder {
        TextView nameSpecView;
        TextView codeView;
        TextView priceView;
        TextView stockView;
        TextView deleteView;
    }

    public GoodsAdapter(Context context, List<GoodsInfo> data, int mode) {
        this.context = context;
        this.data = data;
        this.mode = mode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void addAll(Collection<GoodsInfo> goods) {
        data.addAll(goods);
        notifyDataSetChanged();
    }

    /**
     * Replaces the row with the same goods key, or appends the goods when there is none.
     */
    public void update(GoodsInfo goods) {
        // Matched by getGoodsKey through TextUtils.equals, so two null keys count as equal; the
        // first match wins.
        int index = indexOf(goods);
        if (index >= 0) {
            data.set(index, goods);
        } else {
            data.add(goods);
        }
        notifyDataSetChanged();
    }

    public boolean contains(GoodsInfo goods) {
        return indexOf(goods) >= 0;
    }

    /**
     * position must be in 0..getCount()-1, or List.remove throws IndexOutOfBoundsException.
     */
    public void remove(int position) {
        data.remove(position);
        notifyDataSetChanged();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }

    private int indexOf(GoodsInfo goods) {
        for (int i = 0; i < data.size(); i++) {
            if (TextUtils.equals(data.get(i).getGoodsKey(), goods.getGoodsKey())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when a row is removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createRow();
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();

        // goods and position are captured by the click listeners below, so each bind replaces the
        // listener left by the row's previous use.
        final GoodsInfo goods = data.get(position);
        holder.nameSpecView.setText(goods.getSubtitle());
        holder.codeView.setText(goods.getTitle());
        holder.priceView.setText("系统库存：" + AppUtils.formatDecimal(goods.getPrice()));
        holder.stockView.setText("盘点：" + AppUtils.formatDecimal(goods.getStock()));

        if (mode == MODE_INVENTORY_RESULT) {
            holder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The delete control reports through onGoodsCountChanged with the row's
                        // goods and position; the adapter itself removes nothing.
                        listener.onGoodsCountChanged(goods, position);
                    }
                }
            });
        } else {
            // Set on every bind so that a recycled row calls back with its current position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onGoodsClick(position);
                    }
                }
            });
        }
        return convertView;
    }

    /**
     * Builds the row in code: name/spec on the first line, code and both stocks on the second,
     * and in MODE_INVENTORY_RESULT a delete control at the end.
     */
    private View createRow() {
        // 12dp in pixels, e.g. 24 px at density 2.0.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        ViewHolder holder = new ViewHolder();

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(padding, padding, padding, padding);

        holder.nameSpecView = new TextView(context);
        holder.nameSpecView.setTextSize(16F);
        row.addView(holder.nameSpecView);

        LinearLayout line = new LinearLayout(context);
        line.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(line);

        holder.codeView = new TextView(context);
        // Width 0 with weight 1 gives the code whatever space the two stocks and the delete
        // control leave.
        line.addView(holder.codeView, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1F));
        holder.priceView = new TextView(context);
        holder.priceView.setPadding(padding, 0, 0, 0);
        line.addView(holder.priceView);
        holder.stockView = new TextView(context);
        holder.stockView.setPadding(padding, 0, 0, 0);
        line.addView(holder.stockView);

        if (mode == MODE_INVENTORY_RESULT) {
            holder.deleteView = new TextView(context);
            holder.deleteView.setText("删除");
            holder.deleteView.setPadding(padding, 0, 0, 0);
            // Not focusable, so clicks on the rest of the row still reach the item listener.
            holder.deleteView.setFocusable(false);
            line.addView(holder.deleteView);
        }

        // getView reads the holder back from this tag.
        row.setTag(holder);
        return row;
    }
}
