/*
 * Runs one step of a main-thread pump that fetches price charts for queued tokens, one request
 * about every 170 ms. Each job is {mint, listing time, weak reference to a Spark view}. A result
 * less than 90 seconds old is reused with no network call. A failed request pauses the whole pump
 * for three seconds, and a thin or unreadable reply puts that mint on a growing backoff. State is
 * shared through Look.Sparks: the at, held, keptAt and miss maps, coolUntil and the queue.
 */
package app.raldaria.preview;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

class Look$Sparks$1 implements Runnable {

    public Look$Sparks$1() {
    }

    @Override
    public void run() {
        // While a cooldown is active, the pump reposts itself for when the cooldown ends and takes
        // no job.
        long now = System.currentTimeMillis();
        if (now < Look.Sparks.getCoolUntil()) {
            Net.MAIN.postDelayed(this, Look.Sparks.getCoolUntil() - now);
            return;
        }
        Object[] job = Look.Sparks.getQueue().poll();
        if (job == null) {
            // An empty queue ends this run of the pump.
            Look.Sparks.finishPump();
            return;
        }
        String mint = (String) job[0];
        // Listing time in millis; 0 or less means unknown, and a full-length chart is then used.
        long listed = (long) job[1];
        @SuppressWarnings("unchecked")
        WeakReference<Look.Spark> ref = (WeakReference<Look.Spark>) job[2];

        // at also holds backoff stamps, so a mint in backoff takes this branch. It reuses held
        // data if there is any, and otherwise skips the mint.
        Long doneAt = Look.Sparks.getAt().get(mint);
        // Asked within the last 90 seconds: reuse what is held.
        if (doneAt != null && now - doneAt < 90000) {
            Look.Spark v = ref.get();
            if (v != null && Look.Sparks.getHeld().get(mint) != null) {
                v.set(Look.Sparks.getHeld().get(mint));
            }
            Net.MAIN.post(this);
            return; // No spacing: nothing hit the network.
        }
        if (ref.get() == null) { // Scrolled off while it waited.
            Net.MAIN.post(this);
            return;
        }

        // Fit the chart window to the token's own age.
        long span = listed > 0 ? Math.max(0, now - listed) : Long.MAX_VALUE;
        String resolution; int candles;
        if (span < 2 * 60 * 60_000L) {
            resolution = "1_MINUTE";
            // For a token listed 30 minutes ago, span is 1,800,000 ms, giving 31 one-minute
            // candles. The count is kept between 2 and 120.
            candles = (int) Math.min(120, Math.max(2, span / 60_000 + 1));
        } else if (span < 8 * 60 * 60_000L) {
            resolution = "5_MINUTE";
            // Listed 5 hours ago gives 18,000,000 / 300,000 + 1 = 61 five-minute candles, at most
            // 96.
            candles = (int) Math.min(96, span / 300_000 + 1);
        } else {
            resolution = "15_MINUTE";
            candles = 96;
        }
        // Snap to minute boundaries: equal requests across scrolls and clones
        // collapse onto one URL.
        long window = (now / 60_000 + 1) * 60_000L;

        // The time is recorded before the request goes out, so the same mint queued again soon
        // after is treated as recent.
        Look.Sparks.getAt().put(mint, now);
        Net.get(new StringBuilder("https://datapi.jup.ag/v2/charts/")
                .append(mint).append("?interval=").append(resolution)
                .append("&to=").append(window).append("&candles=").append(candles)
                .append("&type=price").toString(),
                null, new DoneDispatcher4(mint, ref, span, 1));
        // Requests are spaced 170 ms apart; only the branches that make no network call post again
        // at once.
        Net.MAIN.postDelayed(this, 170);
    }

    /** The chart answer for one mint (DoneDispatcher4 kind 1); span is the token's age, which sets the retry wait. */
    static void storeCandles(String mint, WeakReference ref, long span, String body, Exception e) {
        if (body == null) {
            // The request failed: forget it and pause all chart
            // requests for three seconds.
            Look.Sparks.getAt().remove(mint);
            Look.Sparks.setCoolUntil(System.currentTimeMillis() + 3000);
            return;
        }
        try {
            JSONArray cs = new JSONObject(body).getJSONArray("candles");
            // Lead with the first candle's open when there is one.
            double first = cs.length() > 0
                    ? cs.getJSONObject(0).optDouble("open", Double.NaN) : Double.NaN;
            boolean open = first > 0;
            // One more slot is kept when a first open exists. Three candles with an
            // open give four points: the open, then three closes.
            double[] v = new double[cs.length() + (open ? 1 : 0)];
            if (open) v[0] = first;
            for (int i = 0; i < cs.length(); i++) {
                v[i + (open ? 1 : 0)] = cs.getJSONObject(i).getDouble("close");
            }
            // A chart with fewer than two points is treated the same as a parse
            // failure.
            if (v.length >= 2) {
                Look.Sparks.getHeld().put(mint, v);
                Look.Sparks.getKeptAt().put(mint, System.currentTimeMillis());
                Look.Sparks.scheduleTrim();
                Look.Sparks.scheduleSave();
                Look.Spark sv = (Look.Spark) ref.get();
                if (sv != null) sv.set(v);
                // Success clears the miss count.
                Look.Sparks.getMiss().remove(mint);
            } else {
                throw new Exception("thin");
            }
        } catch (Exception failed) {
            // Back off, doubling with each miss, up to 30 seconds.
            int miss = Look.Sparks.getMiss().containsKey(mint)
                    ? Look.Sparks.getMiss().get(mint) : 0;
            Look.Sparks.getMiss().put(mint, miss + 1);
            // Tokens younger than five minutes retry sooner.
            long base = span < 5 * 60_000L ? 5000 : 10000;
            long back = Math.min(30000, base << Math.min(miss, 3));
            // Dating the stamp back by 90 seconds minus the wait makes the reuse check
            // skip the mint until the wait ends. Miss 0 waits 10 s, miss 1 waits 20 s,
            // and miss 2 and beyond are capped at 30 s.
            Look.Sparks.getAt().put(mint, System.currentTimeMillis() - 90000 + back);
        }
    }
}
