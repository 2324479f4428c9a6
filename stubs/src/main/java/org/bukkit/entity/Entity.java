// Stand-in for the Paper API: an entity in a world, with Folia's per-entity scheduler.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isInsideVehicle();

    EntityScheduler getScheduler();
}
