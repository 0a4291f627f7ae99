/*
 * Keeps trade notes, shared holdings and recovered trades in step between the phone, the server
 * and the chain, mostly through asynchronous callbacks. Notes are debounced per signature on
 * Net.MAIN before a PATCH. Holdings run as a chain: holdings() checks the rate slot, profile flags
 * and clan membership, then publish() reads balances, prices them in one lookup, upserts the rows
 * and deletes the rest. recover() reads swap history once, replays it oldest first through an
 * average-cost lot per mint, then fills in symbols before handing trades to the book. The static
 * fields pending, lastHoldings and recovered hold state across these calls.
 */
package app.raldaria.preview;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

// Syncing with the server and the chain: trade notes, a trade's time,
// publishing your wallet's balances to the clan, the holdings read, telling
// the server about a payment, reading a payment back off the chain, and
// rebuilding real trades from a wallet's swap history.
final class Sync {
    /**
     * Never instantiated; every member is static.
     */
    private Sync() {}
    /**
     * Millisecond time of the last claimed publish slot; 0 means the next holdings() call may run
     * at once.
     */
    static long lastHoldings = 0L;

    // Save a note about a trade. It syncs per trade, so it follows your
    // account. Waits out a quiet beat before sending, and the latest word wins.
    static final java.util.Map<String, Runnable> pending = new java.util.HashMap<>();
    public static void thesis(String sig, String text) {
        if (sig == null || sig.isEmpty()) return;
        if (sig.startsWith("open:")) return; // open trades are not synced
        if (!Supa.signedIn()) return;
        // Only a real (base58) transaction signature is synced.
        if (!sig.matches("[1-9A-HJ-NP-Za-km-z]{64,90}")) return;
        // Cancelling the earlier job and posting a fresh one 1500 ms out means only the text from
        // the last call in a burst is sent.
        Runnable old = pending.remove(sig);
        if (old != null) Net.MAIN.removeCallbacks(old);
        // Notes over 600 characters are cut to their first 600.
        final String clipped = text.length() > 600 ? text.substring(0, 600) : text;
        Runnable job = new MultiRunner(sig, 1, clipped);
        pending.put(sig, job);
        Net.MAIN.postDelayed(job, 1500);
    }

    /** MultiRunner 1: the quiet beat is over; the note goes to the server. */
    static void saveThesis(String sig, String clipped) {
        // The job takes itself out of the map when it runs, so a later call does not cancel a
        // job that already ran.
        pending.remove(sig);
        // An empty note clears the column.
        JSONObject body = new JSONObject();
        try { body.put("thesis", clipped.isEmpty() ? JSONObject.NULL : clipped); } catch (Exception ig) {}
        // Filtering on both signature and user id means only the signed-in user's row for that
        // trade is patched.
        Supa.rest("PATCH", "trades?signature=eq." + sig + "&user_id=eq." + Supa.userId(), body.toString(), null,
            new DoneRouter2(9));
    }
    static void onThesisError(String res, Exception e) {}

    // A trade's time: numeric stamps come in seconds or ms, text stamps as
    // ISO or Postgres timestamptz (" +00"). Flat text sorts "9" above "1",
    // so compare real moments instead.
    static int compareByBlockTime(JSONObject a, JSONObject b) {
        // A missing field reads as "", which at() turns into 0, so swaps without a time sort
        // first.
        return Long.compare(at(a.optString("blockTime")),
            at(b.optString("blockTime")));
    }

    /**
     * Numeric example: "1717243200" is below 1e12 and becomes 1717243200000 ms; a 13-digit value
     * above 1e12 is kept as is. Unreadable text, including null, ends as 0.
     */
    public static long at(String bt) {
        try {
            if (bt.matches("[0-9]+")) { // numeric stamp: seconds or already-ms
                long n = Long.parseLong(bt);
                return n > 1_000_000_000_000L ? n : n * 1000L;
            }
            // A Postgres stamp "yyyy-MM-dd HH:mm:ss+00" becomes "yyyy-MM-ddTHH:mm:ssZ", then
            // "+00:00" before parsing. Stamps with a full offset such as "+05:30" parse directly.
            String s = bt.trim().replace(" ", "T"); // "2024-06-01 12:00:00+00"
            // A zone offset without minutes ("+00") is not read by
            // OffsetDateTime, so it becomes "Z".
            if (s.endsWith("+00")) s = s.substring(0, s.length() - 3) + "Z";
            return (s.endsWith("Z") ? java.time.OffsetDateTime.parse(s.replace("Z", "+00:00"))
                .toInstant() : java.time.OffsetDateTime.parse(s).toInstant()).toEpochMilli();
        } catch (Exception e) {
            // Last try: the untouched text as an Instant; if that fails too, 0 marks "no time",
            // which importSwaps skips.
            try { return java.time.Instant.parse(bt).toEpochMilli(); } catch (Exception e2) {}
            return 0L;
        }
    }

    // ── holdings: show your wallet's real bags to the clan ──
    // Publish your wallet's bags (≥ $1) so the clan sees what you hold.
    // Always called fresh from live balances.
    static void publishBalances(String home, JSONObject bal) {
        // With no balance map nothing is written or deleted.
        if (bal == null) return;
        // SOL and USDC are left out; only other tokens are listed.
        java.util.LinkedHashMap<String,Double> raw = new java.util.LinkedHashMap<>();
        for (java.util.Iterator<String> it = bal.keys(); it.hasNext();) {
            String m = it.next();
            if ("SOL".equals(m)) continue;
            if ("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(m)) continue; // USDC
            double ui = bal.optJSONObject(m).optDouble("uiAmount", 0);
            if (ui > 0) raw.put(m, ui);
        }
        // No tokens held means every row of yours is deleted, since an empty keep list adds no
        // mint filter.
        if (raw.isEmpty()) { clearOthers(home, new ArrayList<>()); return; }
        // Price every bag in one lookup, then write them.
        java.util.ArrayList<String> mints = new java.util.ArrayList<>(raw.keySet());
        // The first argument becomes user_id in the rows and in the delete filter.
        MainActivity.jupMany(mints, new MultiCallback3(mints, raw, home, 0));
    }
    /** MultiCallback3: the priced bags are written. */
    static void upsertHoldings(java.util.ArrayList<String> priced,
                               java.util.LinkedHashMap<String, Double> held,
                               String home, java.util.Map<String, Coin> prices, boolean full) {
        // A failed or empty price lookup leaves existing rows untouched; nothing is deleted
        // either.
        if (!full || prices.isEmpty()) return; // only a successful lookup with prices writes anything
        org.json.JSONArray rows = new org.json.JSONArray();
        java.util.ArrayList<String> keeping = new java.util.ArrayList<>();
        String now = Inbox.isoNow();
        for (String m : priced) {
            Coin c = prices.get(m);
            // An unpriced mint is not kept, so clearOthers deletes its old row.
            if (c == null) continue;
            double amt = held.get(m);
            // Example: 2500 units at 0.0004 is exactly $1.00 and is kept. A value of 3.456 is
            // stored as 3.46 through Math.round(345.6)/100.
            double usd = amt * c.price;
            // bags under a dollar are dust and stay out of the book
            if (usd < 1.0) continue;
            try { rows.put(new JSONObject().put("user_id", home).put("mint", m)
                .put("symbol", c.symbol).put("amount", amt).put("usd", Math.round(usd*100.0)/100.0)
                // null, never 0: no cost is known here
                .put("cost_usd", JSONObject.NULL).put("at", now)); keeping.add(m); } catch (Exception ig) {}
        }
        // Upsert the priced bags, then drop every other row of yours.
        if (rows.length() > 0) {
            java.util.HashMap<String,String> hdrs = new java.util.HashMap<>();
            // With on_conflict=user_id,mint, merge-duplicates turns the POST into an upsert, and
            // return=minimal asks for no body back.
            hdrs.put("Prefer", "resolution=merge-duplicates,return=minimal");
            // The delete runs in the callback whatever the upsert returned, so it always follows
            // the write.
            Supa.rest("POST", "holdings?on_conflict=user_id,mint", rows.toString(), hdrs,
                new DoneDispatch2(keeping, 17, home));
        } else clearOthers(home, keeping);
    }
    /** DoneDispatch2 17: the upsert answered; the other rows go. */
    static void finishPublish(String home, java.util.ArrayList<String> keeping, String res, Exception err) {
        clearOthers(home, keeping);
    }
    static void onClearError(String res, Exception e) {}
    /**
     * Example: keeping [A,B] gives "holdings?user_id=eq.X&mint=not.in.(A,B)"; an empty list
     * deletes all of the user's rows.
     */
    public static void clearOthers(String home, java.util.List<String> keeping) {
        StringBuilder url = new StringBuilder("holdings?user_id=eq." + home);
        if (!keeping.isEmpty()) {
            url.append("&mint=not.in.("); // keep the named mints
            for (int i = 0; i < keeping.size(); i++) url.append(i == 0 ? "" : ",").append(keeping.get(i));
            url.append(")");
        }
        Supa.rest("DELETE", url.toString(), null, null, new DoneRouter2(7));
    }

    // ── real trades: rebuild what your wallet actually did ──────────
    // Pull the wallet's swap history and add the real fills to your journal.
    // Deduped by signature, so it never doubles a trade already there. Runs
    // once (again only after a failed read), and only in Live mode.
    static boolean recovered = false;
    public static void recover(MainActivity a) {
        final String home = Wallet.address();
        if (recovered || home == null) return;
        if (!"live".equals(a.getSharedPreferences("app", Context.MODE_PRIVATE).getString("mode","practice"))) return;
        if (Double.isNaN(Live.solPx)) return;
        // Claimed before the network call, so repeated calls while it is in flight do nothing.
        recovered = true;
        Net.get("https://worker.jup.ag/swap-transactions/" + home, null, new ActivityDoneRouter(a, 4));
    }
    static void importSwaps(MainActivity a, String res, Exception err) {
        // Once a response has arrived, any later parse failure keeps the flag set, so the import
        // is not tried again.
        if (res == null) { recovered = false; return; } // retry next round
        try {
            org.json.JSONArray sw = new org.json.JSONObject(res).optJSONArray("swaps");
            if (sw == null || sw.length() == 0) return;
            double usd = Live.solPx;
            // Rebuild the fills, then look up the traded tokens' symbols in
            // one batched call.
            java.util.ArrayList<org.json.JSONObject> list = new java.util.ArrayList<>();
            for (int i = 0; i < sw.length(); i++) list.add(sw.getJSONObject(i));
            // Oldest first, so a sell meets the average cost the buys before
            // it left behind.
            list.sort(new SortComparator(3));
            // Each entry holds the total units held and the total USD paid for them, replayed in
            // time order.
            java.util.HashMap<String,double[]> lot = new java.util.HashMap<>(); // mint -> {units, costUsd}
            java.util.ArrayList<Book.Trade> batch = new java.util.ArrayList<>();
            java.util.HashSet<String> tokens = new java.util.HashSet<>();
            Book book = a.book;
            for (org.json.JSONObject o : list) {
                String sig = o.optString("txHash"), input = o.optString("inputMint"), output = o.optString("outputMint");
                double inAmt = o.optDouble("inputAmount",0), outAmt = o.optDouble("outputAmount",0);
                long bt = at(o.optString("blockTime"));
                if (sig.isEmpty() || bt<=0 || inAmt<=0 || outAmt<=0) continue;
                // A swap from USDC or the SOL mint is a buy. A swap into one of them is a sell.
                boolean buy = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(input)
                    || "So11111111111111111111111111111111111111112".equals(input);
                // Skipped when both sides are base mints or neither is.
                if (buy == ("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(output)
                    || "So11111111111111111111111111111111111111112".equals(output))) continue; // not token-for-base
                String token = buy ? output : input;
                double baseUnits = buy ? inAmt : outAmt, units = buy ? outAmt : inAmt;
                String baseMint = buy ? input : output;
                // USDC counts one to one as dollars. SOL is valued at the current Live.solPx, not
                // at its price when the swap happened.
                double baseUsd = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v".equals(baseMint) ? baseUnits : (Double.isNaN(usd) ? Double.NaN : baseUnits*usd);
                if (Double.isNaN(baseUsd)) continue;
                double[] L = lot.get(token); if (L==null) { L=new double[]{0,0}; lot.put(token,L); }
                double pnl = 0;
                if (buy) { L[0]+=units; L[1]+=baseUsd; }
                else {
                    // Example: a lot of 100 units costing $50 has an average of 0.5. Selling 40
                    // for $30 gives cost 20 and P&L 10, and leaves 60 units costing $30. A sell
                    // with no lot gets cost equal to proceeds, so its P&L is 0.
                    double avg = L[0]>0 ? L[1]/L[0] : Double.NaN;
                    double costOut = Double.isNaN(avg) ? baseUsd : avg*Math.min(units,L[0]);
                    pnl = baseUsd - costOut;
                    // Selling more than the lot holds costs only the held units and empties the
                    // lot to zero.
                    if (L[0]>0) { double f = Math.min(1, units/L[0]); L[1]-=f*L[1]; L[0]=Math.max(0,L[0]-units); }
                }
                // Checked after the lot update, so trades already in the book still shape the
                // average cost of later sells.
                if (book.hasSig(sig)) continue;
                Book.Trade t = new Book.Trade();
                t.at = bt; t.sig = sig; t.mint = token; t.pool = token;
                t.side = buy ? "live-buy" : "live-sell";
                t.usd = baseUsd; t.units = units; t.price = units>0 ? baseUsd/units : Double.NaN;
                // The first four characters of the mint stand in as the symbol until the lookup
                // replaces them.
                t.pnl = pnl; t.symbol = token.substring(0,4); t.recorded = true;
                batch.add(t); tokens.add(token);
            }
            if (batch.isEmpty()) return;
            // Look up the traded tokens' symbols, at most 30 per call.
            java.util.Set<String> mints = tokens; // token bags this wallet touched
            // Only the first 30 mints in set iteration order are looked up; the others keep the
            // placeholder symbol.
            int n = Math.min(30, mints.size());
            StringBuilder sb = new StringBuilder();
            for (String m : mints) { if (n-->0) sb.append(sb.length()==0?"":",").append(m); else break; }
            Net.get("https://api.geckoterminal.com/api/v2/networks/solana/tokens/multi/"+sb, null,
                new DoneDispatcher(batch, book, a, 16));
        } catch (Exception e) { }
    }
    /**
     * The trades are added even when the symbol response is missing or unparsable; they just keep
     * their placeholder symbols.
     */
    static void addRecoveredTrades(java.util.ArrayList<Book.Trade> batch, Book book, MainActivity a, String res, Exception err) {
        try {
            org.json.JSONArray data = new org.json.JSONObject(res).getJSONArray("data");
            java.util.HashMap<String,String> symByMint = new java.util.HashMap<>();
            for (int i=0;i<data.length();i++) {
                org.json.JSONObject attr = data.getJSONObject(i).getJSONObject("attributes");
                symByMint.put(attr.optString("address"), attr.optString("symbol","?"));
            }
            for (Book.Trade t : batch) {
                // Only the symbol is filled in; price and P&L stay as rebuilt.
                if (symByMint.containsKey(t.mint)) t.symbol = symByMint.get(t.mint);
            }
        } catch (Exception e) { }
        book.addFound(batch);
        // Tell the user how many real trades just came in.
        Picks.Note.make(a, "Added " + batch.size()
            + (batch.size()==1 ? " real trade" : " real trades") + " made outside this phone to your journal.", 1).show();
    }

    // Post your wallet's current bags to your clan. Always fresh: read off
    // the chain now and priced.
    public static void publish(String home, String key) {
        // The balances are read for the wallet address, and the rows are written under the user
        // id.
        Chain.holdings(home, new Forwarder(1, key));
    }

    // Share your real on-chain bags: only in Live mode, only if your profile
    // allows it (an unset choice counts as yes), at most once per 10 min.
    public static void holdings(Context ctx) {
        final String home = Wallet.address();
        final String key = Supa.userId();
        if (home == null || key == null || !Supa.signedIn()) return;
        long now = System.currentTimeMillis();
        if (now - lastHoldings < 10*60_000L) return;
        if (!"live".equals(ctx.getSharedPreferences("app", Context.MODE_PRIVATE).getString("mode","practice"))) return;
        lastHoldings = now; // claim the slot now; a failed read frees it again
        Supa.rest("GET",
            "profiles?id=eq."+key+"&select=share_clan,share_holdings_follows", null, null,
            new DoneDispatch2(key, 18, home));
    }

    /** DoneDispatch2 18: the profile's sharing flags, then the clan, then the publish. */
    static void onProfileLoaded(String home, String key, String prof, Exception perr) {
        org.json.JSONObject p;
        try { p = new org.json.JSONArray(prof).getJSONObject(0); }
        catch (Exception ig) { lastHoldings = 0L; return; } // couldn't verify → allow a retry
        // A missing or null flag counts as true; only an explicit false turns sharing off.
        boolean shareClan = !p.has("share_clan") || p.isNull("share_clan")
            || p.optBoolean("share_clan", true);
        boolean shareHolds = !p.has("share_holdings_follows") || p.isNull("share_holdings_follows")
            || p.optBoolean("share_holdings_follows", true);
        Supa.rpc("clan_mine", new org.json.JSONObject(), (cm, cerr) -> {
            org.json.JSONArray mine;
            // If the clan read fails, the publish goes ahead as if there were no clan when
            // follow sharing is on. Otherwise the slot is freed and nothing changes.
            try { mine = new org.json.JSONArray(cm); }
            catch (Exception e) {
                if (!shareHolds) { lastHoldings = 0L; return; }
                mine = new org.json.JSONArray();
            }
            // Without the follow switch, bags are still shown to a
            // clan you're in when share_clan allows it; otherwise
            // your rows are cleared.
            if (!shareHolds && (mine.length() <= 0 || !shareClan)) {
                clearOthers(key, new java.util.ArrayList<>());
                return;
            }
            publish(home, key);
        });
    }

    // Check, on the chain, that a payment you made actually reached them.
    static void checkPaymentResult(Sync.Verdict v, String u, String me, double want, String res, Exception err) {
            try {
                org.json.JSONObject tr = new org.json.JSONObject(res).getJSONObject("result");
                org.json.JSONObject meta = tr.getJSONObject("meta");
                // A non-null meta.err means the transaction was rejected, whatever the balances
                // show.
                if (!meta.isNull("err")) { v.got(false, "That transaction failed on the chain. Nothing arrived."); return; }
                double moved = 0;
                if ("usd".equals(u)) {
                    // The USDC moved is post minus pre for the USDC entry, with a missing entry
                    // counted as 0.
                    java.util.Map<String,Double> pre = MoneyMore.bal(meta.optJSONArray("preTokenBalances"), me);
                    java.util.Map<String,Double> post = MoneyMore.bal(meta.optJSONArray("postTokenBalances"), me);
                    moved = (post.containsKey("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v")?post.get("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"):0)
                        - (pre.containsKey("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v")?pre.get("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v"):0);
                } else {
                    // Account keys arrive either as objects with a pubkey or as plain strings. The
                    // matching index picks the entries from pre/postBalances, and dividing
                    // lamports by 1e9 gives SOL.
                    org.json.JSONArray keys = tr.getJSONObject("transaction").getJSONObject("message").getJSONArray("accountKeys");
                    for (int i=0;i<keys.length();i++){
                        Object k=keys.get(i); String pk=k instanceof org.json.JSONObject?((org.json.JSONObject)k).optString("pubkey"):String.valueOf(k);
                        if (me.equals(pk)) moved = (meta.getJSONArray("postBalances").getLong(i)-meta.getJSONArray("preBalances").getLong(i))/1e9;
                    }
                }
                // Within 1% (at least 0.01) of the amount sent counts as arrived.
                boolean ok = moved > 0 && Math.abs(moved - want) <= Math.max(0.01, want*0.01);
                v.got(ok, ok ? "Checked on the chain: it arrived."
                    : moved > 0 ? "Checked: a different amount arrived ("+("usd".equals(u)?Ui.money(moved):String.format(Locale.US,"%.4f SOL",moved))+")."
                    : "Checked: nothing from it reached your wallet.");
            } catch (Exception e) { v.got(false, "Not checked yet: the chain didn't answer."); }
    }
    /**
     * Receives the outcome and a user-facing message; got is called exactly once per
     * verifyPayment.
     */
    public interface Verdict { void got(boolean arrived, String note); }

    // Read an already-sent payment back off the chain and report whether it
    // arrived. `u` is "usd" for a USDC payment; anything else means SOL.
    public static void verifyPayment(String sig, double want, String u, Sync.Verdict v) {
        String me = Wallet.address();
        if (sig == null || sig.isEmpty() || me == null) { v.got(false, "Not checked: no transaction to check."); return; }
        // jsonParsed encoding gives accountKeys objects with pubkeys.
        // maxSupportedTransactionVersion 0 lets versioned transactions be returned rather than
        // rejected.
        String body = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"getTransaction\",\"params\":[\""+sig+"\",{\"encoding\":\"jsonParsed\",\"maxSupportedTransactionVersion\":0}]}";
        Chain.rpc(body, 0, new DoneRouter(v, u, me, want, 3));
    }

    // Tell the server about a payment made to someone's handle.
    public static void paid(String toHandle, double owed, String sig) {
        // Returns without any call when there is no handle, no signature or no session.
        if (toHandle == null || toHandle.isEmpty() || sig == null || !Supa.signedIn()) return;
        JSONObject q = new JSONObject();
        // Example: "@Alice " becomes "alice", and 12.345 owed becomes 12.35; the unit is always
        // "usd".
        try { q.put("p_to_handle", toHandle.replace("@", "").trim().toLowerCase(Locale.US)); q.put("p_amount", Math.round(owed*100.0)/100.0); q.put("p_unit", "usd"); q.put("p_sig", sig); } catch (Exception ig) {}
        Supa.rpc("notify_payment", q, new DoneRouter2(8));
    }
    static void onPaid(String resp, Exception err) {}

}
