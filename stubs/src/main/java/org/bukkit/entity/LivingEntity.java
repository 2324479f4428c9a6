// Stand-in for the Paper API: a living entity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {

    boolean isGliding();
}
