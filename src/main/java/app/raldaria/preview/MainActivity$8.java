/*
 * A once-a-second tick that first runs the activity's away check, then prunes stale row and label
 * bookkeeping, then repaints each visible coin row from live chain data. It backs off to 500 ms
 * while the user is touching or has just scrolled, so rows aren't rewritten under a moving list.
 * Coins from visible rows, plus any added by heldTick, have their exits and buy orders checked
 * (Exits.check, Orders.check) and are handed to ChainLive.watch at the end.
 * seenPrice keeps each pool's last painted price so the next tick can flash the row up or down.
 */
package app.raldaria.preview;

import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

class MainActivity$8 implements Runnable {
    final MainActivity activity;

    public MainActivity$8(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * True when the view has no window attached, whether or not it still has a parent.
     */
    public static boolean isDetached(TextView view) {
        return notAttached(view);
    }

    private static boolean notAttached(TextView view) {
        return !view.isAttachedToWindow();
    }

    @Override public void run() {
        // A throw from awayWatch is swallowed and awayBusy is reset, so the tick still goes on to
        // paint rows.
        try { activity.awayWatch(); } catch (Exception ignored) { activity.awayBusy = false; }

                // don't repaint rows while the finger is down or within 400ms of the last scroll
                if (activity.fingerDown || SystemClock.uptimeMillis() - activity.scrolledAt < 400) {
                    Net.MAIN.postDelayed(this, 500); return; // retry sooner
                }
                // drop rowRefs entries whose view is gone before repainting
                Iterator<View> rit = activity.rowRefs.keySet().iterator();
                // A row survives if it is attached to a window or still in the window's tree (one
                // built before the first frame); a row whose list or tab was taken off drops out.
                // Removing through the iterator is what allows entries to be dropped while walking
                // the key set.
                while (rit.hasNext()) { View v = rit.next(); if (v == null || (!v.isAttachedToWindow() && v.getRootView() != activity.getWindow().getDecorView())) rit.remove(); }
                if (activity.flashLabels.size() > 150) activity.flashLabels.removeIf(new KindPredicate(1)); // drop detached labels
                if (activity.seenPrice.size() > 3000) activity.seenPrice.clear(); // keep the cache bounded
                // coins handed to ChainLive.watch after the loop
                java.util.List<Coin> watch = new java.util.ArrayList<>();
                // refresh held prices first; repaint the worth when they moved
                if (activity.heldTick(watch)) activity.liveWorth();
                // Walks a snapshot of the entries, so changes to rowRefs during the paint don't
                // break the loop.
                for (Map.Entry<View, MainActivity.RowRef> e : new ArrayList<>(activity.rowRefs.entrySet())) {
                    View row = e.getKey(); MainActivity.RowRef rr = e.getValue();
                    if (row == null || rr == null || rr.coin == null || !row.isShown()) continue;
                    if (!row.getGlobalVisibleRect(activity.liveRect)) continue; // scrolled off → skip the paint
                    Coin c = rr.coin;
                    // A coin is watched as soon as its row is on screen, even when apply reports
                    // no update.
                    watch.add(c);
                    if (!ChainLive.apply(c)) continue; // no live update for this coin
                    Motion.rollText(rr.mv, Ui.pct(c.change), 0);
                    rr.mv.setTextColor(Ui.moveColor(c.change));
                    if (rr.sp != null && !Double.isNaN(c.change)) {
                        int tint = c.change < 0 ? Ui.RED : Ui.GREEN;
                        // Invalidates only when the tint flips, so the sparkline doesn't redraw on
                        // every tick.
                        if (rr.sp.force != tint) { rr.sp.force = tint; rr.sp.invalidate(); }
                    }
                    Motion.rollText(rr.mc, activity.mcText(c), 0);
                    if (rr.px != null) Motion.rollText(rr.px, Ui.price(c.price), 0);
                    // keep the row sized to its contents each tick
                    activity.fitRow(row, rr);
                    if (c.pool != null && !Double.isNaN(c.price)) { // move-to-move tick flash
                        Double prev = activity.seenPrice.put(c.pool, c.price);
                        // Worked example: with prev 2.0000 the threshold is 0.0002, so 2.0001
                        // doesn't flash but 2.0003 flashes up. When prev is 0 the threshold is 0,
                        // so any change flashes.
                        if (prev != null && !prev.isNaN() && Math.abs(c.price - prev) > Math.abs(prev) * 0.0001) // filter float round-trip jitter
                            Motion.rowFlash(row, c.price > prev);
                    }
                }
                // exits and buy orders on the coins just priced fire while the app is open
                ActivityBridge fired = new ActivityBridge(activity, 0);
                for (Coin c : watch) { Exits.check(activity, c, fired); Orders.check(activity, c, fired); }
                if (!watch.isEmpty()) ChainLive.watch(watch);
                // This is the normal cadence. The early return above takes the 500 ms path and
                // skips ChainLive.watch for that tick.
                Net.MAIN.postDelayed(this, 1_000);
            
    }

}
