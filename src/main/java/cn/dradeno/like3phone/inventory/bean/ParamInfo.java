package cn.dradeno.like3phone.inventory.bean;

/**
 * Declares no members of its own; everything comes from GoodsItem.
 */
public class ParamInfo extends GoodsItem {
}
