// Stand-in for the Bukkit API: only the members TimeCycleWorld and the stand-in server call.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerBedEnterEvent implements Cancellable {
    public enum BedEnterResult {
        OK, NOT_POSSIBLE_NOW
    }

    private final Player player;
    private final BedEnterResult result;
    private boolean cancelled;

    public PlayerBedEnterEvent(Player player, BedEnterResult result) {
        this.player = player;
        this.result = result;
    }

    public Player getPlayer() {
        return player;
    }

    public BedEnterResult getBedEnterResult() {
        return result;
    }

    /**
     * Bukkit reports a non-OK result as cancelled by default; here only setCancelled(true) does.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
