package cn.dradeno.like3phone.inventory.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.dradeno.like3phone.inventory.bean.GoodsInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoodsAdapterTest {

    private static GoodsInfo goods(String id, double stock) {
        GoodsInfo g = new GoodsInfo();
        g.setGoodsId(id);
        g.setGoodsName("g" + id);
        g.setStock(stock);
        return g;
    }

    @Test
    public void updateAndRemoveChangeTheCallersList() {
        // A mutable list, because the adapter writes into the caller's list and the asserts read
        // it from there.
        List<GoodsInfo> rows = new ArrayList<>(Arrays.asList(goods("1", 1), goods("2", 2)));
        GoodsAdapter adapter = new GoodsAdapter(RuntimeEnvironment.getApplication(), rows,
                GoodsAdapter.MODE_INVENTORY_RESULT);
        GoodsInfo counted = goods("2", 5);
        // update replaces the row with the same goods id in place. An unknown id is appended.
        adapter.update(counted);
        adapter.update(goods("3", 3));
        assertEquals(3, rows.size());
        // The passed object itself now sits at the old position.
        assertSame(counted, rows.get(1));

        final Object[] deleted = new Object[2];
        adapter.setListener(new GoodsAdapter.Listener() {
            @Override
            public void onGoodsCountChanged(GoodsInfo g, int position) {
                deleted[0] = g;
                deleted[1] = position;
            }
        });
        // The row's second child is the count line. Its last child reports the goods and its
        // position to the listener.
        ViewGroup row = (ViewGroup) adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        ViewGroup line = (ViewGroup) row.getChildAt(1);
        line.getChildAt(line.getChildCount() - 1).performClick();
        assertSame(counted, deleted[0]);
        assertEquals(1, deleted[1]);

        // remove drops the position from the caller's list as well, and getCount follows it.
        adapter.remove(1);
        assertEquals(Arrays.asList("1", "3"), Arrays.asList(rows.get(0).getGoodsId(), rows.get(1).getGoodsId()));
        assertEquals(2, adapter.getCount());
    }
}
