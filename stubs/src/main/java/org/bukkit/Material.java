// Stand-in for the Bukkit 1.12.2 API: the materials that the plugin and its shipped files name, with 1.12's ids
// and legacy names (STAINED_GLASS_PANE takes its colour from the data value).
package org.bukkit;

import java.util.Locale;

public enum Material {
    STONE(1),
    EMERALD_BLOCK(133),
    REDSTONE_BLOCK(152),
    STAINED_GLASS_PANE(160),
    BARRIER(166),
    ARROW(262),
    BOOK(340),
    COMPASS(345),
    ENDER_PEARL(368),
    EMERALD(388),
    SKULL_ITEM(397),
    NETHER_STAR(399);

    private final int id;

    Material(int id) {
        this.id = id;
    }

    @Deprecated
    public static Material getMaterial(int id) {
        for (Material material : values()) {
            if (material.id == id) {
                return material;
            }
        }
        return null;
    }

    /** A numeric id, or a name in any case with spaces for underscores; null when nothing matches. */
    public static Material matchMaterial(String name) {
        try {
            return getMaterial(Integer.parseInt(name));
        } catch (NumberFormatException ignored) {
        }
        String filtered = name.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) {
            if (material.name().equals(filtered)) {
                return material;
            }
        }
        return null;
    }
}
