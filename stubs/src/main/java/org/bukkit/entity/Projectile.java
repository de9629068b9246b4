// Stands in for Paper's Projectile.
package org.bukkit.entity;

public interface Projectile extends Entity {
    Entity getShooter();
}
