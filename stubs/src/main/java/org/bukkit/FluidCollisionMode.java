// Stand-in for the Bukkit API's org.bukkit.FluidCollisionMode (in-memory test server).
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
