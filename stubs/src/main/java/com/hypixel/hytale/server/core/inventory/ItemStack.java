/* Stand-in for the host's ItemStack (stubs/, not the real server): an item id and a quantity. */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;

public class ItemStack {
    private final String itemId;
    private final int quantity;

    public ItemStack(String itemId, int quantity) {
        this.itemId = itemId;
        this.quantity = quantity;
    }

    public String getItemId() {
        return itemId;
    }

    public ItemWithAllMetadata toPacket() {
        return new ItemWithAllMetadata(itemId, quantity);
    }
}
