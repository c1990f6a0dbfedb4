/*
 * Helpers for choosing what to sync. compareUpdates pairs local and master SyncTable entries by
 * name and returns one entry for each differing version. changeOrdersDiff replaces a zero version
 * on order-related tables with a start time from getOrdersBeginTime.
 */
package cn.dradeno.like3phone.inventory.member;

import cn.dradeno.messaging.sync.SyncTable;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class MemberUtil {
    private MemberUtil() {
    }

    /**
     * Tables whose zero version changeOrdersDiff rewrites.
     */
    private static final List<String> ORDERS_TABLE = Lists
            .newArrayList("orders",
                    "one_order",
                    "order_item",
                    "order_payment",
                    "orders_rela",
                    "order_position",
                    "payment",
                    "staff_performance",
                    "room_table_locked");

    /**
     * Only names in syncTables count, and a table present on just one side yields nothing. On a
     * version mismatch the smaller version is kept, so local 100 and master 80 give an entry with
     * 80.
     */
    public static List<SyncTable> compareUpdates(List<SyncTable> mine,
                                                 List<SyncTable> master, List<String> syncTables) {
        SyncTable update, local, remote;
        String local_name, remote_name;
        int local_version, remote_version;
        List<SyncTable> updates = new ArrayList<>(mine.size());
        for (int i = 0, len = mine.size(); i < len; i++) {
            local = mine.get(i);
            local_name = local.getName();

            if (!syncTables.contains(local_name)) {
                continue;
            }

            for (int j = 0, jlen = master.size(); j < jlen; j++) {
                remote = master.get(j);
                remote_name = remote.getName();
                if (remote_name.equals(local_name)) {
                    local_version = local.getVersion();
                    remote_version = remote.getVersion();
                    if (local_version != remote_version) {
                        update = new SyncTable();
                        update.setName(local_name);
                        update.setVersion(local_version <= remote_version ? local_version : remote_version);
                        updates.add(update);
                    }
                }
            }
        }

        return updates;
    }

    public static void changeOrdersDiff(List<SyncTable> times) {
        int begin = getOrdersBeginTime();
        for (SyncTable time : times) {
            // Only a version of exactly 0 is replaced, and entries are changed in place.
            if (ORDERS_TABLE.contains(time.getName()) && time.getVersion() == 0) {
                time.setVersion(begin);
            }
        }
    }

    /**
     * 以上周星期一早上 0 点为起始时间
     *
     * @return 秒
     */
    private static int getOrdersBeginTime() {
        Calendar calendar = Calendar.getInstance();
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        // Calendar.MONDAY is 2 and Sunday is 1. On Wednesday (4) this adds 2-4-7 = -9 days, which
        // lands on the previous week's Monday; on Sunday it adds -6.
        calendar.add(Calendar.DATE, Calendar.MONDAY - week - 7);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Milliseconds divided by 1000 give Unix seconds, cast to int.
        return (int) (calendar.getTimeInMillis() * 1.0 / 1000);
    }
}
