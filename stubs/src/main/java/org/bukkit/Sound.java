// Stand-in for the Bukkit API's org.bukkit.Sound (in-memory test server).
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_LEVELUP, ENTITY_EXPERIENCE_ORB_PICKUP, BLOCK_NOTE_BLOCK_PLING, UI_BUTTON_CLICK, ENTITY_VILLAGER_NO
}
