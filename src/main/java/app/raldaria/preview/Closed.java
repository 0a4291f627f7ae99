/*
 * Turns trade history into closed round-trip summaries, from either the local Book (fromBook) or
 * server JSON rows (fromServer). Each summary totals cost and pnl and keeps parallel, time-sorted
 * lists of buy legs and sell legs. toCard turns one summary into card JSON: it derives per-unit
 * entry and exit prices when units are known and lists the legs when there is more than one buy or
 * sell. Both builders sort parts through sortParts and return the list newest close first.
 */
package app.raldaria.preview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Closed {
    boolean real;
    /**
     * buyAt and buyUsd share an index, as do sellAt, sellBack and sellPnl. Code that appends to
     * one list must append to its partners, and sortPair reorders them together.
     */
    final List<Long> buyAt = new ArrayList<Long>();
    final List<Double> buyUsd = new ArrayList<Double>();
    final List<Long> sellAt = new ArrayList<Long>();
    final List<Double> sellBack = new ArrayList<Double>();
    final List<Double> sellPnl = new ArrayList<Double>();
    long opened;
    long closed;
    /**
     * cost is the money put in and pnl the total profit, so with cost 100 and pnl -20, back()
     * gives 80 and pct() gives -20.
     */
    double cost;
    double pnl;
    double units;
    /**
     * NaN means no price was recorded; toCard then leaves out the matching entry or exit key.
     */
    double entry0 = Double.NaN;
    double exit0 = Double.NaN;
    String symbol = "";
    String mint = "";
    String pool = "";
    /**
     * Set only by fromBook to the latest sell trade of the run; fold never sets it.
     */
    Book.Trade last;

    public Closed() {}

    public double back() { return cost + pnl; }
    /**
     * A zero or negative cost yields 0 rather than a division by zero.
     */
    public double pct() { return cost > 0 ? pnl / cost * 100.0 : 0.0; }

    /** card id: live or paper flag, the mint (or the pool when there is none) and the open time. */
    public String key() {
        // The time suffix keeps two trips on the same mint apart, e.g. "L|<mint>|<opened>".
        return (real ? "L|" : "P|") + (mint.isEmpty() ? pool : mint) + "|" + opened;
    }

    /** short label with the number of buys (at least one) and sells. */
    public String parts() {
        // A trip made only of sells still reads "1 buy", because toCard supplies a synthetic b0
        // leg in that case.
        int b = Math.max(1, buyAt.size()), s = sellAt.size();
        return b + (b == 1 ? " buy" : " buys") + " \u00b7 " + s + (s == 1 ? " sell" : " sells");
    }

    /** card JSON for this round trip; trips with several buys or sells also list their legs under "parts". */
    public JSONObject toCard() {
        JSONObject c = new JSONObject();
        try {
            c.put("id", key());
            c.put("symbol", symbol);
            if (!mint.isEmpty()) c.put("mint", mint);
            c.put("openedAt", opened);
            c.put("closedAt", closed);
            c.put("size", cost);
            c.put("pnl", pnl);
            c.put("pnlPct", pct());
            c.put("live", real);
            // With cost 100, pnl 20 and 50 units, entry is 2.0 and exit is 120 / 50 = 2.4.
            if (units > 0 && cost > 0) {
                c.put("units", units);
                c.put("entry", cost / units);
                c.put("exit", back() / units);
            } else {
                // without units, fall back to the recorded prices
                if (!Double.isNaN(entry0)) c.put("entry", entry0);
                if (!Double.isNaN(exit0)) c.put("exit", exit0);
            }
            // more than one buy or sell: list each leg
            int B = buyAt.size(), S = sellAt.size();
            if (B > 1 || S > 1) {
                JSONArray parts = new JSONArray();
                // The legs are sorted ascending, so the last element is the final sell and the
                // first is the earliest buy.
                long closeAt = S > 0 ? sellAt.get(S - 1) : closed;
                long openAt = B > 0 ? buyAt.get(0) : opened;
                // Every buy leg points at the final sell, e.g. three sells give "s2". With no
                // sells it falls back to "s0".
                String closeSig = "s" + Math.max(0, S - 1);
                if (B == 0) {
                    // no buys recorded: one buy leg carries the whole cost
                    parts.put(new JSONObject().put("openedAt", opened).put("size", cost)
                            .put("entrySignature", "b0").put("closedAt", closeAt)
                            .put("signature", closeSig).put("pnl", 0));
                }
                double usdSum = 0;
                for (double u : buyUsd) usdSum += u;
                // Rescales the buy amounts so the legs add up to cost. For example, buys of 40 and
                // 60 against a cost of 90 give scale 0.9 and legs of 36 and 54.
                double scale = usdSum > 0 && cost > 0 ? cost / usdSum : 1.0;
                for (int i = 0; i < B; i++)
                    parts.put(new JSONObject().put("openedAt", buyAt.get(i)).put("size", buyUsd.get(i) * scale)
                            .put("entrySignature", "b" + i).put("closedAt", closeAt)
                            .put("signature", closeSig).put("pnl", 0));
                // Sell legs carry size 0 and their own pnl, so summing the legs gives the cost
                // from the buys and the pnl from the sells.
                for (int i = 0; i < S; i++)
                    parts.put(new JSONObject().put("openedAt", openAt).put("size", 0)
                            .put("entrySignature", "b0")
                            .put("closedAt", sellAt.get(i)).put("signature", "s" + i)
                            .put("pnl", sellPnl.get(i)));
                c.put("parts", parts);
            }
        } catch (Exception ignored) {}
        return c;
    }

    /** folds the server rows of one round trip into a single entry: buys merge by open time, sells by signature. */
    private static Closed fold(List<JSONObject> rs) {
        Closed m = new Closed();
        // opened starts at the maximum so the first min() takes a real time. closed starts at 0,
        // so max() picks the latest close.
        m.real = true; m.opened = Long.MAX_VALUE;
        Map<Long, Integer> buyIdx = new HashMap<Long, Integer>();
        Map<String, Integer> sellIdx = new HashMap<String, Integer>();
        for (JSONObject r : rs) {
            // A missing size or pnl counts as zero rather than spreading NaN into the totals.
            double sz = Clans.num(r, "size_usd"); if (Double.isNaN(sz)) sz = 0;
            double p = Clans.num(r, "pnl_usd"); if (Double.isNaN(p)) p = 0;
            long o = Sync.at(r.optString("opened_at")), c = Sync.at(r.optString("closed_at"));
            if (!word(r, "symbol").isEmpty()) m.symbol = word(r, "symbol");
            if (!word(r, "mint").isEmpty()) m.mint = word(r, "mint");
            m.cost += sz; m.pnl += p;
            double u = Clans.num(r, "units");
            if (!Double.isNaN(u) && u > 0) m.units += u;
            // keep the recorded USD prices
            double e = Clans.num(r, "entry_usd"), x = Clans.num(r, "exit_usd");
            // These comparisons use m.opened and m.closed before the update below, so they see the
            // extremes of the earlier rows. The first positive entry price wins through the NaN
            // test.
            if (!Double.isNaN(e) && e > 0 && (Double.isNaN(m.entry0) || o < m.opened)) m.entry0 = e;  // earliest
            if (!Double.isNaN(x) && x > 0 && c >= m.closed) m.exit0 = x;                              // latest
            m.opened = Math.min(m.opened, o); m.closed = Math.max(m.closed, c);
            Integer bi = buyIdx.get(o);
            if (bi == null) { buyIdx.put(o, m.buyAt.size()); m.buyAt.add(o); m.buyUsd.add(sz); }
            else m.buyUsd.set(bi, m.buyUsd.get(bi) + sz);        // rows with the same open time are one buy
            // Rows without a signature are keyed by close time, so unsigned rows closing at the
            // same moment merge into one sell.
            String sig = word(r, "signature"); if (sig.isEmpty()) sig = "t" + c;
            Integer si = sellIdx.get(sig);
            if (si == null) {
                sellIdx.put(sig, m.sellAt.size()); m.sellAt.add(c);
                m.sellBack.add(sz + p); m.sellPnl.add(p);
            } else {
                m.sellBack.set(si, m.sellBack.get(si) + sz + p);
                m.sellPnl.set(si, m.sellPnl.get(si) + p);
            }
        }
        // Server rows carry no pool, so key() falls back to the mint; both are empty if no row had
        // a mint.
        m.pool = m.mint;
        sortParts(m);
        return m;
    }

    private static void sortPair(List<Long> times, List<Double> amounts, List<Double> pnls) {
        // Sorting an index array applies one permutation to all the parallel lists. Arrays.sort on
        // objects is stable, so equal times keep their insertion order.
        Integer[] order = new Integer[times.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, new SortComparator2(1, times));
        List<Long> nextTimes = new ArrayList<Long>();
        List<Double> nextAmounts = new ArrayList<Double>();
        List<Double> nextPnls = new ArrayList<Double>();
        for (int index : order) {
            nextTimes.add(times.get(index)); nextAmounts.add(amounts.get(index));
            // pnls is null for buys, which have no per-leg pnl list.
            if (pnls != null) nextPnls.add(pnls.get(index));
        }
        times.clear(); times.addAll(nextTimes); amounts.clear(); amounts.addAll(nextAmounts);
        if (pnls != null) { pnls.clear(); pnls.addAll(nextPnls); }
    }

    private static void sortParts(Closed closed) {
        sortPair(closed.buyAt, closed.buyUsd, null);
        sortPair(closed.sellAt, closed.sellBack, closed.sellPnl);
    }

    private static String word(JSONObject o, String k) {
        // isNull is also true for a missing key, so both cases yield an empty string.
        return o.isNull(k) ? "" : o.optString(k, "");
    }

    /** groups the book's live or paper trades by pool into round trips: buys accumulate, and a run
     *  closes on a full exit or when at most 0.5% of its peak units is left. */
    public static List<Closed> fromBook(Book book, boolean real) {
        List<Book.Trade> ts = new ArrayList<Book.Trade>();
        for (Book.Trade t : book.trades)
            if (t != null && t.side != null && t.side.startsWith("live-") == real) ts.add(t);
        // List.sort is stable, so trades with the same time keep their book order.
        ts.sort(new ComparatorDispatcher(10));
        LinkedHashMap<String, List<Book.Trade>> byPool = new LinkedHashMap<String, List<Book.Trade>>();
        for (Book.Trade t : ts) {
            // Grouping key is the mint, else the pool, else "s:" plus the symbol. The insertion
            // order is later overridden by the final sort.
            String k = t.mint != null && !t.mint.isEmpty() ? t.mint : (t.pool != null ? t.pool : "");
            if (k.isEmpty()) k = "s:" + t.symbol;
            List<Book.Trade> rows = byPool.get(k);
            if (rows == null) { rows = new ArrayList<Book.Trade>(); byPool.put(k, rows); }
            rows.add(t);
        }
        List<Closed> out = new ArrayList<Closed>();
        for (List<Book.Trade> rows : byPool.values()) {
            Closed m = null;
            // fracLeft is the units still held and shoulder is the peak held during the run. For
            // example, buying 100 units and selling 99.6 leaves 0.4, which is at most 0.5 (0.5% of
            // 100), so the run closes.
            double fracLeft = 0, shoulder = 0;
            boolean sold = false;
            for (Book.Trade t : rows) {
                if (t.side.endsWith("buy")) {
                    // a buy after the run was sold down to nothing starts a new round trip
                    if (m != null && sold && fracLeft <= 1e-12) {
                        emit(out, m); m = null;
                    }
                    if (m == null) { m = start(t, real); fracLeft = 0; shoulder = 0; sold = false; }
                    m.buyAt.add(t.at); m.buyUsd.add(t.usd);
                    if (t.price > 0 && Double.isNaN(m.entry0)) m.entry0 = t.price;
                    fracLeft += Math.max(0, t.units);
                    shoulder = Math.max(shoulder, fracLeft);
                } else {
                    // A sell with no open run starts one; emit then dates it from its first sell.
                    if (m == null) { m = start(t, real); fracLeft = 0; shoulder = 0; }
                    // A sell of 120 USD with 20 pnl adds 100 to cost.
                    m.cost += t.usd - t.pnl; m.pnl += t.pnl;      // cost is the sold amount minus its pnl
                    m.units += Math.max(0, t.units);
                    if (t.price > 0) m.exit0 = t.price;           // latest sell price
                    m.sellAt.add(t.at); m.sellBack.add(t.usd); m.sellPnl.add(t.pnl);
                    m.closed = Math.max(m.closed, t.at);
                    m.last = t;
                    fracLeft = Math.max(0, fracLeft - Math.max(0, t.units));
                    sold = true;
                    // t.all closes the run even when the units are unknown. Otherwise the dust
                    // rule needs a positive peak.
                    if (t.all || (shoulder > 0 && fracLeft <= 0.005 * shoulder)) {
                        // fully sold or only dust left: the round trip is done
                        emit(out, m); m = null; sold = false; fracLeft = 0; shoulder = 0;
                    }
                }
            }
            // A partly sold run is still shown; emit drops a run that has no sells.
            if (m != null) emit(out, m);     // trades ran out mid-position; show what happened
        }
        out.sort(new ComparatorDispatcher(9));
        return out;
    }

    private static void emit(List<Closed> out, Closed m) {
        if (m.sellAt.isEmpty()) return;      // an unsold open
        // The trades were sorted by time beforehand, so the first sell is the earliest.
        if (m.buyAt.isEmpty()) m.opened = m.sellAt.get(0);
        sortParts(m);
        out.add(m);
    }

    private static Closed start(Book.Trade t, boolean real) {
        Closed m = new Closed();
        m.real = real;
        // "?" stands in for a missing symbol on the card.
        m.symbol = t.symbol != null ? t.symbol : "?";
        m.mint = t.mint != null ? t.mint : "";
        m.pool = t.pool != null ? t.pool : m.mint;
        m.opened = t.at;
        return m;
    }

    /** folds server closed rows into round trips: rows are grouped by mint (or symbol), sorted by
     *  open time, and a row opening within a second of the run's latest close joins that run. */
    public static List<Closed> fromServer(JSONArray rows) {
        // only rows with both an open and a close time count
        List<JSONObject> trips = new ArrayList<JSONObject>();
        if (rows != null) for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.optJSONObject(i);
            // Rows whose open or close time Sync.at yields as zero or less are skipped.
            if (r != null && Sync.at(r.optString("opened_at")) > 0
                    && Sync.at(r.optString("closed_at")) > 0) trips.add(r);
        }
        Map<String, List<JSONObject>> rows2 = new HashMap<String, List<JSONObject>>();
        for (JSONObject r : trips) {
            // The symbol is upper-cased with Locale.US so that case variants share a group;
            // fromBook uses the symbol as given.
            String k = word(r, "mint"); if (k.isEmpty()) k = "s:" + word(r, "symbol").toUpperCase(Locale.US);
            List<JSONObject> g = rows2.get(k);
            if (g == null) { g = new ArrayList<JSONObject>(); rows2.put(k, g); }
            g.add(r);
        }
        List<Closed> out = new ArrayList<Closed>();
        for (List<JSONObject> g : rows2.values()) {
            g.sort(new ComparatorDispatcher(8));
            // end is the latest close seen in the current run.
            List<JSONObject> run = null; long end = Long.MIN_VALUE;
            for (JSONObject r : g) {
                long o = Sync.at(r.optString("opened_at")), c = Sync.at(r.optString("closed_at"));
                // If a run ends at 10000, a row opening at 10800 joins it, while one opening at
                // 11001 starts a new run.
                if (run != null && o <= end + 1000L) { run.add(r); end = Math.max(end, c); }
                else {
                    if (run != null) out.add(fold(run));
                    run = new ArrayList<JSONObject>(); run.add(r); end = c;
                }
            }
            if (run != null) out.add(fold(run));
        }
        // Same order as fromBook, newest close first.
        out.sort(new ComparatorDispatcher(11));
        return out;
    }

    /** SortComparator2 1: two leg indices by their times in the list, earliest first. */
    static int compareIndices(List times, Integer left, Integer right) {
        return Long.compare((Long) times.get(left), (Long) times.get(right));
    }

    /** ComparatorDispatcher 10: trades by time, earliest first. */
    static int compareTradeAt(Book.Trade a, Book.Trade b) { return Long.compare(a.at, b.at); }

    /** ComparatorDispatcher 8: server rows by open time, then close time. */
    static int compareOpenTimes(JSONObject a, JSONObject b) {
        // Ties on open time fall back to close time, so overlapping rows enter a run in close
        // order.
        int byOpen = Long.compare(Sync.at(a.optString("opened_at")), Sync.at(b.optString("opened_at")));
        if (byOpen != 0) return byOpen;
        return Long.compare(Sync.at(a.optString("closed_at")), Sync.at(b.optString("closed_at")));
    }

    /** ComparatorDispatcher 9: the latest close first. */
    static int compareClosedDesc(Closed a, Closed b) { return Long.compare(b.closed, a.closed); }

    /** ComparatorDispatcher 11: the latest close first. */
    static int compareClosedNewestFirst(Closed a, Closed b) {
        return Long.compare(b.closed, a.closed);
    }
}
