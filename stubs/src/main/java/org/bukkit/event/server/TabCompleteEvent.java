// Stand-in for the Bukkit API's org.bukkit.event.server.TabCompleteEvent (in-memory test server).
package org.bukkit.event.server;

import java.util.List;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class TabCompleteEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();
    private boolean cancel;
    protected final CommandSender sender;
    protected final String buffer;
    protected List<String> completions;

    /**
     * Takes null sender, buffer or completions, and setCompletions takes null too; Bukkit rejects
     * null for each.
     */
    public TabCompleteEvent(CommandSender sender, String buffer, List<String> completions) {
        super(false);
        this.sender = sender;
        this.buffer = buffer;
        this.completions = completions;
    }

    public CommandSender getSender() { return sender; }
    public String getBuffer() { return buffer; }
    public List<String> getCompletions() { return completions; }
    public void setCompletions(List<String> completions) { this.completions = completions; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
    @Override public HandlerList getHandlers() { return handlers; }
    public static HandlerList getHandlerList() { return handlers; }
}
