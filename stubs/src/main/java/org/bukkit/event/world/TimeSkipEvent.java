// Stand-in for the Bukkit API: only the members TimeCycleWorld and the stand-in server call.
package org.bukkit.event.world;

import org.bukkit.event.Cancellable;

public class TimeSkipEvent implements Cancellable {
    public enum SkipReason {
        COMMAND, CUSTOM, NIGHT_SKIP
    }

    private final SkipReason reason;
    private boolean cancelled;

    public TimeSkipEvent(SkipReason reason) {
        this.reason = reason;
    }

    public SkipReason getSkipReason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
