// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerAnimationType (in-memory test server).
package org.bukkit.event.player;

public enum PlayerAnimationType { ARM_SWING, OFF_ARM_SWING }
