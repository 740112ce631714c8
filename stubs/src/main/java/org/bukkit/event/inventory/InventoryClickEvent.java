// Stand-in for the Bukkit 1.12.2 API: a player clicks a slot of the inventory that they have open.
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Player whoClicked;
    private final Inventory inventory;
    private final int slot;
    private boolean cancelled;

    public InventoryClickEvent(Player whoClicked, Inventory inventory, int slot) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.slot = slot;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    public Inventory getInventory() {
        return inventory;
    }

    /** The inventory clicked in, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        return slot >= 0 && slot < inventory.getSize() ? inventory : null;
    }

    public int getSlot() {
        return slot;
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory() == null ? null : inventory.getItem(slot);
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
