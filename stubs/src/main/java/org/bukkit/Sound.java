// Stands in for Paper's Sound.
package org.bukkit;

public enum Sound {
    ENTITY_VILLAGER_NO, ENTITY_ENDERMAN_TELEPORT
}
