// Stand-in for the Bukkit 1.12.2 API: the meta of a player head, which shows its owner's skin.
package org.bukkit.inventory.meta;

import org.bukkit.entity.Player;

public class SkullMeta extends ItemMeta {
    private String owner;

    public String getOwner() {
        return owner;
    }

    public boolean setOwner(String owner) {
        // Takes a name of any length; Bukkit gives false for one over 16 characters.
        this.owner = owner;
        return true;
    }

    public boolean setOwningPlayer(Player owner) {
        return setOwner(owner.getName());
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && owner == null;
    }
}
