/*
 * Keeps a practice trading account for coins: cash, open positions keyed by pool, a newest-first
 * trade log, realised profit and a list of saved coins, all persisted to SharedPreferences as
 * JSON. Buys and sells are filled at the coin's current price, cut by fees and price impact when
 * realistic mode is on, and can revert or drop beforehand through failCheck. When a web book is
 * present, every fill is written into that JSON book first and the in-memory state is then rebuilt
 * from it by fromWeb, so the book is the single source of truth. Saves are debounced into a push
 * with a base revision, pulls adopt newer server revisions, and the saved list follows the same
 * revision scheme through its own fields. Pools and images for mint-only positions are looked up
 * on Dexscreener, then GeckoTerminal.
 */
package app.raldaria.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief The practice account: cash, the coins held, realised profit and loss, and a log of every
 *        trade. Trades are priced at the live price on screen, and a position's worth follows
 *        that price in both directions.
 * <p>
 * When signed in, the account mirrors a web book (the practice_books row) and the saved list
 * mirrors the user_sync "saved" row.
 */
final class Book {
    /**
     * Starts at START and is restored from storage or rebuilt from the web book; both paths
     * replace a negative stored value with START.
     */
    double cash = START;
    /**
     * Sum of pnl over practice sells; with a web book it is recomputed from the closed rows plus
     * the retired totals rather than added to.
     */
    double realised = 0;
    /**
     * Keyed by pool, kept in insertion order so positions list in the order they were opened or
     * rebuilt.
     */
    final Map<String, Pos> pos = new LinkedHashMap<>();
    /**
     * Newest first: log() and logLive() insert at index 0, and fromWeb and addFound sort by time
     * descending.
     */
    final List<Trade> trades = new ArrayList<>();
    /** Pools the user saved to watch. No trade needed. */
    final Map<String, JSONObject> saved = new LinkedHashMap<>();

    /**
     * Folder names offered for saved coins; setFolder stores any string, so these are the choices
     * presented, not a check.
     */
    static final String[] FOLDERS = {"Watching", "Waiting for a dip", "Long hold"};

    private final Context ctx;

    private final SharedPreferences prefs;

    private Book(Context c) {
        ctx = c;
        // One private preferences file holds the local book, the web book and its revision, the
        // pool map, the saved list, failures and every price history.
        prefs = c.getSharedPreferences("practice", Context.MODE_PRIVATE);
        // Order matters: the local book loads first so loadWeb's fromWeb can carry its known
        // prices and live trades over, and loadShared runs last so the synced saved list replaces
        // the locally stored one.
        load();
        loadWeb();
        loadShared();
    }

    /** @brief The saved list mirrored to the user_sync "saved" row. Null means not adopted yet. */
    JSONObject savedList;
    /**
     * Server revision of the saved list this device last saw; sent as the base of each push so a
     * stale write is refused.
     */
    long sharedRev;
    /**
     * User id the saved list belongs to; a pull or push for a different signed-in user treats the
     * list as not adopted.
     */
    String sharedUid;
    /**
     * sharedBusy blocks a second pull or push of the saved list while one is in flight;
     * sharedDirty marks a local change the server has not acknowledged.
     */
    boolean sharedBusy, sharedDirty;
    /** @brief The web practice account, mirrored here (the practice_books row).
     *         Null until a pull adopts or seeds one. */
    JSONObject web;
    /**
     * Server revision the web book was last adopted or pushed at, used as the push base and
     * compared on each pull.
     */
    long webRev;
    /**
     * Owner of the mirrored book; push() does nothing unless the signed-in user matches it.
     */
    String webUid;
    /** @brief A local change is waiting to be pushed. Persisted, so it survives
     *         process death. */
    boolean webDirty;
    /**
     * pulling and pushing keep a pull and a push of the web book from overlapping; pushAgain
     * records a push asked for while one was in flight.
     */
    boolean pulling, pushing, pushAgain;
    /**
     * Bumped on every save that marks the web book dirty, so a finished push can tell whether
     * newer saves arrived while it was running.
     */
    private int saveNo;
    /**
     * Held as fields so removeCallbacks can cancel the exact Runnable posted earlier, which is
     * what makes the 1.5-second debounce work.
     */
    private final Runnable pushRun = () -> push();
    private final Runnable sharedPushRun = () -> pushShared();

    /** Pool for each mint, learned from Dexscreener or GeckoTerminal. */
    final Map<String, String> poolOfMint = new java.util.HashMap<>();

    /** Image URL for each mint, from the same lookup: coins known only from the web book
     *  have no feed photo. */
    final Map<String, String> imageOfMint = new java.util.HashMap<>();
    /**
     * Set while a pool lookup is in flight so findPools, which fromWeb calls on every rebuild,
     * does not start a second request.
     */
    private boolean findingPools;

    /**
     * Lazily created singleton guarded by the class lock; it keeps the application context rather
     * than the caller's, so the Book can outlive any one screen.
     */
    public static synchronized Book shared(Context c) {
        if (shared == null) {
            shared = new Book(c.getApplicationContext());
        }

        return shared;
    }
    private static Book shared;

    /**
     * Cash plus every position's worth, so a position with no known price counts at its cost
     * basis.
     */
    public double worth() {
        double v = cash;

        for (Pos p : pos.values()) {
            v += p.worth();
        }

        return v;
    }

    /**
     * One open holding; units and cost only ever grow on a buy and shrink in proportion on a sell.
     */
    public static final class Pos {
        String pool;
        /** @brief The coin's contract address when known. Practice keys are pools,
         *         but the web book's positions are keyed by mint. */
        String mint;
        /** @brief The web book's position key, so a sell here settles that row. */
        String webKey;
        String symbol, name, image;
        double units;
        /** Total USD spent, so average entry shows. */
        double cost;
        /** Last price we priced it at. */
        double price = Double.NaN;

        /** @brief Worth at the last price we could see; the cost basis while no price is known. */
        public double worth() {
            // For example 10 units costing 5 show 5 until a price is seen, then 8 at a price of
            // 0.8.
            return Double.isNaN(price) ? cost : units * price;
        }

        public double pnl() {
            // Cost includes the fees paid in, so a fresh buy usually starts slightly negative.
            return worth() - cost;
        }
    }

    /**
     * One log entry, whether a practice fill, a sell rebuilt from the web book, or a live trade
     * carrying a signature.
     */
    public static final class Trade {
        long at;
        String pool, symbol;
        String side; // "buy", "sell", or either prefixed with "live-"
        double usd, units, price, pnl;
        /** @brief The Solana signature for a trade placed through the agent wallet,
         *         null when it is only a practice trade. */
        String sig;
        /** @brief The coin's contract address, when known. */
        String mint;
        /** @brief True once this trade has been recorded. */
        boolean recorded;
        /** @brief The coin's launch time. Zero when unknown. */
        long born;
        /** @brief True when a live sell sold the whole position. */
        boolean all;

        /**
         * Fields are filled in by the caller; an empty Trade has a zero time and null side.
         */
        public Trade() {}
    }

    /** @brief Run whenever a sync or lookup changes the book. */
    static Runnable onChange;

    /** @brief When on, trades pay fees and price impact and can revert or drop. */
    static boolean realistic = true;

    /** @brief Fee rates per dollar traded, plus the flat network charge per fill. */
    static final double RALDARIA_FEE = 0.01, LP_CUT = 0.0025;
    static final double NETWORK_USD = 0.005, START = 100000;
    /** @brief Shown while a coin's live price is still settling. */
    static final String SETTLING = "Getting this coin's live price. Try again in a second.";
    /**
     * Shared generator behind the 1.5% chance in failCheck that a trade drops.
     */
    static final Random RNG = new Random();

    /** @brief Price impact of trading $usd against the pool's liquidity, capped at 50%. */
    public static double impact(Coin c, double usd) {
        // No impact when realistic mode is off or when liquidity is unknown or not positive, so
        // such coins always fill at the quoted price.
        if (!realistic || Double.isNaN(c.liquidity) || c.liquidity <= 0) {
            return 0;
        }

        // Half the liquidity counts as the depth on one side: $1,000 against $20,000 of liquidity
        // gives 1000/10000 = 0.1, and the 0.5 cap is reached at trades of half the liquidity or
        // more.
        return Math.min(0.5, usd / (c.liquidity / 2));
    }

    public static double costs(double usd) {
        if (!realistic) {
            return 0;
        }

        // Percentage fees scale with size while NETWORK_USD is a flat half cent per fill, so very
        // small trades can cost more than they are worth, which buy() rejects.
        return usd * (Live.FEE_BPS / 10000.0 + LP_CUT) + NETWORK_USD;
    }

    /** Buy $usd of a coin, at the CURRENT price we hold for it in the feed. */
    public String buy(Coin c, double usd) {
        // Guards come in a fixed order: no price, still settling, no amount, not enough cash, then
        // below the fees; the first failing one is the message returned, and null means the buy
        // went through.
        if (Double.isNaN(c.price) || c.price <= 0) {
            return "This coin has no price right now.";
        }

        if (ChainLive.settling(c)) {
            return SETTLING;
        }

        if (usd <= 0) {
            return "Type an amount first.";
        }

        // The 1e-9 slack lets a buy of the whole cash balance pass despite floating-point
        // rounding.
        if (usd > cash + 1e-9) {
            return "You only have " + Ui.money(cash) + " of practice cash.";
        }

        if (realistic && usd <= costs(usd)) {
            return "That's less than the fees on a trade.";
        }

        // Units received after fees and price impact; the full $usd still leaves the cash.
        double units = (usd - costs(usd)) / (c.price * (1 + impact(c, usd)));

        // With a web book the fill goes into the book and the positions and cash are rebuilt from
        // it, so the local fields are never edited directly on this path.
        if (web != null) {
            webBuy(c, usd, units, costs(usd));
            fromWeb();
            log(c, "buy", usd, units, 0);
            save();
            return null;
        }

        // The local path keys positions by pool, so repeated buys of the same pool add to one
        // position.
        Pos p = pos.get(c.pool);

        if (p == null) {
            p = new Pos();
            p.pool = c.pool;
            p.symbol = c.symbol;
            p.name = c.name;
            p.image = c.image;
            pos.put(c.pool, p);
        }

        // A mint is recorded only once, so later buys never overwrite a mint already known.
        if ((p.mint == null || p.mint.isEmpty()) && c.mint != null && !c.mint.isEmpty()) {
            p.mint = c.mint;
        }

        p.units += units;
        // The full dollar amount, fees included, goes into cost, so the average entry is cost
        // divided by units.
        p.cost += usd;
        p.price = c.price;
        cash -= usd;
        log(c, "buy", usd, units, 0);
        save();
        return null;
    }

    /** Buy $usd after checking whether the trade would revert or drop. */
    public String buyHand(Coin c, double usd) {
        // The settling check runs before failCheck so a coin without a steady price is never
        // charged a revert fee.
        if (ChainLive.settling(c)) {
            return SETTLING;
        }

        String fail = failCheck(c, usd);
        if (fail != null) {
            return fail;
        }

        // buy() rechecks price and settling; failCheck returns null when the price is missing, so
        // those cases still reach buy's own messages.
        return buy(c, usd);
    }

    /** @brief Signatures of live buys of this mint after the trade signed `behind`
     *         (from the newest when null), stopping at a full live sell, at most 12. */
    public List<String> buysClosedBy(String mint, String behind) {
        ArrayList<String> out = new ArrayList<>();
        if (mint == null) {
            return out;
        }

        // Walking the newest-first log, nothing is collected until the trade signed behind is
        // passed; that trade itself is skipped and only older ones count.
        boolean scanning = behind == null;

        for (Trade t : trades) {
            // Trades of other mints or without a signature are ignored entirely, including when
            // searching for behind.
            if (!mint.equals(t.mint) || t.sig == null) {
                continue;
            }

            if (!scanning) {
                if (t.sig.equals(behind)) {
                    scanning = true;
                }

                continue;
            }

            // A full live sell closes the earlier position, so buys older than it are never
            // included.
            if ("live-sell".equals(t.side) && t.all) {
                return out;
            }

            // Duplicate signatures are added once; the cap of 12 counts distinct signatures.
            if ("live-buy".equals(t.side) && !out.contains(t.sig)) {
                out.add(t.sig);
            }

            if (out.size() >= 12) {
                return out;
            }
        }

        return out;
    }

    public String failCheck(Coin c, double usd) {
        // No check in simple mode or without a usable price, so such trades always go ahead.
        if (!realistic || Double.isNaN(c.price) || c.price <= 0) {
            return null;
        }

        // Both values are percentages: impact 0.1 becomes a 10% move, and the limit is
        // SLIPPAGE_BPS divided by 100, so a 10% move reverts only when the limit is below 10.
        double move = impact(c, usd) * 100.0;
        double limit = Live.SLIPPAGE_BPS / 100.0;

        if (move > limit) {
            // A revert charges the flat network fee from cash, floored at zero, and also logs a
            // failed row in the web book when there is one.
            cash = Math.max(0, cash - NETWORK_USD);
            webFail(c, "slippage limit", NETWORK_USD);
            save();
            failed(c, String.format(java.util.Locale.US, "Reverted: price impact %.1f%% over your %.0f%%", move, limit), NETWORK_USD);
            return String.format(java.util.Locale.US, "Reverted: this would move the price %.1f%%, over the %.0f%% slippage you accept. Only the network fee (half a cent) was charged.", move, limit);
        }

        // After passing the slippage check, 1.5% of trades drop at random, charging nothing.
        if (RNG.nextDouble() < 0.015) {
            webFail(c, "transaction dropped", 0);

            // Local cash and positions are untouched by a drop, so only a web book, which gains a
            // failed row, needs saving.
            if (web != null) {
                save();
            }
            failed(c, "Dropped before it reached a block", 0);
            return "Dropped before it reached a block, as real trades sometimes are. Nothing was charged. Try again.";
        }

        return null;
    }

    /** @brief Records a failed trade: when, which coin, why, and what it cost. Keeps the newest 50. */
    public void failed(Coin c, String why, double cost) {
        try {
            // Unreadable stored JSON throws and the whole record is skipped, as is any other error
            // here.
            JSONArray list = new JSONArray(prefs.getString("failed", "[]"));
            JSONArray out = new JSONArray();
            // The new record goes first and at most 49 older ones follow, so the list stays newest
            // first with at most 50 entries.
            out.put(new JSONObject().put("at", System.currentTimeMillis())
                    .put("sym", c.symbol)
                    .put("why", why)
                    .put("cost", cost));

            for (int i = 0; i < list.length() && i < 49; i++) {
                out.put(list.get(i));
            }

            prefs.edit().putString("failed", out.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    public JSONArray failures() {
        try {
            // Returns the stored list newest first, or an empty array when nothing or unreadable
            // JSON is stored.
            return new JSONArray(prefs.getString("failed", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** @brief Positions whose pool is still only their mint get their pool looked up,
     *         up to 30 at a time. */
    public void findPools() {
        StringBuilder mints = new StringBuilder();
        int n = 0;

        for (Pos p : pos.values()) {
            // A pool equal to the mint marks a position rebuilt without a known pool; mints
            // already mapped are skipped, and only the first 30 candidates are taken.
            if (p.mint == null || !p.mint.equals(p.pool) || poolOfMint.containsKey(p.mint) || n >= 30) {
                continue;
            }

            // Builds a comma-separated list of mints for one batched request.
            mints.append(n++ == 0 ? "" : ",").append(p.mint);
        }

        // Checked after collecting, so nothing is sent when no position needs a pool or a lookup
        // is already running.
        if (n == 0 || findingPools) {
            return;
        }

        findingPools = true;
        String url = "https://api.dexscreener.com/tokens/v1/solana/" + mints;
        Net.get(url, null, new DoneDispatch2(this, 4, mints));
    }

    /** DoneDispatch2 4: Dexscreener's pairs for the mints asked; the deepest pool of each wins. */
    static void onDexPools(Book b, StringBuilder mints, String body, Exception error) {
        int added = 0;

        try {
            // A missing or unreadable body throws here, leaves added at zero, and so falls
            // through to the GeckoTerminal lookup.
            JSONArray pairs = new JSONArray(body);
            // Deepest pool wins per token.
            java.util.Map<String, Double> depth = new java.util.HashMap<>();

            for (int i = 0; i < pairs.length(); i++) {
                JSONObject pair = pairs.getJSONObject(i);
                JSONObject base = pair.optJSONObject("baseToken");
                String mint = base == null ? "" : base.optString("address", "");
                String pool = pair.optString("pairAddress", "");

                if (mint.isEmpty() || pool.isEmpty()) {
                    continue;
                }

                JSONObject liq = pair.optJSONObject("liquidity");
                double usd = liq == null ? 0 : liq.optDouble("usd", 0);

                // A pair replaces the stored pool only when its liquidity is strictly greater,
                // so with equal depth the first pair listed is kept.
                if (depth.containsKey(mint) && depth.get(mint) >= usd) {
                    continue;
                }

                depth.put(mint, usd);
                b.poolOfMint.put(mint, pool);
                added++;

                JSONObject info = pair.optJSONObject("info");
                String img = info == null ? "" : info.optString("imageUrl", "");

                // Images are taken only from the pair that won, and long URLs are dropped,
                // matching the length limit used when images are written into the web book.
                if (!img.isEmpty() && img.length() < 600) {
                    b.imageOfMint.put(mint, img);
                }
            }
        } catch (Exception ignored) {
        }

        // findingPools is cleared here only on success; otherwise it stays set until the
        // GeckoTerminal reply arrives.
        if (added > 0) {
            b.findingPools = false;
            // Rebuilding picks up the new pools, and saveWeb persists poolOfMint alongside the
            // book so the lookups survive a restart.
            b.fromWeb();
            b.saveWeb();
            if (onChange != null) {
                onChange.run();
            }
        } else {
            // Nothing found on Dexscreener: try GeckoTerminal.
            b.findPoolsGecko(mints.toString());
        }
    }

    private void findPoolsGecko(String mints) {
        String url = "https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/"
                + mints + "?include=top_pools";
        Net.get(url, null, new DoneDispatch(4, this));
    }

    /** DoneDispatch 4: GeckoTerminal's top pool of each mint, when Dexscreener had none. */
    static void onGeckoPools(Book b, String body, Exception error) {
        // Cleared first so any later outcome, including a failed request, allows the next
        // lookup.
        b.findingPools = false;

        if (body == null) {
            return;
        }

        int added = 0;

        try {
            // A reply of the wrong shape throws and the loop ends, keeping pools added before
            // the failure.
            JSONArray data = new JSONObject(body).getJSONArray("data");

            for (int i = 0; i < data.length(); i++) {
                JSONObject tok = data.getJSONObject(i);
                String mint = tok.getJSONObject("attributes").optString("address", "");
                JSONArray tp = tok.getJSONObject("relationships")
                        .getJSONObject("top_pools").getJSONArray("data");

                if (mint.isEmpty() || tp.length() == 0) {
                    continue;
                }

                // GeckoTerminal ids are "solana_<address>".
                b.poolOfMint.put(mint, tp.getJSONObject(0).optString("id").replace("solana_", ""));
                added++;
            }
        } catch (Exception ignored) {
        }

        if (added > 0) {
            b.fromWeb();
            b.saveWeb();
            if (onChange != null) {
                onChange.run();
            }
        }
    }

    /** @brief Rebuilds cash, positions, realised profit and the sell log from the web book. */
    public void fromWeb() {
        // Everything here replaces the local fields, so with a web book the local positions, cash
        // and sells are always derived, never merged.
        if (web == null) {
            return;
        }

        double webCash = optFiniteDouble(web, "cash", START);
        // A missing or non-finite cash becomes START through optFiniteDouble, and a negative one
        // is replaced with START too.
        cash = webCash < 0 ? START : webCash;

        // Prices already seen, so rebuilt positions keep them.
        Map<String, Double> seen = new HashMap<>();

        // Prices are remembered under both pool and mint because a rebuilt position may be keyed
        // by either, depending on whether a pool is known.
        for (Pos p : pos.values()) {
            if (!Double.isNaN(p.price)) {
                seen.put(p.pool, p.price);

                if (p.mint != null) {
                    seen.put(p.mint, p.price);
                }
            }
        }

        pos.clear();
        JSONObject positions = web.optJSONObject("positions");

        if (positions != null) {
            Iterator<String> keys = positions.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject row = positions.optJSONObject(key);

                if (row == null) {
                    continue;
                }

                double units = optFiniteDouble(row, "units", 0);
                double cost = optFiniteDouble(row, "cost", 0);

                // Rows with zero, negative or unreadable units are left out of the positions.
                if (!(units > 0)) {
                    continue;
                }

                Pos p = new Pos();
                p.webKey = key;
                // The mint defaults to the row's key, since web positions are keyed by mint.
                p.mint = row.optString("mint", key);
                String pool = row.optString("pool", "");

                if (pool.isEmpty()) {
                    // Pool falls back to a looked-up pool, then to the mint itself; that last case
                    // is what findPools later searches for.
                    pool = poolOfMint.containsKey(p.mint) ? poolOfMint.get(p.mint) : p.mint;
                }

                p.pool = pool;
                p.symbol = row.optString("sym", "?");
                p.name = row.optString("name", p.symbol);
                p.image = row.optString("image", "");

                if (p.image.isEmpty() && imageOfMint.containsKey(p.mint)) {
                    p.image = imageOfMint.get(p.mint);
                }

                p.units = units;
                p.cost = Math.max(0, cost);
                // A price seen on this device wins over the stored lastPrice, and a lastPrice of
                // zero, as toWeb writes for an unpriced position, leaves the price unknown.
                Double known = seen.get(seen.containsKey(p.pool) ? p.pool : p.mint);
                double last = optFiniteDouble(row, "lastPrice", Double.NaN);
                double price = Double.NaN;

                if (known != null) {
                    price = known;
                } else if (last > 0) {
                    price = last;
                }

                p.price = price;
                // Keyed by pool, so two web rows resolving to the same pool leave only the later
                // one.
                pos.put(p.pool, p);
            }
        }

        // Live trades and buys stay; sells come from the web book's closed list.
        List<Trade> list = new ArrayList<>();

        for (Trade t : trades) {
            // Practice sells are dropped and rebuilt from the closed list below, while buys and
            // live trades exist only locally and are kept; trades with a null or other side are
            // dropped.
            if (t.side != null && (t.side.startsWith("live-") || "buy".equals(t.side))) {
                list.add(t);
            }
        }

        JSONArray closed = web.optJSONArray("closed");
        double total = 0;

        if (closed != null) {
            for (int i = 0; i < closed.length(); i++) {
                JSONObject row = closed.optJSONObject(i);

                // Failed rows stay in the book for its totals but are not shown as trades.
                if (row == null || row.optBoolean("failed")) {
                    continue;
                }

                Trade t = new Trade();
                t.at = row.optLong("at");
                t.symbol = row.optString("sym", "?");
                t.mint = row.optString("mint", "");
                t.pool = poolOfMint.containsKey(t.mint) ? poolOfMint.get(t.mint) : t.mint;

                // A held position of the same mint supplies its pool, so a sell lines up with the
                // open position's key.
                for (Pos p : pos.values()) {
                    if (t.mint.equals(p.mint)) {
                        t.pool = p.pool;
                    }
                }

                // The pool webSell keeps on the row comes before both.
                t.pool = row.optString("pool", t.pool);
                t.side = "sell";
                t.usd = optFiniteDouble(row, "out", 0);
                t.units = optFiniteDouble(row, "units", 0);
                t.price = optFiniteDouble(row, "price", 0);
                t.pnl = optFiniteDouble(row, "pnl", 0);

                // Reverses webSell's tokenAgeMin: a position opened at time T with an age of 30
                // minutes gives a launch time of T minus 1,800,000 ms.
                if (row.has("tokenAgeMin")) {
                    t.born = row.optLong("openedAt", t.at)
                            - (long) (optFiniteDouble(row, "tokenAgeMin", 0) * 60000.0);
                }

                list.add(t);
                total += t.pnl;
            }
        }

        JSONObject retired = web.optJSONObject("retired");
        // Retired totals hold profit and loss folded out by trim; with closed pnl of 30 and -10
        // and retired grossProfit 50 and grossLoss 20, realised is 20 + 30 = 50.
        realised = retired != null
                ? total + (optFiniteDouble(retired, "grossProfit", 0) - optFiniteDouble(retired, "grossLoss", 0))
                : total;
        // Sorted newest first and cut to 1000, the oldest entries falling off the end.
        list.sort(Book::compareTradesNewest);

        while (list.size() > 1000) {
            list.remove(list.size() - 1);
        }

        trades.clear();
        trades.addAll(list);
        // Any position left keyed by its mint starts a pool lookup, whose reply calls back into
        // fromWeb.
        findPools();
    }

    public boolean hasSig(String sig) {
        for (Trade t : trades) {
            // sig is the receiver of equals, so it has to be non-null; trades without a signature
            // never match.
            if (sig.equals(t.sig)) {
                return true;
            }
        }
        return false;
    }

    /** @brief Adds found trades to the log and sorts it newest first. */
    public void addFound(List<Trade> found) {
        if (found.isEmpty()) {
            return;
        }

        // No cap is applied here, unlike log() and fromWeb; the sort is stable, so trades with
        // equal times keep their order.
        trades.addAll(found);
        trades.sort(Book::compareTradesByTime);
        save();
    }

    static int compareTradesNewest(Trade a, Trade b) {
        // b before a orders by time descending, newest first.
        return Long.compare(b.at, a.at);
    }

    /** ComparatorDispatcher 4: addFound's order, newest first like the log. */
    static int compareTradesByTime(Trade a, Trade b) { return compareTradesNewest(a, b); }

    public double held(String pool) {
        Pos p = pos.get(pool);
        return p == null ? 0 : p.units;
    }

    /**
     * @brief The stored price-vs-time for a coin, from whenever the app has been
     *        watching it: {long[] times, double[] prices} at or after `after`,
     *        same length, oldest first. Empty arrays when nothing is stored.
     */
    public Object[] history(String pool, long after) {
        ArrayList<long[]> times = new ArrayList<>();
        ArrayList<Double> prices = new ArrayList<>();

        try {
            // Each stored point is a two-element array of time and price, written oldest first by
            // note().
            JSONArray store = new JSONArray(prefs.getString("hist." + pool, "[]"));

            for (int i = 0; i < store.length(); i++) {
                JSONArray point = store.getJSONArray(i);

                // Only points at or after `after` are kept; a malformed point stops the scan,
                // keeping what was read so far.
                if (point.getLong(0) >= after) {
                    times.add(new long[]{point.getLong(0)});
                    prices.add(point.getDouble(1));
                }
            }
        } catch (Exception ignored) {
        }

        long[] t = new long[times.size()];
        double[] p = new double[prices.size()];

        for (int i = 0; i < t.length; i++) {
            t[i] = times.get(i)[0];
            p[i] = prices.get(i);
        }

        return new Object[]{t, p};
    }

    public boolean isSaved(String pool) {
        return saved.containsKey(pool);
    }

    /** @brief Newest live buy of this mint that carries a signature. */
    public Trade lastLiveBuy(String mint) {
        for (Trade t : trades) {
            if ("live-buy".equals(t.side) && mint != null && mint.equals(t.mint) && t.sig != null) {
                return t;
            }
        }
        return null;
    }

    /** @brief What an on-chain position cost: the average fill across signed live buys
     *         since the last full live sell. Falls back to the newest such buy's price. */
    public double liveEntry(String mint) {
        if (mint == null || mint.isEmpty()) {
            return Double.NaN;
        }

        // Trades run newest first, so the first matching buy gives lastFill and the loop stops at
        // the newest full live sell.
        double dollars = 0, units = 0, lastFill = Double.NaN;

        for (Book.Trade t : trades) {
            if (!mint.equals(t.mint)) {
                continue;
            }

            if ("live-sell".equals(t.side) && t.all) {
                break;
            }

            if (!"live-buy".equals(t.side) || t.sig == null || t.price <= 0) {
                continue;
            }

            if (Double.isNaN(lastFill)) {
                lastFill = t.price;
            }

            if (t.usd > 0) {
                dollars += t.usd;
                // Units are inferred from dollars over price, so the result is a dollar-weighted
                // average: $100 at 2 and $50 at 1 give 150 / (50 + 50) = 1.5.
                units += t.usd / t.price;
            }
        }

        // With no buy carrying dollars the newest fill price is returned, and NaN when there was
        // no signed live buy at all.
        return units > 0 ? dollars / units : lastFill;
    }

    /** @brief What the open on-chain run of this mint still cost, and its units: the signed live
     *         buys since the newest full live sell, walked as liveEntry walks them, less what the
     *         sells made since took. */
    double[] liveRun(String mint) {
        double[] run = {0, 0};

        for (Trade t : trades) {
            if (mint == null || !mint.equals(t.mint)) {
                continue;
            }

            if ("live-sell".equals(t.side)) {
                if (t.all) {
                    break;
                }

                run[0] -= t.usd - t.pnl;
                run[1] -= t.units;
            } else if ("live-buy".equals(t.side) && t.sig != null && t.price > 0 && t.usd > 0) {
                run[0] += t.usd;
                run[1] += t.usd / t.price;
            }
        }

        return run;
    }

    /** @brief Log a trade that went through the agent wallet, with its signature; share is the
     *         part of the holding a sell took, the raw coins sold over those held before it. */
    public void logLive(Coin c, String side, double usd, String sig, double share) {
        Trade t = new Trade();
        t.at = System.currentTimeMillis();
        t.pool = c.pool;
        t.symbol = c.symbol;
        // Stored as live-buy or live-sell, which keeps it out of practice resets and through
        // fromWeb rebuilds.
        t.side = "live-" + side;
        t.sig = sig;
        t.mint = c.mint;
        t.born = c.createdAt;
        t.usd = usd;
        // A buy keeps units and pnl at zero, as liveEntry derives its units itself; a sell takes
        // its share of the open run's cost and units, and its P&L is what came back less that cost.
        double[] run = "sell".equals(side) ? liveRun(c.mint) : new double[2];
        t.units = share * run[1];
        t.price = c.price;
        t.pnl = run[0] > 0 ? usd - share * run[0] : 0;
        // Not capped here, but the next practice log() trims the whole log, live trades included,
        // to 200.
        trades.add(0, t);
        save();
    }

    /** @brief Mark the live trade with this signature as covering the whole position. */
    public void markAll(String sig) {
        for (Trade t : trades) {
            // Only the first trade with this signature is marked; a null signature matches
            // nothing.
            if (sig != null && sig.equals(t.sig)) {
                t.all = true;
                save();
                break;
            }
        }
    }

    public void markRecorded(Trade t) {
        t.recorded = true;
        save();
    }

    /** @brief Record the price a coin is trading at right now, kept on the
     *         device so detail sheets can build charts the longer the app is
     *         watched. Keeps at most 3000 points.
     */
    public void note(String pool, double price) {
        // An unknown price is never stored, so history only ever holds real quotes.
        if (Double.isNaN(price)) {
            return;
        }

        String key = "hist." + pool;
        long now = System.currentTimeMillis();

        try {
            JSONArray store = new JSONArray(prefs.getString(key, "[]"));

            // Within five minutes of the newest point, a near-identical price is
            // skipped and a changed one replaces that point.
            if (store.length() > 0) {
                JSONArray last = store.getJSONArray(store.length() - 1);

                // Five minutes is 300000 ms and near-identical means within 0.005 in absolute
                // terms: over a point of 1.000, a new 1.003 is skipped and 1.010 replaces it.
                if (now - last.getLong(0) < 300000 && Math.abs(last.getDouble(1) - price) < 0.005) {
                    return;
                }

                if (now - last.getLong(0) < 300000) {
                    store.remove(store.length() - 1);
                }
            }

            store.put(new JSONArray().put(now).put(price));

            // Dropping from the front removes the oldest points first.
            while (store.length() > 3000) {
                store.remove(0);
            }

            prefs.edit().putString(key, store.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /** @brief Pull this account's web book and saved list from the server and adopt them. */
    public void pull() {
        // The saved list is pulled on every call, even when the book pull below is skipped.
        pullShared();
        Supa.init(ctx);

        // A pull never overlaps a push of the book, so a reply cannot adopt a book from before a
        // write still in flight.
        if (Supa.signedIn() && !pulling && !pushing) {
            String me = Supa.userId();

            if (me != null) {
                pulling = true;
                // The callback receives the user id captured now, so a reply is tied to the
                // account that asked for it.
                Supa.rest("GET", "practice_books?select=book,rev&user_id=eq." + me, null, null,
                        new BookCallback(this, me, 0));
            }
        }
    }

    public void pullShared() {
        Supa.init(ctx);

        // sharedBusy covers both directions, so a pull is skipped while a push of the saved list
        // is pending.
        if (Supa.signedIn() && !sharedBusy) {
            String me = Supa.userId();

            if (me != null) {
                sharedBusy = true;
                Supa.rest("GET", "user_sync?select=value,rev&key=eq.saved&user_id=eq." + me, null, null,
                        new BookCallback(this, me, 2));
            }
        }
    }

    /** BookCallback 2: the saved list pulled. */
    static void onPullShared(Book b, String me, String body, Exception error) { b.applyPullShared(me, body, error); }

    private void applyPullShared(String me, String body, Exception error) {
        // Cleared before any return so a failed pull does not block later pulls and pushes.
        sharedBusy = false;
        if (error != null || body == null) {
            return;
        }
        try {
            JSONArray rows = new JSONArray(body);
            boolean adopted = savedList != null && me.equals(sharedUid);

            // With no server row, or a list not yet owned by this user, the two lists are merged
            // instead of one replacing the other.
            if (rows.length() == 0 || !adopted) {
                // Merge the server's list with the coins saved here.
                JSONArray mine = new JSONArray();
                java.util.Set<String> keys = new java.util.HashSet<>();
                long base = 0;
                if (rows.length() > 0) {
                    JSONObject row = rows.getJSONObject(0);
                    base = row.optLong("rev");
                    JSONArray coins = row.getJSONObject("value").optJSONArray("coins");
                    if (coins != null) {
                        for (int i = 0; i < coins.length(); i++) {
                            JSONObject c = coins.optJSONObject(i);
                            if (c == null) {
                                continue;
                            }
                            mine.put(c);
                            // Server entries are indexed by pool alone and by pool plus symbol;
                            // the local check below uses only the pool key.
                            keys.add(c.optString("pool", "") + "|" + c.optString("sym", ""));
                            if (!c.optString("pool", "").isEmpty()) {
                                keys.add(c.optString("pool"));
                            }
                        }
                    }
                }

                for (JSONObject local : saved.values()) {
                    if (keys.contains(local.optString("pool"))) {
                        continue;
                    }
                    // Local entries use symbol, name, image and folder fields, and sharedEntry
                    // maps them into the synced shape.
                    mine.put(sharedEntry(local));
                }

                savedList = new JSONObject().put("v", 1).put("coins", mine);
                sharedUid = me;
                // The base is the server's revision, or 0 when none exists, so the push that
                // sharedChanged schedules is accepted as an update or a first write.
                sharedRev = base;
                sharedChanged();
                if (onChange != null) {
                    onChange.run();
                }
                return;
            }

            JSONObject row = rows.getJSONObject(0);
            long rev = row.optLong("rev");
            // A different revision means another device wrote; the server copy replaces this one,
            // and unpushed local edits are dropped.
            if (rev != sharedRev) {
                adoptShared(row.getJSONObject("value"), rev, me);
            } else if (sharedDirty) {
                // Same revision with local edits waiting: push them now rather than waiting for a
                // save.
                pushShared();
            }
        } catch (Exception ignored) {
        }
    }

    private static JSONObject sharedEntry(JSONObject c) throws JSONException {
        // Converts the local field names symbol and pool to the synced names sym and pool,
        // dropping empty name and folder and images of 600 characters or more.
        JSONObject out = new JSONObject().put("sym", c.optString("symbol", "?")).put("pool", c.optString("pool"));
        if (!c.optString("name", "").isEmpty()) {
            out.put("name", c.optString("name"));
        }
        String image = c.optString("image", "");
        if (!image.isEmpty() && image.length() < 600) {
            out.put("image", image);
        }
        if (!c.optString("folder", "").isEmpty()) {
            out.put("folder", c.optString("folder"));
        }
        return out;
    }

    private JSONArray sharedCoins() {
        // Creates and stores an empty coins array when missing, so callers can always add to it;
        // savedList has to be non-null here.
        JSONArray a = savedList.optJSONArray("coins");
        if (a == null) {
            a = new JSONArray();
            try {
                savedList.put("coins", a);
            } catch (Exception ignored) {
            }
        }
        return a;
    }

    private void sharedToggle(Coin c) {
        JSONArray old = sharedCoins();
        JSONArray next = new JSONArray();
        boolean removed = false;
        // Every entry with this pool is removed; only when none existed is a new entry added,
        // which makes the call a toggle.
        for (int i = 0; i < old.length(); i++) {
            JSONObject e = old.optJSONObject(i);
            if (e != null && c.pool != null && c.pool.equals(e.optString("pool"))) {
                removed = true;
            } else {
                next.put(e);
            }
        }
        if (!removed) {
            try {
                JSONObject e = new JSONObject().put("sym", c.symbol).put("pool", c.pool).put("name", c.name);
                if (c.mint != null && !c.mint.isEmpty()) {
                    e.put("mint", c.mint);
                }
                // Long image URLs are left out, matching the 600-character limit used for every
                // synced image.
                if (c.image != null && !c.image.isEmpty() && c.image.length() < 600) {
                    e.put("image", c.image);
                }
                next.put(e);
            } catch (Exception ignored) {
            }
        }
        try {
            savedList.put("coins", next);
        } catch (Exception ignored) {
        }
        sharedChanged();
    }

    private void sharedFolder(String pool, String folder) {
        JSONArray a = sharedCoins();
        for (int i = 0; i < a.length(); i++) {
            JSONObject e = a.optJSONObject(i);
            // Applies to every entry with the pool; a null folder removes the field.
            if (e != null && pool.equals(e.optString("pool"))) {
                try {
                    if (folder == null) {
                        e.remove("folder");
                    } else {
                        e.put("folder", folder);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        sharedChanged();
    }

    private void sharedChanged() {
        // Rebuilds the saved map first so save() stores the new list locally, then marks the list
        // dirty and persists it before the push.
        fromShared();
        save();
        sharedDirty = true;
        saveShared();
        // Cancelling before posting means rapid edits collapse into one push 1.5 seconds after the
        // last.
        Net.MAIN.removeCallbacks(sharedPushRun);
        Net.MAIN.postDelayed(sharedPushRun, 1500);
    }

    public void pushShared() {
        Supa.init(ctx);
        if (savedList == null || !Supa.signedIn()) {
            return;
        }
        String me = Supa.userId();
        // Only the user who owns the list may push it, so a list adopted under another account is
        // never written to this one.
        if (me == null || !me.equals(sharedUid)) {
            return;
        }
        // While a pull or push is in flight the push is retried in 1.5 seconds instead of being
        // dropped.
        if (sharedBusy) {
            Net.MAIN.removeCallbacks(sharedPushRun);
            Net.MAIN.postDelayed(sharedPushRun, 1500);
            return;
        }
        sharedBusy = true;
        JSONObject p = new JSONObject();
        try {
            // p_base is the revision this copy was built on, which lets the server refuse the
            // write when it holds a newer one.
            p.put("p_key", "saved").put("p_value", savedList).put("p_base", sharedRev).put("p_device", "phone");
        } catch (Exception ignored) {
        }
        Supa.rpc("sync_put", p, new BookCallback(this, me, 1));
    }

    /** BookCallback 1: the saved list pushed. */
    static void onPushShared(Book b, String me, String body, Exception error) { b.applyPushShared(me, body, error); }

    private void applyPushShared(String me, String body, Exception error) {
        sharedBusy = false;
        try {
            JSONArray a = new JSONArray(body);
            JSONObject o = a.getJSONObject(0);
            // Accepted: the new revision is stored and the dirty flag cleared; a reply that can't
            // be read leaves the list dirty for a later pull or push.
            if (o.optBoolean("ok")) {
                sharedRev = o.optLong("rev");
                sharedDirty = false;
                saveShared();
            } else if (!o.isNull("value")) {
                // Refused with the server's list attached: that list is adopted and the local
                // change is discarded.
                adoptShared(o.getJSONObject("value"), o.optLong("rev"), me);
            }
        } catch (Exception ignored) {
        }
    }

    private void adoptShared(JSONObject value, long rev, String me) {
        savedList = value;
        sharedRev = rev;
        sharedUid = me;
        sharedDirty = false;
        fromShared();
        // Unlike adoptWeb, this save runs without the adopting flag, so a present web book is also
        // marked dirty and its push scheduled.
        save();
        saveShared();
        if (onChange != null) {
            onChange.run();
        }
    }

    private void fromShared() {
        if (savedList == null) {
            return;
        }
        // The map is rebuilt from scratch, so a coin removed on another device disappears here
        // too.
        saved.clear();
        JSONArray coins = sharedCoins();
        for (int i = 0; i < coins.length(); i++) {
            JSONObject c = coins.optJSONObject(i);
            if (c == null) {
                continue;
            }
            String pool = c.optString("pool", "");
            // Entries without a pool are skipped, and a repeated pool keeps only its first entry.
            if (pool.isEmpty() || saved.containsKey(pool)) {
                continue;
            }
            try {
                // Converts back to the local field names; a missing name falls back to the symbol.
                JSONObject e = new JSONObject().put("pool", pool).put("symbol", c.optString("sym", "?")).put("name", c.optString("name", c.optString("sym", "?"))).put("image", c.optString("image", ""));
                if (!c.optString("folder", "").isEmpty()) {
                    e.put("folder", c.optString("folder"));
                }
                saved.put(pool, e);
            } catch (Exception ignored) {
            }
        }
    }

    private void saveShared() {
        if (savedList == null) {
            return;
        }
        // All four values are written together so a restart restores a matching list, revision,
        // owner and dirty flag.
        prefs.edit().putString("savedShared", savedList.toString()).putLong("savedRev", sharedRev).putString("savedUid", sharedUid).putBoolean("savedDirty", sharedDirty).apply();
    }

    /** BookCallback 0: the web book pulled. */
    static void onPull(Book b, String me, String body, Exception error) { b.applyPull(me, body, error); }

    private void applyPull(String me, String body, Exception error) {
        // Cleared before any return so a failed pull does not block the next pull or push.
        pulling = false;
        if (error != null || body == null) {
            return;
        }
        try {
            JSONArray rows = new JSONArray(body);

            // The web book held here belongs to this user.
            boolean adopted = web != null && me.equals(webUid);

            // No book on the server yet: seed one from this device and push it.
            if (rows.length() == 0) {
                // If this user already owns a local book, it is kept as is and pushed to recreate
                // the missing server row.
                if (!adopted) {
                    web = toWeb();
                    webUid = me;
                    webRev = 0;
                    fromWeb();
                }

                // Marking dirty before push() means that if the push cannot start now, the flag
                // persists and a later pull retries it.
                webDirty = true;
                saveWeb();
                push();
                return;
            }

            JSONObject row = rows.getJSONObject(0);
            long rev = row.optLong("rev");

            // Same owner and same revision with nothing waiting means both sides agree, so nothing
            // is done.
            if (adopted && rev == webRev) {
                // No change server-side; push what is still waiting.
                if (webDirty) {
                    push();

                    return;
                }
            } else {
                // Local changes that had not been pushed are replaced by the adopted book.
                boolean lost = adopted && webDirty;

                adoptWeb(row.getJSONObject("book"), rev, me);

                if (lost) {
                    Picks.Note.make(ctx, "Your practice account was updated from your other device.", 0).show();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Replaces the book and its revision and rebuilds every local field from it before anything is
     * saved.
     */
    private void adoptWeb(JSONObject book, long rev, String me) {
        web = book;
        webRev = rev;
        webUid = me;
        webDirty = false;
        fromWeb();

        // The adopted book is saved locally without being marked dirty and pushed back.
        adopting = true;

        save();
        adopting = false;
        // saveWeb runs after the flag is cleared and stores webDirty as false.
        saveWeb();

        if (onChange != null) {
            onChange.run();
        }
    }

    public void push() {
        Supa.init(ctx);

        if (web == null || !Supa.signedIn()) {
            return;
        }

        String me = Supa.userId();

        // A book owned by another user id is never pushed.
        if (me == null || !me.equals(webUid)) {
            return;
        }

        if (pushing) {
            pushAgain = true;
            return;
        }

        pushing = true;
        // Remembers the save count at send time so applyPush can tell whether newer saves arrived
        // during the request.
        int at = saveNo;
        JSONObject p = new JSONObject();

        try {
            // p_base is the revision the book was built on, so a write from a stale copy is
            // refused and the server's book returned.
            p.put("p_book", web).put("p_base", webRev).put("p_device", "phone");
        } catch (Exception ignored) {
        }

        Supa.rpc("practice_put", p, new PriceCallback(at, 0, this, me));
    }

    /**
     * @brief One write in flight at a time; a push asked for meanwhile runs
     *        once this one finishes.
     */
    /** PriceCallback 0: the web book pushed. */
    static void onPushResult(Book b, int at, String me, String body, Exception error) { b.applyPush(at, me, body, error); }

    private void applyPush(int at, String me, String body, Exception error) {
        // Cleared first so the retry at the end, or any later push, can start.
        pushing = false;

        try {
            JSONArray rows = new JSONArray(body);
            JSONObject row = rows.getJSONObject(0);

            if (row.optBoolean("ok")) {
                webRev = row.optLong("rev");

                // A save made after this push started stays dirty for the next one.
                webDirty = saveNo != at;

                saveWeb();
            } else if (!row.isNull("book")) {
                // Rejected: the server holds a newer book, which is adopted.
                adoptWeb(row.getJSONObject("book"), row.optLong("rev"), me);
                // The adopted book replaces local changes, so the user is told their account
                // changed.
                Picks.Note.make(ctx, "Your practice account was updated from your other device.", 0).show();
            }
        } catch (Exception ignored) {
        }

        // Runs whether the push succeeded, was refused or failed to parse.
        if (pushAgain) {
            pushAgain = false;
            push();
        }
    }

    /** @brief True while a pulled book is being adopted, so save() does not mark
     *         it dirty and push it back.
     */
    boolean adopting;

    /**
     * Practice state returns to the starting cash with no positions, while live trades survive in
     * the log.
     */
    public void reset() {
        cash = START;
        realised = 0;
        pos.clear();

        // Live trades stay in the log.
        trades.removeIf(t -> isPracticeTrade(t));

        // The web book starts over, keeping its reset count and slippage tolerance.
        if (web != null) {
            try {
                long resets = web.optLong("resets", 0) + 1;
                // Slippage tolerance defaults to 15 when the book has none.
                double slip = web.optDouble("slipTol", 15);
                web = blankWeb();
                web.put("resets", resets);
                web.put("slipTol", slip);
            } catch (Exception ignored) {
            }
        }

        // With a web book this marks it dirty and schedules a push, so the reset reaches the
        // server.
        save();
    }

    static boolean isPracticeTrade(Trade t) {
        String side = t.side;
        // Anything not prefixed with live-, including a null side, is treated as practice.
        return side == null || !side.startsWith("live-");
    }

    /** Sell a fraction (0-1) of the open position, at the current price. */
    public String sell(Coin c, double fraction) {
        // Guards run in order: no position, no price, then still settling; a non-null return is
        // the message to show.
        Pos p = pos.get(c.pool);

        if (p == null || p.units <= 0) {
            return "You don't hold any " + c.symbol + ".";
        }

        if (Double.isNaN(c.price) || c.price <= 0) {
            return "This coin has no price right now.";
        }

        if (ChainLive.settling(c)) {
            return SETTLING;
        }

        // The fraction is clamped to 0..1, so 1.5 sells everything and a negative value sells
        // nothing.
        fraction = Math.max(0, Math.min(1, fraction));
        double units = p.units * fraction;
        // The units sold are measured at the quote; what the seller walks
        // away with is that quote cut by the price this size moves, less fees.
        double value = units * c.price;
        double cost = p.cost * fraction;
        // Impact and fees come from the sale's worth: 50 units at 2 are worth 100, and with impact
        // 0.01 the seller gets 99 minus costs(100), floored at zero.
        double returned = Math.max(0, value * (1 - impact(c, value)) - costs(value));
        // pnl compares that with the sold share of cost: with cost 80 and fraction 0.5, cost is 40
        // and 99 minus fees minus 40 is the pnl.
        double pnl = returned - cost;

        if (web != null) {
            // Fees and impact percent are recomputed for the web row; costs() and impact() do not
            // change between calls, so they match the values used above.
            webSell(c, p, fraction, units, cost, returned, pnl, costs(value), impact(c, value) * 100.0);
            fromWeb();

            // Keep the price just traded at on the rebuilt position.
            Pos kept = pos.get(c.pool);

            if (kept != null) {
                kept.price = c.price;
            }

            save();

            return null;
        }

        p.units -= units;
        p.cost -= cost;
        p.price = c.price;

        // A near-full sell, or a remainder worth under half a cent, closes the position so dust is
        // not left open.
        if (fraction >= 0.9999 || p.units * c.price < 0.005) {
            pos.remove(c.pool);
        }

        cash += returned;
        realised += pnl;
        log(c, "sell", returned, units, pnl);
        save();

        return null;
    }

    /** Sell a fraction of the open position after the same failure check a buy gets. */
    public String sellHand(Coin c, double fraction) {
        if (ChainLive.settling(c)) {
            return SETTLING;
        }

        // With no position or no price the failure check is skipped and sell() returns its own
        // message.
        Pos p = pos.get(c.pool);

        if (p != null && !Double.isNaN(c.price)) {
            fraction = Math.max(0, Math.min(1, fraction));
            // A sell reprices too, and above the accepted slippage it reverts -
            // charging only the network fee - instead of filling.
            String fail = failCheck(c, fraction * p.units * c.price);

            if (fail != null) {
                return fail;
            }
        }

        return sell(c, fraction);
    }

    public void setFolder(String pool, String folder) {
        // Once a synced list exists, folder changes go through it and are pushed; otherwise only
        // the local map and the local book are updated.
        if (savedList != null) {
            sharedFolder(pool, folder);
            return;
        }
        JSONObject entry = saved.get(pool);
        // A pool that is not saved is ignored.
        if (entry == null) {
            return;
        }
        try {
            if (folder == null) {
                entry.remove("folder");
            } else {
                entry.put("folder", folder);
            }
        } catch (Exception ignored) {
        }
        save();
    }

    public void toggleSave(Coin c) {
        // With a synced list the toggle is applied to it and the local map is rebuilt from it.
        if (savedList != null) {
            sharedToggle(c);
            return;
        }
        // remove returns null only when the pool was not saved, which is when it gets added.
        if (saved.remove(c.pool) == null) {
            try {
                JSONObject p = new JSONObject();
                p.put("pool", c.pool);
                p.put("symbol", c.symbol);
                p.put("name", c.name);
                p.put("image", c.image);
                saved.put(c.pool, p);
            } catch (Exception ignored) {
            }
        }

        save();
    }

    // MARK: - Local storage -------------------------------------------------

    private void load() {
        // Nothing stored means a first run, which keeps the START cash and empty collections.
        String stored = prefs.getString("book", null);

        if (stored == null) {
            return;
        }

        // A parse error part way through keeps whatever was read before it.
        try {
            JSONObject o = new JSONObject(stored);
            double storedCash = o.optDouble("cash", START);
            // NaN or negative stored cash falls back to START.
            cash = Double.isNaN(storedCash) || storedCash < 0 ? START : storedCash;
            realised = o.optDouble("realised", 0);
            JSONArray held = o.optJSONArray("pos");

            if (held != null) {
                for (int i = 0; i < held.length(); i++) {
                    JSONObject row = held.getJSONObject(i);
                    Pos p = new Pos();
                    p.pool = row.optString("pool");
                    p.symbol = row.optString("symbol");
                    p.name = row.optString("name");
                    p.image = row.optString("image");
                    p.units = row.optDouble("units", 0);
                    p.cost = row.optDouble("cost", 0);
                    p.price = row.optDouble("price", Double.NaN);
                    p.mint = row.has("mint") ? row.optString("mint") : null;

                    // Positions without a pool or with no units are not restored.
                    if (!p.pool.isEmpty() && p.units > 0) {
                        pos.put(p.pool, p);
                    }
                }
            }

            JSONArray log = o.optJSONArray("trades");

            if (log != null) {
                for (int i = 0; i < log.length(); i++) {
                    JSONObject row = log.getJSONObject(i);
                    Trade t = new Trade();
                    t.at = row.optLong("at");
                    t.pool = row.optString("pool");
                    t.symbol = row.optString("symbol");
                    t.side = row.optString("side");
                    t.usd = row.optDouble("usd", 0);
                    t.units = row.optDouble("units", 0);
                    t.price = row.optDouble("price", 0);
                    t.pnl = row.optDouble("pnl", 0);
                    // sig and mint stay null when absent, which is what hasSig, lastLiveBuy and
                    // toWeb test for.
                    t.sig = row.has("sig") ? row.optString("sig") : null;
                    t.mint = row.has("mint") ? row.optString("mint") : null;
                    t.recorded = row.optBoolean("recorded", false);
                    t.born = row.optLong("born", 0);
                    t.all = row.optBoolean("all", false);
                    trades.add(t);
                }
            }

            JSONArray list = o.optJSONArray("saved");

            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject row = list.getJSONObject(i);

                    if (!row.optString("pool").isEmpty()) {
                        saved.put(row.optString("pool"), row);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void loadShared() {
        String stored = prefs.getString("savedShared", null);

        if (stored == null) {
            return;
        }

        try {
            // A stored list that won't parse leaves savedList null, so the local saved map stays
            // in use.
            savedList = new JSONObject(stored);
            sharedRev = prefs.getLong("savedRev", 0);
            sharedUid = prefs.getString("savedUid", null);
            sharedDirty = prefs.getBoolean("savedDirty", false);
            // Replaces the saved map restored by load() with the synced list.
            fromShared();
        } catch (Exception e) {
            savedList = null;
        }
    }

    private void loadWeb() {
        String stored = prefs.getString("web", null);

        if (stored == null) {
            return;
        }

        try {
            // The pool map is read in the same try as the book, so a bad pool map discards the web
            // book as well.
            web = new JSONObject(stored);
            webRev = prefs.getLong("webRev", 0);
            webUid = prefs.getString("webUid", null);
            webDirty = prefs.getBoolean("webDirty", false);
            JSONObject pools = new JSONObject(prefs.getString("poolOfMint", "{}"));
            Iterator<String> keys = pools.keys();

            while (keys.hasNext()) {
                String mint = keys.next();
                poolOfMint.put(mint, pools.optString(mint));
            }

            // Rebuilding here overwrites the cash, positions and sells that load() restored,
            // keeping only prices, buys and live trades.
            fromWeb();
        } catch (Exception e) {
            web = null;
        }
    }

    /** @brief Adds a practice trade to the front of the log, keeping the newest 200. */
    private void log(Coin c, String side, double usd, double units, double pnl) {
        Trade t = new Trade();
        t.at = System.currentTimeMillis();
        t.pool = c.pool;
        t.mint = c.mint;
        t.symbol = c.symbol;
        t.side = side;
        t.usd = usd;
        t.units = units;
        t.price = c.price;
        t.pnl = pnl;
        t.born = c.createdAt;
        // Newest first at index 0; the cap of 200 removes the oldest entries, live trades
        // included.
        trades.add(0, t);

        while (trades.size() > 200) {
            trades.remove(trades.size() - 1);
        }
    }

    private void save() {
        try {
            JSONObject o = new JSONObject();
            // Price and mint are written only when known, so a reload sees NaN and null again
            // rather than zero or an empty string.
            o.put("cash", cash);
            o.put("realised", realised);
            JSONArray held = new JSONArray();

            for (Pos p : pos.values()) {
                JSONObject row = new JSONObject();
                row.put("pool", p.pool);
                row.put("symbol", p.symbol);
                row.put("name", p.name);
                row.put("image", p.image);
                row.put("units", p.units);
                row.put("cost", p.cost);

                if (!Double.isNaN(p.price)) {
                    row.put("price", p.price);
                }

                if (p.mint != null && !p.mint.isEmpty()) {
                    row.put("mint", p.mint);
                }

                held.put(row);
            }

            o.put("pos", held);
            JSONArray log = new JSONArray();

            for (Trade t : trades) {
                JSONObject row = new JSONObject();
                row.put("at", t.at);
                row.put("pool", t.pool);
                row.put("symbol", t.symbol);
                row.put("side", t.side);
                row.put("usd", t.usd);
                row.put("units", t.units);
                row.put("price", t.price);
                row.put("pnl", t.pnl);

                if (t.sig != null) {
                    row.put("sig", t.sig);
                }

                if (t.mint != null) {
                    row.put("mint", t.mint);
                }

                if (t.recorded) {
                    row.put("recorded", true);
                }

                if (t.born > 0) {
                    row.put("born", t.born);
                }

                if (t.all) {
                    row.put("all", true);
                }

                log.put(row);
            }

            o.put("trades", log);
            JSONArray list = new JSONArray();

            for (JSONObject entry : saved.values()) {
                list.put(entry);
            }

            o.put("saved", list);
            // apply() writes asynchronously, so the call returns before the data reaches disk.
            prefs.edit().putString("book", o.toString()).apply();
        } catch (Exception ignored) {
        }

        // Any local save with a web book present marks it dirty and schedules a push, except while
        // a pulled book is being adopted.
        if (web != null && !adopting) {
            webDirty = true;
            saveWeb();
            schedulePush();
        }
    }

    private void saveWeb() {
        if (web == null) {
            return;
        }

        try {
            // The pool map is saved with the book so positions keyed by mint get their pools back
            // after a restart without a new lookup.
            prefs.edit().putString("web", web.toString()).putLong("webRev", webRev).putString("webUid", webUid)
                    .putBoolean("webDirty", webDirty).putString("poolOfMint", new JSONObject(poolOfMint).toString())
                    .apply();
        } catch (Exception ignored) {
        }
    }

    /** @brief Pushes 1.5 seconds after the last save. */
    private void schedulePush() {
        // Each save bumps saveNo and reposts the push, so a burst of saves within 1.5 seconds
        // becomes one push carrying all of them.
        saveNo++;
        Net.MAIN.removeCallbacks(pushRun);
        Net.MAIN.postDelayed(pushRun, 1500);
    }

    // MARK: - Web engine mirror -------------------------------------------

    private static double optFiniteDouble(final JSONObject o, final String key, final double fallback) {
        // optDouble yields NaN for a missing or unreadable value only when the fallback is NaN;
        // infinities and NaN are both mapped to the fallback.
        double value = o.optDouble(key, fallback);
        return Double.isNaN(value) || Double.isInfinite(value) ? fallback : value;
    }

    /**
     * @brief The web engine's starting state: starting cash, nothing held, nothing
     *        closed, every retired total zero, no resets.
     */
    public static JSONObject blankWeb() throws JSONException {
        final JSONObject retired = new JSONObject();
        final String[] zero = {"n", "trades", "wins", "losses", "breakeven", "fees", "fails",
                               "sand", "grossProfit", "grossLoss", "grossPnl", "grossWin",
                               "volume", "holdMs"};
        // Every retired counter starts at zero so trim can add to it directly.
        for (String k : zero) {
            retired.put(k, 0);
        }

        return new JSONObject().put("v", 1).put("cash", START).put("start", START)
                .put("positions", new JSONObject()).put("closed", new JSONArray())
                .put("retired", retired).put("seq", 0).put("resets", 0)
                .put("opened", System.currentTimeMillis())
                .put("slipTol", 15);
    }

    /** @brief Seeds a web book from this device's cash, positions and sells. */
    private JSONObject toWeb() throws JSONException {
        // Built only when the server has no book for this user; cash is copied as it stands.
        JSONObject book = blankWeb();
        book.put("cash", cash);
        JSONObject positions = new JSONObject();

        for (Pos p : pos.values()) {
            String mint = p.mint;

            if (mint == null || mint.isEmpty()) {
                // A position with no mint borrows one from any logged trade of the same pool,
                // falling back to the pool itself as the key.
                for (Trade t : trades) {
                    if (p.pool.equals(t.pool) && t.mint != null && !t.mint.isEmpty()) {
                        mint = t.mint;
                        break;
                    }
                }
            }

            if (mint == null || mint.isEmpty()) {
                mint = p.pool;
            }

            // Each position becomes one fill opened now with no fees, and an unknown price is
            // stored as zero, which fromWeb reads back as unknown.
            positions.put(mint, new JSONObject().put("mint", mint).put("pool", p.pool).put("sym", p.symbol)
                    .put("name", p.name)
                    .put("image", p.image != null && p.image.length() < 600 ? p.image : "").put("units", p.units)
                    .put("cost", p.cost).put("fees", 0).put("fills", 1).put("opened", System.currentTimeMillis())
                    .put("lastPrice", Double.isNaN(p.price) ? 0.0 : p.price));
        }

        book.put("positions", positions);
        JSONArray closed = new JSONArray();
        long seq = 0;

        // Oldest first.
        for (int i = trades.size() - 1; i >= 0; i--) {
            Trade t = trades.get(i);

            // Only practice sells become closed rows; live-sell trades fail this check and stay
            // local.
            if (!"sell".equals(t.side)) {
                continue;
            }

            // Size is the cost basis: a sale that returned 120 with pnl 20 gives a size of 100 and
            // a pnlPct of 20.
            double size = t.usd - t.pnl;
            seq++;
            // Ids follow nextId's pattern with zero resets, and seq continues from the count of
            // rows written.
            closed.put(new JSONObject().put("id", "p_0r" + seq + "_phone").put("sym", t.symbol)
                    .put("mint", t.mint == null ? t.pool : t.mint).put("failed", false).put("at", t.at)
                    .put("openedAt", t.at).put("size", size).put("out", t.usd).put("pnl", t.pnl)
                    .put("pnlPct", size > 0 ? t.pnl / size * 100.0 : 0.0).put("fees", 0).put("units", t.units)
                    .put("price", t.price).put("pool", t.pool));
        }

        book.put("closed", closed);
        book.put("seq", seq);
        return book;
    }

    /** @brief Folds the oldest closed rows beyond 800 into the retired totals. */
    private void trim() throws JSONException {
        // Closed rows are appended, so the oldest are at the front; 803 rows give over = 3 and the
        // first three are folded.
        final JSONArray closed = web.getJSONArray("closed");
        final int over = closed.length() - 800;
        if (over <= 0) {
            return;
        }

        JSONObject r = web.optJSONObject("retired");
        if (r == null) {
            // A book without retired totals gets a zeroed set before anything is folded into it.
            web.put("retired", r = blankWeb().getJSONObject("retired"));
        }

        final JSONArray keep = new JSONArray();
        for (int i = 0; i < closed.length(); i++) {
            final JSONObject row = closed.getJSONObject(i);
            if (i >= over) {
                keep.put(row);
                continue;
            }

            r.put("n", optFiniteDouble(r, "n", 0) + 1);
            r.put("fees", optFiniteDouble(r, "fees", 0) + optFiniteDouble(row, "fees", 0));
            if (row.optBoolean("sandwiched")) {
                r.put("sand", optFiniteDouble(r, "sand", 0) + 1);
            }

            // Failed rows count toward n, fees, sandwiches and fails but not toward trades, wins,
            // losses or volume.
            if (row.optBoolean("failed")) {
                r.put("fails", optFiniteDouble(r, "fails", 0) + 1);
                continue;
            }

            r.put("trades", optFiniteDouble(r, "trades", 0) + 1);
            double pnl = optFiniteDouble(row, "pnl", 0);
            if (pnl > 0) {
                r.put("wins", optFiniteDouble(r, "wins", 0) + 1);
                r.put("grossProfit", optFiniteDouble(r, "grossProfit", 0) + pnl);
            } else if (pnl < 0) {
                r.put("losses", optFiniteDouble(r, "losses", 0) + 1);
                // Losses are stored as a positive amount, so realised subtracts grossLoss from
                // grossProfit.
                r.put("grossLoss", optFiniteDouble(r, "grossLoss", 0) - pnl);
            } else {
                r.put("breakeven", optFiniteDouble(r, "breakeven", 0) + 1);
            }

            // Without a stored grossPnl, it is pnl plus fees.
            double grossPnl = row.has("grossPnl")
                    ? optFiniteDouble(row, "grossPnl", 0)
                    : pnl + optFiniteDouble(row, "fees", 0);
            r.put("grossPnl", optFiniteDouble(r, "grossPnl", 0) + grossPnl);
            if (grossPnl > 0) {
                r.put("grossWin", optFiniteDouble(r, "grossWin", 0) + grossPnl);
            }

            r.put("volume", optFiniteDouble(r, "volume", 0)
                    + optFiniteDouble(row, "size", 0));
            // Hold time is close time minus open time, clamped at zero for rows whose times are
            // missing or reversed.
            r.put("holdMs", optFiniteDouble(r, "holdMs", 0)
                    + Math.max(0, row.optLong("at", 0) - row.optLong("openedAt", 0)));
        }

        web.put("closed", keep);
    }

    /** @brief The next trade id: reset count, sequence number and time in base-36 seconds. */
    private String nextId() throws JSONException {
        // Every fill and failure advances seq and stores it back in the book, so ids stay unique
        // across pushes and restarts.
        long seq = web.optLong("seq", 0) + 1;
        web.put("seq", seq);

        // With 2 resets and seq 15 the id starts p_2r15_, followed by the current Unix seconds in
        // base 36.
        return "p_" + web.optLong("resets", 0) + "r" + seq + "_"
                + Long.toString(System.currentTimeMillis() / 1000, 36);
    }

    private void webBuy(Coin c, double usd, double units, double fees) {
        try {
            // Advances the sequence, as every fill does.
            nextId();
            JSONObject positions = web.optJSONObject("positions");

            if (positions == null) {
                positions = new JSONObject();
                web.put("positions", positions);
            }

            // The row is found by mint or pool, so a buy adds to an existing position even when it
            // was keyed differently.
            String key = webKeyFor(c);
            JSONObject row = positions.optJSONObject(key);
            long now = System.currentTimeMillis();

            if (row == null) {
                // A new row's mint falls back to its key, which is the pool when the coin has no
                // mint.
                row = new JSONObject().put("mint", c.mint != null && !c.mint.isEmpty() ? c.mint : key)
                        .put("sym", c.symbol).put("name", c.name).put("units", 0).put("cost", 0).put("fees", 0)
                        .put("fills", 0).put("opened", now);
                positions.put(key, row);
            }

            // Units, cost and fees accumulate over fills, and fills counts them.
            row.put("units", optFiniteDouble(row, "units", 0) + units);
            row.put("cost", optFiniteDouble(row, "cost", 0) + usd);
            row.put("fees", optFiniteDouble(row, "fees", 0) + fees);
            row.put("fills", row.optLong("fills", 0) + 1);
            row.put("lastPrice", c.price);

            if (c.pool != null && !c.pool.isEmpty()) {
                row.put("pool", c.pool);
            }

            // The first short image is kept and later buys never replace it.
            if (c.image != null && c.image.length() < 600 && row.optString("image", "").isEmpty()) {
                row.put("image", c.image);
            }

            if (c.createdAt > 0 && row.optLong("born", 0) <= 0) {
                row.put("born", c.createdAt);
            }

            if (!Double.isNaN(c.liquidity)) {
                row.put("lp", c.liquidity);
            }

            // Cash drops by the full dollar amount, floored at zero.
            web.put("cash", Math.max(0, optFiniteDouble(web, "cash", START) - usd));
        } catch (Exception ignored) {
        }
    }

    /** @brief Records a failed trade in the web book, charging its fee. */
    private void webFail(Coin c, String why, double fee) {
        if (web == null) {
            return;
        }

        try {
            String id = nextId();
            long now = System.currentTimeMillis();
            JSONArray closed = web.getJSONArray("closed");
            // A failure is a closed row with no size or output and a pnl of minus the fee, so a
            // dropped trade records a zero loss.
            closed.put(new JSONObject().put("id", id).put("sym", c.symbol)
                    .put("mint", c.mint != null && !c.mint.isEmpty() ? c.mint : c.pool)
                    .put("failed", true).put("why", why).put("at", now)
                    .put("openedAt", now).put("size", 0).put("out", 0).put("pnl", -fee).put("pnlPct", 0)
                    .put("fees", fee).put("units", 0).put("price", c.price));
            web.put("cash", Math.max(0, optFiniteDouble(web, "cash", START) - fee));
            // Every new closed row is followed by trim so the list stays at 800 or fewer.
            trim();
        } catch (Exception ignored) {
        }
    }

    /** @brief The web position key matching this coin by mint or pool; else its mint, or its pool. */
    private String webKeyFor(Coin c) {
        JSONObject positions = web.optJSONObject("positions");

        if (positions != null) {
            Iterator<String> keys = positions.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject row = positions.optJSONObject(key);

                if (row == null) {
                    continue;
                }

                // A mint match is tried before a pool match in each row, and the first matching
                // row in key order wins.
                if (c.mint != null && !c.mint.isEmpty()
                        && (c.mint.equals(key) || c.mint.equals(row.optString("mint")))) {
                    return key;
                }

                if (c.pool != null && (c.pool.equals(key) || c.pool.equals(row.optString("pool")))) {
                    return key;
                }
            }
        }

        // With no matching row the coin's mint becomes the key, or its pool when no mint is known.
        if (c.mint != null && !c.mint.isEmpty()) {
            return c.mint;
        }

        return c.pool;
    }

    private void webSell(Coin c, Pos p, double fraction, double units, double cost, double returned, double pnl,
                         double fees, double impactPct) {
        try {
            JSONObject positions = web.optJSONObject("positions");
            // The key saved on the rebuilt position is preferred, so the sell settles the exact
            // row the position came from.
            String key = p.webKey;

            if (key == null) {
                key = webKeyFor(c);
            }

            JSONObject row = positions == null ? null : positions.optJSONObject(key);
            String id = nextId();
            long now = System.currentTimeMillis();
            // The sold share of the fees the position paid on the way in.
            double feeShare = row == null ? 0 : optFiniteDouble(row, "fees", 0) * fraction;
            long opened = row == null ? now : row.optLong("opened", now);
            JSONObject close = new JSONObject().put("id", id).put("sym", c.symbol)
                    .put("mint", c.mint != null && !c.mint.isEmpty() ? c.mint : key)
                    .put("failed", false).put("at", now)
                    .put("openedAt", opened).put("size", cost).put("out", returned)
                    .put("pnl", pnl).put("pnlPct", cost > 0 ? pnl / cost * 100.0 : 0.0).put("fees", fees + feeShare)
                    .put("leaderCut", 0).put("impactPct", impactPct).put("sandwiched", false).put("units", units)
                    .put("price", c.price).put("pool", c.pool);

            if (row != null && row.optLong("born", 0) > 0) {
                // Token age at opening, in minutes, is stored only when the row knows a launch
                // time; fromWeb turns it back into a launch time.
                close.put("tokenAgeMin",
                        Math.max(0.0, (row.optLong("opened", now) - row.optLong("born")) / 60000.0));
            }

            web.getJSONArray("closed").put(close);

            if (row != null) {
                row.put("units", optFiniteDouble(row, "units", 0) - units);
                row.put("cost", optFiniteDouble(row, "cost", 0) - cost);
                row.put("fees", optFiniteDouble(row, "fees", 0) - feeShare);
                row.put("lastPrice", c.price);

                // The row closes on a near-full sell, on a remainder of 1e-9 units or less, or on
                // one worth under half a cent, as the local path does.
                if (fraction >= 0.9999 || optFiniteDouble(row, "units", 0) <= 1e-9
                        || optFiniteDouble(row, "units", 0) * c.price < 0.005) {
                    positions.remove(key);
                }
            }

            // Cash rises by the dollars returned; a sale whose row was not found still credits
            // cash and logs a closed row.
            web.put("cash", optFiniteDouble(web, "cash", START) + returned);
            trim();
        } catch (Exception ignored) {
        }
    }
}
