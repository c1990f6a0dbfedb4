package cn.dradeno.like3phone.inventory.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.dradeno.like3phone.inventory.R;
import cn.dradeno.like3phone.inventory.bean.GoodsInfo;

import java.util.List;

/**
 * Search results, one item_goods_dialog row each: code over name/spec.
 */
public class GoodsListAdapter extends BaseAdapter {

    private final Context context;

    private final List<GoodsInfo> data;

    static class ViewHolder {
        TextView codeView;
        TextView nameSpecView;
    }

    public GoodsListAdapter(Context context, List<GoodsInfo> data) {
        this.context = context;
        this.data = data;
    }

    /**
     * Replaces the contents of the list given to the constructor.
     */
    public void setData(List<GoodsInfo> goods) {
        // goods must not be this adapter's own list: it is cleared before the copy, which would
        // leave the list empty.
        data.clear();
        data.addAll(goods);
        notifyDataSetChanged();
    }

    public GoodsInfo getGoods(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return getGoods(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the data is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so layout params set on the layout's root are dropped.
            convertView = View.inflate(context, R.layout.item_goods_dialog, null);
            holder = new ViewHolder();
            holder.codeView = (TextView) convertView.findViewById(R.id.tv_code);
            holder.nameSpecView = (TextView) convertView.findViewById(R.id.tv_name_spec);
            convertView.setTag(holder);
        } else {
            // Recycled rows always carry a holder, since only this method creates them.
            holder = (ViewHolder) convertView.getTag();
        }
        GoodsInfo goods = getGoods(position);
        holder.codeView.setText(goods.getTitle());
        holder.nameSpecView.setText(goods.getSubtitle());
        return convertView;
    }
}
