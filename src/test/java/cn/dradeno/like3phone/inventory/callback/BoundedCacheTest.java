package cn.dradeno.like3phone.inventory.callback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundedCacheTest {

    @Test
    public void evictsTheOldestAndAPutKeyCountsAsNewest() {
        BoundedCache<String, String> cache = new BoundedCache<>(2);
        cache.put("a", "1");
        cache.put("b", "2");
        // Putting 'a' again makes it the newest, so putting 'c' over capacity 2 evicts 'b'.
        cache.put("a", "3");
        cache.put("c", "4");
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("a"));
        assertTrue(cache.containsKey("c"));
    }
}
