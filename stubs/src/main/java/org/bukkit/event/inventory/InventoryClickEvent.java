// Stand-in for the Bukkit 1.12.2 API: a player clicks a slot of the view they have open. Raw slots number the
// menu's slots first, then the player's own inventory's (in this stand-in, in the order of its slots).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Player whoClicked;
    private final InventoryView view;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(Player whoClicked, InventoryView view, int rawSlot) {
        this.whoClicked = whoClicked;
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public Player getWhoClicked() {
        return whoClicked;
    }

    /** The menu on top, wherever the click was. */
    public Inventory getInventory() {
        return view.getTopInventory();
    }

    /** The inventory clicked in, or null for a click outside the window. */
    public Inventory getClickedInventory() {
        int topSize = view.getTopInventory().getSize();
        if (rawSlot < 0 || rawSlot >= topSize + view.getBottomInventory().getSize()) {
            return null;
        }
        return rawSlot < topSize ? view.getTopInventory() : view.getBottomInventory();
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /** The slot in the clicked inventory. */
    public int getSlot() {
        int topSize = view.getTopInventory().getSize();
        // Counts the player's slots in order; in Bukkit a 27-slot chest's raw slot 27 is slot 9.
        return rawSlot < topSize ? rawSlot : rawSlot - topSize;
    }

    public ItemStack getCurrentItem() {
        return getClickedInventory() == null ? null : getClickedInventory().getItem(getSlot());
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
