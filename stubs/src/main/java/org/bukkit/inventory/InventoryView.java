// Stand-in for the Bukkit 1.12.2 API: what a player has open; here the top inventory is all there is.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;

    public InventoryView(Inventory top) {
        this.top = top;
    }

    public Inventory getTopInventory() {
        return top;
    }
}
