// Stands in for Paper's Material.
package org.bukkit;

public enum Material {
    LIME_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_WOOL, RED_WOOL
}
