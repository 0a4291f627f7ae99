/*
 * Wraps a list and an int so one Runnable can hand the list to one of three static handlers,
 * chosen by the kind value.
 */
package app.raldaria.preview;

import java.util.ArrayList;

public final class ListTask implements Runnable {
    public final int kind;
    public final ArrayList items;
    public ListTask(ArrayList items, int kind) { this.kind = kind; this.items = items; }
    @Override public final void run() {
        switch (kind) {
            case 0 -> ChainLive.onItemsReady(items);
            case 1 -> ChainLive.onItemsUpdated(items);
            default -> MainActivity.runCoinFigures(items);
        }
    }
}
