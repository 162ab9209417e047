/* Stand-in for the host's ItemWithAllMetadata packet type (stubs/, not the real server): an item as sent to the client, here its id and quantity. */
package com.hypixel.hytale.protocol;

public class ItemWithAllMetadata {
    public String itemId;
    public int quantity;

    public ItemWithAllMetadata(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }
}
