// Stand-in for the Bukkit API's org.bukkit.event.vehicle.VehicleEvent (in-memory test server).
package org.bukkit.event.vehicle;

import org.bukkit.entity.Vehicle;
import org.bukkit.event.Event;

public abstract class VehicleEvent extends Event {
    protected final Vehicle vehicle;

    public VehicleEvent(Vehicle vehicle) {
        super(false);
        this.vehicle = vehicle;
    }

    public Vehicle getVehicle() { return vehicle; }
}
