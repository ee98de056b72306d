// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerEvent (in-memory test server).
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;

    public PlayerEvent(Player who) {
        super(false);
        this.player = who;
    }


    public Player getPlayer() { return player; }
    /**
     * Public here; Bukkit makes this constructor package-private.
     */
    public PlayerEvent(Player who, boolean async) { super(async); this.player = who; }
}
