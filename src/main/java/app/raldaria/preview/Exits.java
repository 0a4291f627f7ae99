/*
 * Stores one exit rule per pool as a JSON string in the "exits" SharedPreferences, then checks
 * those rules against live prices. check loads a pool's rule and asks hit whether a price has
 * reached a ladder step, the take-profit or the stop-loss. A step goes to step, which sells a
 * share or alerts, advances the ladder, and saves or clears the rule. tp and sl are handled inline
 * and always clear the rule. put and get are the only code that converts between Rule and stored
 * JSON. ladder validates user input into the steps array put stores, and next cycles the TP and SL
 * menus.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Take-profit / stop-loss rules and sell ladders, stored locally and keyed by
// pool. A practice rule sells in the practice book when it hits; a live rule
// only posts an alert, because a real sell needs the user's swipe.
final class Exits {
    private Exits() {}

    // A rule set on one position. Targets are percentages off `base`, the
    // entry price. `live` marks a rule on a real position: when it fires it
    // only posts an alert.
    public static final class Rule {
        String pool, mint, symbol, image;
        double base;          // entry price the percentages are measured from
        int tpPct;            // 0 = no take-profit
        int slPct;            // 0 = no stop-loss
        boolean live, away, pending;

        // === The ladder ===
        //
        // steps[i] = [priceMultiple, pctOfPosition]. Every step sells, so the
        // percents are shares of the original position and total 100.
        JSONArray steps;
        int done;             // how many steps have fired
        int left = 100;       // % of the ORIGINAL position still unsold

        /**
         * An empty stored array is turned to null by get, so this and steps.length() agree on
         * whether a ladder exists.
         */
        public boolean hasLadder() { return steps != null && steps.length() > 0; }
        /**
         * Stays open until done reaches the step count; each fired step raises done by one.
         */
        public boolean ladderOpen() { return hasLadder() && done < steps.length(); }

        // Each returns zero on a missing or malformed element.
        public int stepCount() { return steps == null ? 0 : steps.length(); }
        /**
         * Element 1 of a step is its percent of the original position.
         */
        public int stepPct(int i) { JSONArray s = steps == null ? null : steps.optJSONArray(i); return s == null ? 0 : s.optInt(1, 0); }
        /**
         * Element 0 of a step is its multiple of base.
         */
        public double stepX(int i) { JSONArray s = steps == null ? null : steps.optJSONArray(i); return s == null ? 0 : s.optDouble(0, 0); }

        // Price of the NEXT unfired ladder step, or of the take-profit when
        // there is no ladder; NaN when there is nothing left to hit.
        public double tpPrice() {
            // Example: base 0.002, steps 3x, 6x, 10x and done 1 give 0.002 * 6 = 0.012. A tpPct of
            // 50 without a ladder gives base * 1.5.
            if (hasLadder()) return ladderOpen() ? base * stepX(done) : Double.NaN;
            return tpPct > 0 ? base * (1 + tpPct / 100.0) : Double.NaN;
        }

        /**
         * Example: slPct 30 gives base * 0.7. A stop is kept even after a ladder finishes.
         */
        public double slPrice() { return slPct > 0 ? base * (1 - slPct / 100.0) : Double.NaN; }

        // "3x · 6x · 10x"
        public String ladderText() {
            if (!hasLadder()) return "";
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < stepCount(); i++) {
                if (s.length() > 0) s.append(" · ");
                double x = stepX(i);
                // Whole multiples print without a decimal part: 3.0 prints as "3" and 2.5 prints
                // as "2.5".
                s.append(x == Math.rint(x) ? String.valueOf((long) x) : String.valueOf(x)).append('x');
            }
            return s.toString();
        }
    }

    public static SharedPreferences prefs(Context c) {
        // Every key in this store is a pool, so pools returns all stored rules.
        return c.getSharedPreferences("exits", Context.MODE_PRIVATE);
    }

    public static List<String> pools(Context c) {
        ArrayList<String> out = new ArrayList<>();
        for (String k : prefs(c).getAll().keySet()) out.add(k);
        return out;
    }

    /**
     * Returns null when the pool has no rule or its JSON cannot be parsed.
     */
    public static Rule get(Context c, String pool) {
        try {
            String raw = prefs(c).getString(pool, null);
            if (raw == null) return null;
            JSONObject o = new JSONObject(raw);
            Rule r = new Rule();
            r.pool = pool;
            r.mint = o.optString("mint");
            r.symbol = o.optString("symbol");
            r.image = o.optString("image");
            r.base = o.optDouble("base");
            r.tpPct = o.optInt("tp");
            r.slPct = o.optInt("sl");
            r.live = o.optBoolean("live");
            r.away = o.optBoolean("away");
            r.pending = o.optBoolean("pending");
            r.steps = o.optJSONArray("steps");
            // put writes done and left only with a ladder, so rules without one read back as 0 and
            // 100.
            r.done = o.optInt("done", 0);
            r.left = o.optInt("left", 100);
            if (r.steps != null && r.steps.length() == 0) r.steps = null;
            return r;
        } catch (Exception e) {
            return null;
        }
    }

    public static void put(Context c, Rule r) {
        // Arming a take-profit replaces any ladder and resets its progress.
        if (r.tpPct > 0) { r.steps = null; r.done = 0; r.left = 100; }
        // A rule with no take-profit, no stop-loss and no open ladder is removed.
        if (r.tpPct <= 0 && r.slPct <= 0 && !r.ladderOpen()) {
            prefs(c).edit().remove(r.pool).apply();
            return;
        }
        try {
            JSONObject o = new JSONObject()
                    .put("mint", r.mint == null ? "" : r.mint)
                    .put("symbol", r.symbol)
                    .put("image", r.image == null ? "" : r.image)
                    .put("base", r.base)
                    .put("tp", r.tpPct)
                    .put("sl", r.slPct)
                    .put("live", r.live)
                    .put("away", r.away)
                    .put("pending", r.pending);
            // Ladder progress is saved with the steps, so a partly run ladder resumes at the same
            // step after a reload.
            if (r.hasLadder()) o.put("steps", r.steps).put("done", r.done).put("left", r.left);
            prefs(c).edit().putString(r.pool, o.toString()).apply();
        } catch (Exception ignore) {}
    }

    public static void clear(Context c, String pool) {
        prefs(c).edit().remove(pool).apply();
    }

    // ---- Evaluation ----

    public interface Fired { void fired(Rule r, String kind /*tp|sl|step*/, Coin coin); }

    // Fires the coin's rule if its price has hit a target. An open ladder is
    // drained here, up to four steps a call, while practice steps keep selling.
    public static void check(Context context, Coin coin, Fired listener) {
        // Loads the rule fresh from storage on every call, so a rule cleared elsewhere is never
        // fired.
        if (coin == null || coin.pool == null) return;
        // A coin that is already being sold is left alone.
        if (ChainLive.settling(coin)) return;
        Rule r = get(context, coin.pool);
        // Away handling applies only to live rules flagged away, and only while Away.active
        // reports true.
        boolean away = r != null && r.live && r.away && Away.active(context);
        // In that case only ladder steps may proceed; a plain take-profit or stop-loss is not
        // fired or cleared.
        if (away && !r.ladderOpen()) return;
        String kind = hit(r, coin.price);
        if (kind == null || (away && !"step".equals(kind))) return;
        if ("step".equals(kind)) {
            // A fast move can clear several steps in one tick; bounded so a
            // ladder cannot spin here.
            for (int i = 0; i < 4 && r != null && "step".equals(hit(r, coin.price)); i++) {
                int d0 = r.done;
                step(context, r, coin, listener);
                if (r.live || r.done == d0) return; // live steps wait for a swipe; nothing sold, stop
                // step saved or cleared the rule, so it is reloaded. A cleared rule comes back
                // null and the loop ends.
                r = get(context, coin.pool);
            }
            return;
        }
        String name = r.symbol != null && !r.symbol.isEmpty() ? r.symbol : coin.symbol;
        String what = "tp".equals(kind) ? "Take-profit" : "Stop-loss";
        // A practice take-profit or stop-loss sells the whole position (share 1.0).
        if (!r.live) {
            Book book = Book.shared(context);
            Book.Pos pos = book.pos.get(coin.pool);
            // With no practice position, the rule is cleared without an alert, but the listener
            // below is still called.
            if (pos != null) {
                double cost = pos.cost;
                if (coin.symbol == null || coin.symbol.isEmpty()) coin.symbol = pos.symbol;
                // A non-null result from sell returns before alerting or clearing, so the rule
                // stays stored and is checked again on a later call.
                if (book.sell(coin, 1.0) != null) return;
                // Reads the newest trade's pnl as the result of the sale just made.
                double pnl = book.trades.isEmpty() ? 0 : book.trades.get(0).pnl;
                Alerts.post(context, "moves", what + " hit: sold " + name,
                        "Sold all your " + name + " at " + Ui.price(coin.price) + " for " + Ui.signedMoney(pnl)
                                + (cost > 0 ? " (" + Ui.pct(pnl / cost * 100.0) + ")" : "") + ". Practice money.",
                        coin.pool);
            }
            clear(context, coin.pool);
        } else {
            // The rule is cleared before the alert, so a live target alerts once rather than on
            // every later price tick.
            clear(context, coin.pool);
            Alerts.post(context, "rug", what + " hit on " + name,
                    name + " is at " + Ui.price(coin.price) + ". Open Raldaria to sell it; it needs your swipe.",
                    coin.pool);
        }
        // The listener runs for practice and live alike, with the rule as it was before clearing.
        if (listener != null) listener.fired(r, kind, coin);
    }

    // The rule's price has been hit. Returns "step"/"tp"/"sl" or null.
    public static String hit(Rule r, double price) {
        // A missing rule, a NaN or non-positive price, or a non-positive base never fires.
        if (r == null || Double.isNaN(price) || price <= 0 || r.base <= 0) return null;
        // An open ladder is tested before the stop, so a price at the next step's target is
        // reported as "step".
        if (r.ladderOpen() && price >= r.tpPrice()) return "step";
        // A finished ladder has no target to hit, but its stop still guards
        // the unsold remainder.
        if (!r.hasLadder() && r.tpPct > 0 && price >= r.tpPrice()) return "tp";
        // Example: base 1.0 and slPct 30 put the stop at 0.7, so a price of 0.69 returns "sl".
        if (r.slPct > 0 && price <= r.slPrice()) return "sl";
        return null;
    }

    public static void step(Context context, Rule r, Coin coin, Fired listener) {
        int stepIdx = r.done;
        int total = r.stepCount();
        // The step at the final index counts as last, as does any index past it.
        boolean lastStep = stepIdx >= total - 1;
        int pct = r.stepPct(stepIdx);
        double x = r.stepX(stepIdx);
        String name = r.symbol != null && !r.symbol.isEmpty() ? r.symbol : coin.symbol;
        String title = (x == Math.rint(x) ? String.valueOf((long) x) : String.valueOf(x)) + "x";
        String label = "Step " + (stepIdx + 1) + " of " + total + " (" + title + ")";
        if (!r.live) {
            Book book = Book.shared(context);
            Book.Pos pos = book.pos.get(coin.pool);
            if (pos == null) { clear(context, coin.pool); return; } // nothing held, nothing to sell
            if (coin.symbol == null || coin.symbol.isEmpty()) coin.symbol = pos.symbol;
            // Step percents are shares of the original position, so the part of
            // what is left to sell is pct / left. The last step sells all that
            // remains.
            double share = lastStep ? 1.0 : Math.min(1.0, pct / (double) Math.max(1, r.left));
            // As in check, a non-null sell result returns before done advances, so the same step
            // is tried again later.
            if (book.sell(coin, share) != null) return;
            double pnl = book.trades.isEmpty() ? 0 : book.trades.get(0).pnl;
            Alerts.post(context, "moves", label + ": sold " + (lastStep ? "the rest of your " : pct + "% of your ") + name,
                    "At " + Ui.price(coin.price) + " for " + Ui.signedMoney(pnl) + "."
                            + (lastStep ? " That was the last step." : " " + (total - stepIdx - 1) + " to go.") + " Practice money.", coin.pool);
        } else {
            // A real sell needs the user's swipe, so a live step only alerts.
            Alerts.post(context, "rug", label + " on " + name,
                    name + " is at " + Ui.price(coin.price) + ": time to sell "
                            + (lastStep ? "the rest" : pct + "%") + ". Open Raldaria to sell; it needs your swipe.", coin.pool);
        }
        // A live step advances here too, even though nothing was sold; check stops its loop on
        // live rules for that reason.
        r.done = stepIdx + 1;
        r.left = Math.max(0, r.left - (lastStep ? r.left : pct));
        // A finished ladder is removed unless it is live and still has a stop
        // on the remainder.
        if (!r.ladderOpen() && !(r.live && r.slPct > 0)) clear(context, coin.pool);
        else put(context, r);
        if (listener != null) listener.fired(r, "step", coin);
    }

    // ---- The ladder, as DATA ----
    //
    // Builds ladder steps from price multiples and percents: 2 to 4 steps,
    // multiples rising above 1x and at most 1000x. The last step owns the
    // remainder, so the percents total 100. Returns the JSONArray to store,
    // or null for "this is not a ladder".

    public static JSONArray ladder(double[] x, int[] pct) {
        // Only 2 to 4 steps are accepted, with one percent per multiple.
        if (x == null || pct == null || x.length != pct.length || x.length < 2 || x.length > 4) return null;
        JSONArray steps = new JSONArray();
        double lastX = 1;
        int sum = 0;
        try {
            for (int i = 0; i < x.length; i++) {
                // Each multiple must be strictly above the previous one, starting from 1x, so the
                // first must exceed 1. The comparison is negated, so NaN is rejected too.
                if (!(x[i] > lastX) || x[i] > 1000) return null;
                boolean last = i == x.length - 1;
                // The last entry of pct is ignored; that step takes 100 minus the earlier
                // percents. Example: x {3, 6, 10} and pct {40, 30, 0} give
                // [[3,40],[6,30],[10,30]].
                int p = last ? 100 - sum : pct[i];
                if (p < 1 || (!last && p > 99)) return null;
                if (!last) sum += p;
                // Earlier steps must leave at least 1% for the last step. Example: 60 then 40 is
                // rejected.
                if (sum >= 100) return null;
                steps.put(new JSONArray().put(x[i]).put(p));
                lastX = x[i];
            }
        } catch (Exception e) { return null; }
        return steps;
    }

    // Next value in a cycle. A value not in the menu goes to menu[1].
    public static int next(int[] menu, int current) {
        // Wraps at the end: in TP, 500 goes to 0. Needs a menu of at least two entries, because of
        // the fallback below.
        for (int i = 0; i < menu.length; i++) if (menu[i] == current) return menu[(i + 1) % menu.length];
        return menu[1];
    }

    // Menus in percent; 0 = none.
    static final int[] TP = {0, 25, 50, 100, 200, 500};
    /**
     * Stop-loss percents are measured below base; 75 puts the stop at a quarter of the entry
     * price.
     */
    static final int[] SL = {0, 15, 30, 50, 75};
}
