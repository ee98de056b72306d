// Stand-in for the Bukkit API's org.bukkit.Statistic (in-memory test server).
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE, JUMP, DEATHS, PLAYER_KILLS, DAMAGE_TAKEN, WALK_ONE_CM, FLY_ONE_CM }
