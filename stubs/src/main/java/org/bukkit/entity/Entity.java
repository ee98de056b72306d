// Stand-in for the Bukkit API's org.bukkit.entity.Entity (in-memory test server).
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public interface Entity extends CommandSender, Metadatable, PersistentDataHolder {
    Location getLocation();
    Location getLocation(Location loc);
    void setVelocity(Vector velocity);
    Vector getVelocity();
    double getHeight();
    double getWidth();
    BoundingBox getBoundingBox();
    boolean isOnGround();
    boolean isInWater();
    World getWorld();
    void setRotation(float yaw, float pitch);
    boolean teleport(Location location);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    boolean teleport(Entity destination);
    List<Entity> getNearbyEntities(double x, double y, double z);
    int getEntityId();
    int getFireTicks();
    void setFireTicks(int ticks);
    /**
     * Only the getter is declared; Bukkit's Entity also has setFreezeTicks.
     */
    int getFreezeTicks();
    void remove();
    boolean isDead();
    boolean isValid();
    Server getServer();
    List<Entity> getPassengers();
    boolean addPassenger(Entity passenger);
    boolean removePassenger(Entity passenger);
    boolean isEmpty();
    boolean eject();
    float getFallDistance();
    void setFallDistance(float distance);
    UUID getUniqueId();
    int getTicksLived();
    EntityType getType();
    boolean isInsideVehicle();
    boolean leaveVehicle();
    Entity getVehicle();
    boolean hasGravity();
    void setGravity(boolean gravity);
    BlockFace getFacing();
    String getCustomName();
    void setCustomName(String name);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean flag);
    boolean isInvulnerable();
    void setInvulnerable(boolean flag);
    Spigot spigot();

    class Spigot extends org.bukkit.command.CommandSender.Spigot {
    }
}
