/*
 * Drains Rug's queue one coin at a time. run takes the next coin and waits out any Jupiter
 * cool-down. notifyDone then frees the pool, answers every waiting caller and schedules the next
 * step 1.3 seconds later.
 */
package app.raldaria.preview;

import java.util.List;

/** The drain step of Rug's queue, reused for every coin. */
class ScanStep implements Runnable {
    @Override
    public void run() {
        Object[] next = Rug.queue().poll();
        // An empty queue ends the drain, and the next Rug.deep call starts it again.
        if (next == null) { Rug.stopPumping(); return; }
        final Coin c = (Coin) next[0];
        // Wait out Jupiter's rate-limit cool-down before the next scan.
        long wait = Math.max(0, Rug.jupCooldownUntil() - System.currentTimeMillis());
        Net.MAIN.postDelayed(new RunDispatcher(11, c), wait);
    }
    public static void startScan(final Coin c) {
        Rug.scanCoin(c, new RugVerdictHandler(c));
    }
    public static void notifyDone(Coin c, Rug.Verdict v) {
        Rug.queued().remove(c.pool);
        List<Rug.Done> w = Rug.waiting().remove(c.pool);
        if (w != null) for (Rug.Done d : w) d.done(v);
        Net.MAIN.postDelayed(Rug.step(), 1300);
    }
}
