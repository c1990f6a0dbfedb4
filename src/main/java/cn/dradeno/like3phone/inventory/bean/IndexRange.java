/*
 * Mutable pair of start and end indexes; nothing enforces their order.
 */
package cn.dradeno.like3phone.inventory.bean;

public class IndexRange {
    public int startIndex;
    public int endIndex;
}
