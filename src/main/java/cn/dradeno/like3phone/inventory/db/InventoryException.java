/*
 * Checked exception for inventory database failures, created with or without a detail message.
 */
package cn.dradeno.like3phone.inventory.db;

/**
 * Inventory Database Exception
 */
public class InventoryException extends Exception {
    public InventoryException() {
    }

    public InventoryException(String detailMessage) {
        super(detailMessage);
    }
}
