/*
 * Stands in for the market-data and trading APIs: api.geckoterminal.com (pools, trending and new
 * pools, search, tokens, token info, OHLCV, trades), api.dexscreener.com (pairs by token, by pool,
 * search), lite-api.jup.ag (price v3, Ultra balances, token search, swap quote and swap build,
 * trigger orders), datapi.jup.ag (asset search, price charts), worker.jup.ag (a wallet's swaps),
 * frontend-api-v3.pump.fun (coins by creator), pump.fun's picture upload (/api/ipfs),
 * pumpportal.fun's trade-local builder, and the spot feeds of api.coinbase.com, api.kraken.com and
 * api.coingecko.com. Every figure is computed from World: prices from each coin's series, volumes
 * and counts from its trades, balances from the stand-in chain, quotes from prices and pool depth.
 */
package stubs;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Main.J;
import stubs.Main.Req;
import stubs.Main.Res;
import stubs.World.Coin;

/**
 * Answers requests for a set of market-data and trading hosts by registering one handler per host
 * in Main.HOSTS. Every reply is built from the shared World kept in the static field w, so
 * register must run before any handler is called. Each handler dispatches on path prefixes and
 * returns null or an error body for paths it does not serve. Coin records are shaped to each
 * host's JSON layout from the coin's price series, trade statistics, supply and pool reserve.
 * Trigger orders live in World.orders. fillOrders runs on each balances and trigger request, and
 * credits the taking amount to the maker of any open order whose input is now worth at least that
 * amount.
 */
final class Market {
    private Market() {}

    static World w;

    static void register(World world) {
        w = world;
        Main.HOSTS.put("api.geckoterminal.com", Market::gecko);
        Main.HOSTS.put("api.dexscreener.com", Market::dex);
        Main.HOSTS.put("lite-api.jup.ag", Market::jup);
        Main.HOSTS.put("datapi.jup.ag", Market::datapi);
        Main.HOSTS.put("worker.jup.ag", Market::worker);
        Main.HOSTS.put("frontend-api-v3.pump.fun", Market::pumpCoins);
        Main.HOSTS.put("pump.fun", Market::pumpUpload);
        Main.HOSTS.put("pumpportal.fun", r -> r.path.startsWith("/api/trade-local") ? Chain.tradeLocal(r) : null);
        Main.HOSTS.put("api.coinbase.com", Market::coinbase);
        Main.HOSTS.put("api.kraken.com", Market::kraken);
        Main.HOSTS.put("api.coingecko.com", Market::coingecko);
    }

    static List<Coin> listed(String csv) {
        List<Coin> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            Coin c = w.coin(s.trim().replaceFirst("^solana_", ""));
            if (c != null && !out.contains(c)) out.add(c);
        }
        return out;
    }

    static long t() { return World.now() / 1000; }

    /** Memecoins, newest or busiest first, for the boards. */
    static List<Coin> board(Comparator<Coin> by) {
        List<Coin> out = new ArrayList<>();
        for (Coin c : w.coins) if (!c.major && c.created <= World.now()) out.add(c);
        out.sort(by);
        return out;
    }

    static List<Coin> page(List<Coin> all, Req r, int size) {
        int p = Math.max(1, Integer.parseInt(r.q("page", "1")));
        return all.subList(Math.min(all.size(), (p - 1) * size), Math.min(all.size(), p * size));
    }

    static boolean matches(Coin c, String q) {
        String s = q.toLowerCase(Locale.US).trim();
        return c.mint.equalsIgnoreCase(s) || c.pool.equalsIgnoreCase(s) || c.symbol.toLowerCase(Locale.US).contains(s)
                || c.name.toLowerCase(Locale.US).contains(s);
    }

    // ---------------------------------------------------------------- GeckoTerminal

    static JSONObject geckoPool(Coin c) {
        double[][] st = c.stats();
        String[] win = {"m5", "h1", "h6", "h24"};
        JSONObject chg = new JSONObject(), vol = new JSONObject(), tx = new JSONObject();
        double[] secs = {300, 3600, 6 * 3600, 86400};
        for (int k = 0; k < 4; k++) {
            chg.put(win[k], J.s(J.round(c.change(secs[k]), 3)));
            vol.put(win[k], J.s(J.round(st[0][k], 2)));
            // Buyers and sellers are set to 70% of the buy and sell counts, cut to whole numbers,
            // so 10 buys give 7 buyers. GeckoTerminal counts distinct wallets instead.
            tx.put(win[k], J.o("buys", (int) st[1][k], "sells", (int) st[2][k], "buyers", (int) (st[1][k] * 0.7), "sellers", (int) (st[2][k] * 0.7)));
        }
        Coin q = w.byMint.get(c.quote);
        double px = c.px();
        JSONObject at = J.o("address", c.pool, "name", c.symbol + " / " + (q == null ? "SOL" : q.symbol),
                "base_token_price_usd", J.s(px), "base_token_price_native_currency", J.s(px / (q == null ? w.solPx() : q.px())),
                "quote_token_price_usd", J.s(q == null ? w.solPx() : q.px()), "pool_created_at", World.iso(c.created),
                "fdv_usd", J.s(c.mcap()), "market_cap_usd", J.s(c.mcap()), "price_change_percentage", chg,
                "transactions", tx, "volume_usd", vol, "reserve_in_usd", J.s(c.reserveUsd));
        JSONObject rel = J.o("base_token", J.o("data", J.o("id", "solana_" + c.mint, "type", "token")),
                "quote_token", J.o("data", J.o("id", "solana_" + c.quote, "type", "token")),
                "dex", J.o("data", J.o("id", c.dex, "type", "dex")));
        return J.o("id", "solana_" + c.pool, "type", "pool", "attributes", at, "relationships", rel);
    }

    static JSONObject geckoToken(Coin c, boolean full) {
        JSONObject at = J.o("address", c.mint, "name", c.name, "symbol", c.symbol, "decimals", c.decimals,
                "image_url", c.image(), "coingecko_coin_id", c.coingecko);
        if (full) {
            at.put("total_supply", J.s(c.supply * Math.pow(10, c.decimals))).put("price_usd", J.s(c.px()))
              .put("fdv_usd", J.s(c.mcap())).put("market_cap_usd", J.s(c.mcap())).put("total_reserve_in_usd", J.s(c.reserveUsd))
              .put("volume_usd", J.o("h24", J.s(c.stats()[0][3])));
        }
        JSONObject o = J.o("id", "solana_" + c.mint, "type", "token", "attributes", at);
        if (full) o.put("relationships", J.o("top_pools", J.o("data", J.a(J.o("id", "solana_" + c.pool, "type", "pool")))));
        return o;
    }

    static Res poolList(List<Coin> coins, Req r) {
        JSONArray data = new JSONArray(), inc = new JSONArray();
        for (Coin c : coins) {
            data.put(geckoPool(c));
            if (r.q("include", "").contains("base_token")) inc.put(geckoToken(c, false));
        }
        JSONObject o = J.o("data", data);
        if (r.q("include") != null) o.put("included", inc);
        return Res.json(o);
    }

    static Res notFound() { return Res.json(404, J.o("errors", J.a(J.o("status", "404", "title", "Not Found")))); }

    static Res gecko(Req r) {
        String p = r.path.replaceFirst("^/api/v2", "");
        if (p.startsWith("/search/pools")) {
            List<Coin> hits = new ArrayList<>();
            for (Coin c : w.coins) if (matches(c, r.q("query", ""))) hits.add(c);
            return poolList(hits, r);
        }
        if (!p.startsWith("/networks/solana/")) return notFound();
        String[] s = p.substring("/networks/solana/".length()).split("/");
        switch (s[0]) {
            case "trending_pools":
                return poolList(page(board(Comparator.comparingDouble((Coin c) -> -c.stats()[0][1] * (1 + Math.abs(c.change(3600)) / 10))), r, 20), r);
            case "new_pools":
                return poolList(page(board(Comparator.comparingLong((Coin c) -> -c.created)), r, 20), r);
            case "pools": {
                if (s.length > 2 && s[1].equals("multi")) return poolList(listed(s[2]), r);
                Coin c = s.length > 1 ? w.byPool.get(s[1]) : null;
                if (c == null) return notFound();
                if (s.length > 3 && s[2].equals("ohlcv")) return ohlcv(c, s[3], r);
                if (s.length > 2 && s[2].equals("trades")) return geckoTrades(c, r);
                return poolList(List.of(c), r);
            }
            case "tokens": {
                if (s.length > 2 && s[1].equals("multi")) {
                    JSONArray data = new JSONArray(), inc = new JSONArray();
                    for (Coin c : listed(s[2])) { data.put(geckoToken(c, true)); inc.put(geckoPool(c)); }
                    JSONObject o = J.o("data", data);
                    if (r.q("include", "").contains("top_pools")) o.put("included", inc);
                    return Res.json(o);
                }
                Coin c = s.length > 1 ? w.byMint.get(s[1]) : null;
                if (c == null) return notFound();
                if (s.length > 2 && s[2].equals("info")) return tokenInfo(c);
                return Res.json(J.o("data", geckoToken(c, true)));
            }
            default:
                return null;
        }
    }

    static Res tokenInfo(Coin c) {
        double[] sp = c.spread();
        JSONObject holders = J.o("count", c.holders, "distribution_percentage", J.o("top_10", J.s(J.round(sp[0], 4)),
                "11_20", J.s(J.round(sp[1], 4)), "21_40", J.s(J.round(sp[2], 4)), "rest", J.s(J.round(sp[3], 4))), "last_updated", World.iso(World.now()));
        JSONArray sites = new JSONArray();
        if (!c.website.isEmpty()) sites.put(c.website);
        JSONObject at = J.o("address", c.mint, "name", c.name, "symbol", c.symbol, "image_url", c.image(), "websites", sites,
                "description", c.description, "discord_url", null, "telegram_handle", c.telegram.isEmpty() ? null : c.telegram,
                "twitter_handle", c.twitter.isEmpty() ? null : c.twitter, "gt_score", J.round(40 + 50 * World.u01(c.key, 20), 1), "holders", holders);
        return Res.json(J.o("data", J.o("id", "solana_" + c.mint, "type", "token_info", "attributes", at)));
    }

    /** Candles newest first; the one still open closes at the current price. */
    static Res ohlcv(Coin c, String tf, Req r) {
        int agg = Integer.parseInt(r.q("aggregate", "1"));
        long unit = tf.equals("day") ? 86400 : tf.equals("hour") ? 3600 : 60;
        long dt = unit * agg, now = t(), end = Math.min(now, Long.parseLong(r.q("before_timestamp", String.valueOf(now))));
        int limit = Math.min(1000, Integer.parseInt(r.q("limit", "100")));
        JSONArray list = new JSONArray();
        for (long t0 = (end - 1) / dt * dt; list.length() < limit && t0 + dt > c.created / 1000; t0 -= dt) {
            double[] k = c.candle(t0, dt);
            if (t0 + dt > now) { k[3] = c.price(now); k[1] = Math.max(k[1], k[3]); k[2] = Math.min(k[2], k[3]); k[4] *= (now - t0) / (double) dt; }
            list.put(J.a(t0, k[0], k[1], k[2], k[3], J.round(k[4], 2)));
        }
        Coin q = w.byMint.get(c.quote);
        JSONObject meta = J.o("base", J.o("address", c.mint, "name", c.name, "symbol", c.symbol),
                "quote", J.o("address", c.quote, "symbol", q == null ? "SOL" : q.symbol));
        return Res.json(J.o("data", J.o("id", "ohlcv_" + c.pool, "type", "ohlcv_request_response",
                "attributes", J.o("ohlcv_list", list)), "meta", meta));
    }

    static Res geckoTrades(Coin c, Req r) {
        double floor = Double.parseDouble(r.q("trade_volume_in_usd_greater_than", "0"));
        List<JSONObject> all = c.trades(t() - 86400, t() + 1);
        JSONArray data = new JSONArray();
        for (int i = all.size() - 1; i >= 0 && data.length() < 300; i--) {
            JSONObject tr = all.get(i);
            double usd = tr.getDouble("usd");
            if (usd <= floor) continue;
            long ts = tr.getLong("ts");
            double px = c.price(ts), tokens = usd / px, sol = usd / w.solPx();
            boolean buy = "buy".equals(tr.getString("kind"));
            data.put(J.o("id", "solana_" + tr.getString("sig"), "type", "trade", "attributes", J.o(
                    "block_number", ts * 5 / 2, "tx_hash", tr.getString("sig"), "tx_from_address", tr.getString("from"),
                    "from_token_amount", J.s(buy ? sol : tokens), "to_token_amount", J.s(buy ? tokens : sol),
                    "price_from_in_usd", J.s(buy ? w.solPx() : px), "price_to_in_usd", J.s(buy ? px : w.solPx()),
                    "block_timestamp", World.iso(ts * 1000), "kind", tr.getString("kind"), "volume_in_usd", J.s(J.round(usd, 4)),
                    "from_token_address", buy ? c.quote : c.mint, "to_token_address", buy ? c.mint : c.quote)));
        }
        return Res.json(J.o("data", data));
    }

    // ---------------------------------------------------------------- DexScreener

    static JSONObject pair(Coin c) {
        double[][] st = c.stats();
        String[] win = {"m5", "h1", "h6", "h24"};
        double[] secs = {300, 3600, 6 * 3600, 86400};
        JSONObject txns = new JSONObject(), vol = new JSONObject(), chg = new JSONObject();
        for (int k = 0; k < 4; k++) {
            txns.put(win[k], J.o("buys", (int) st[1][k], "sells", (int) st[2][k]));
            vol.put(win[k], J.round(st[0][k], 2));
            chg.put(win[k], J.round(c.change(secs[k]), 2));
        }
        Coin q = w.byMint.get(c.quote);
        double qpx = q == null ? w.solPx() : q.px(), px = c.px();
        JSONObject info = J.o("imageUrl", c.image(), "websites", c.website.isEmpty() ? new JSONArray() : J.a(J.o("label", "Website", "url", c.website)),
                "socials", c.twitter.isEmpty() ? new JSONArray() : J.a(J.o("type", "twitter", "url", "https://x.com/" + c.twitter)));
        return J.o("chainId", "solana", "dexId", c.dex.equals("pump-fun") ? "pumpfun" : c.dex, "url", "https://dexscreener.com/solana/" + c.pool,
                "pairAddress", c.pool, "baseToken", J.o("address", c.mint, "name", c.name, "symbol", c.symbol),
                "quoteToken", J.o("address", c.quote, "name", q == null ? "Wrapped SOL" : q.name, "symbol", q == null ? "SOL" : q.symbol),
                "priceNative", J.s(px / qpx), "priceUsd", J.s(px), "txns", txns, "volume", vol, "priceChange", chg,
                "liquidity", J.o("usd", J.round(c.reserveUsd, 2), "base", J.round(c.reserveUsd / 2 / px, 2), "quote", J.round(c.reserveUsd / 2 / qpx, 4)),
                "fdv", Math.round(c.mcap()), "marketCap", Math.round(c.mcap()), "pairCreatedAt", c.created, "info", info);
    }

    static Res dex(Req r) {
        String p = r.path;
        JSONArray pairs = new JSONArray();
        if (p.startsWith("/tokens/v1/solana/")) {
            for (Coin c : listed(p.substring(18))) if (w.byMint.containsKey(c.mint)) pairs.put(pair(c));
            return Res.json(pairs);
        }
        if (p.startsWith("/latest/dex/tokens/") || p.startsWith("/latest/dex/pairs/solana/"))
            for (Coin c : listed(p.substring(p.lastIndexOf('/') + 1))) pairs.put(pair(c));
        else if (p.startsWith("/latest/dex/search")) { for (Coin c : w.coins) if (matches(c, r.q("q", ""))) pairs.put(pair(c)); }
        else return null;
        JSONObject o = J.o("schemaVersion", "1.0.0", "pairs", pairs);
        if (p.contains("/pairs/")) o.put("pair", pairs.length() > 0 ? pairs.get(0) : null);
        return Res.json(o);
    }

    // ---------------------------------------------------------------- Jupiter

    /** Jupiter's token record, shared by tokens/v2/search and datapi's assets/search. */
    static JSONObject jupToken(Coin c) {
        double[][] st = c.stats();
        int devMints = 0, devMigrations = 0;
        for (Coin o : w.coins) if (c.creator != null && c.creator.equals(o.creator)) { devMints++; if (!o.dex.equals("pump-fun")) devMigrations++; }
        double devPct = c.creator == null ? 0 : w.ui(c.mint, w.bal(c.creator, c.mint)) / c.supply * 100;
        double organic = J.round(100 * World.u01(c.key, 30), 2);
        // Mint and freeze authority are reported as disabled for every coin. Jupiter reads these
        // flags from the token's mint account.
        JSONObject audit = J.o("mintAuthorityDisabled", true, "freezeAuthorityDisabled", true,
                "topHoldersPercentage", J.round(c.spread()[0], 3), "devBalancePercentage", J.round(devPct, 4),
                "devMints", devMints, "devMigrations", devMigrations);
        JSONObject o = J.o("id", c.mint, "name", c.name, "symbol", c.symbol, "icon", c.image(), "decimals", c.decimals,
                "dev", c.creator, "circSupply", c.supply, "totalSupply", c.supply, "tokenProgram", World.TOKEN_PROGRAM,
                "launchpad", c.dex.equals("pump-fun") || c.creator != null ? "pump.fun" : null, "holderCount", c.holders,
                "organicScore", organic, "organicScoreLabel", organic > 66 ? "high" : organic > 33 ? "medium" : "low",
                "isVerified", c.major, "audit", audit, "usdPrice", c.px(), "mcap", c.mcap(), "fdv", c.mcap(), "liquidity", c.reserveUsd,
                "firstPool", J.o("id", c.pool, "createdAt", World.iso(c.created)),
                "stats24h", J.o("priceChange", J.round(c.change(86400), 3), "buyVolume", st[0][3] * st[1][3] / Math.max(1, st[1][3] + st[2][3]),
                        "numBuys", (int) st[1][3], "numSells", (int) st[2][3]));
        o.put("bondingCurve", c.dex.equals("pump-fun") ? J.round(c.curve()[5], 2) : JSONObject.NULL);
        return o;
    }

    static Res search(String q) {
        JSONArray a = new JSONArray();
        for (String part : q.split(",")) for (Coin c : w.coins) if (matches(c, part) && a.length() < 30) a.put(jupToken(c));
        return Res.json(a);
    }

    static Res jup(Req r) {
        String p = r.path;
        if (p.startsWith("/price/v3")) {
            JSONObject o = new JSONObject();
            for (Coin c : listed(r.q("ids", "")))
                o.put(c.mint, J.o("usdPrice", c.px(), "blockId", Chain.slot(), "decimals", c.decimals, "priceChange24h", J.round(c.change(86400), 4)));
            return Res.json(o);
        }
        if (p.startsWith("/ultra/v1/balances/")) return balances(p.substring(19));
        if (p.startsWith("/tokens/v2/search")) return search(r.q("query", ""));
        if (p.startsWith("/swap/v1/quote")) return quote(r.q("inputMint", ""), r.q("outputMint", ""), r.q("amount", "0"), Integer.parseInt(r.q("slippageBps", "50")));
        if (p.startsWith("/swap/v1/swap")) return Chain.swapBuild(r.obj());
        if (p.startsWith("/trigger/v1/")) return trigger(p.substring(12), r);
        return null;
    }

    static Res balances(String owner) {
        fillOrders();
        JSONObject o = new JSONObject();
        for (java.util.Map.Entry<String, BigInteger> e : w.holdings(owner).entrySet()) {
            if (e.getValue().signum() <= 0) continue;
            o.put(e.getKey(), J.o("amount", e.getValue().toString(), "uiAmount", w.ui(e.getKey(), e.getValue()), "slot", Chain.slot(), "isFrozen", false));
        }
        if (!o.has("SOL")) o.put("SOL", J.o("amount", "0", "uiAmount", 0, "slot", Chain.slot(), "isFrozen", false));
        return Res.json(o);
    }

    /** How much of a pool a dollar amount moves, by the pools the route crosses. */
    static double impact(double usd, Coin... legs) {
        double depth = Double.MAX_VALUE;
        for (Coin c : legs) depth = Math.min(depth, c.major ? 5e7 : c.reserveUsd / 2);
        return usd / (usd + depth);
    }

    static Res quote(String in, String out, String amount, int slip) {
        Coin ci = w.byMint.get(in), co = w.byMint.get(out);
        if (ci == null || co == null || in.equals(out))
            return Res.json(400, J.o("error", "Could not find any route", "errorCode", "COULD_NOT_FIND_ANY_ROUTE"));
        BigInteger raw;
        try { raw = new BigInteger(amount); } catch (Exception e) { raw = BigInteger.ZERO; }
        if (raw.signum() <= 0) return Res.json(400, J.o("error", "amount must be greater than 0", "errorCode", "INVALID_AMOUNT"));
        double usd = w.ui(in, raw) * ci.px(), imp = impact(usd, ci, co);
        double outUi = usd * (1 - imp) * 0.9975 / co.px();
        BigInteger outRaw = w.raw(out, outUi);
        if (outRaw.signum() <= 0) return Res.json(400, J.o("error", "Could not find any route: amount too small", "errorCode", "COULD_NOT_FIND_ANY_ROUTE"));
        Coin pool = ci.major ? co : ci;
        JSONObject leg = J.o("swapInfo", J.o("ammKey", pool.pool, "label", pool.dex, "inputMint", in, "outputMint", out,
                "inAmount", raw.toString(), "outAmount", outRaw.toString(), "feeAmount", w.raw(in, w.ui(in, raw) * 0.0025).toString(), "feeMint", in), "percent", 100);
        // There is always exactly one route leg at 100%, and timeTaken is fixed at 0.002. Jupiter
        // may split a route across several legs and reports its real solve time.
        return Res.json(J.o("inputMint", in, "inAmount", raw.toString(), "outputMint", out, "outAmount", outRaw.toString(),
                "otherAmountThreshold", outRaw.multiply(BigInteger.valueOf(10000 - slip)).divide(BigInteger.valueOf(10000)).toString(),
                "swapMode", "ExactIn", "slippageBps", slip, "priceImpactPct", J.s(imp), "routePlan", J.a(leg),
                "contextSlot", Chain.slot(), "timeTaken", 0.002, "swapUsdValue", J.s(usd)));
    }

    // ---------------------------------------------------------------- Jupiter trigger orders

    static Res trigger(String op, Req r) {
        fillOrders();
        JSONObject b = r.method.equals("POST") ? r.obj() : new JSONObject();
        switch (op) {
            case "createOrder": {
                String maker = b.optString("maker"), in = b.optString("inputMint"), out = b.optString("outputMint");
                JSONObject prm = b.optJSONObject("params");
                if (prm == null || w.coin(in) == null || w.coin(out) == null) return Res.json(400, J.o("error", "Unknown token or missing params", "code", 400));
                BigInteger making = new BigInteger(prm.optString("makingAmount", "0")), taking = new BigInteger(prm.optString("takingAmount", "0"));
                if (making.signum() <= 0 || taking.signum() <= 0) return Res.json(400, J.o("error", "Amounts must be positive", "code", 400));
                if (w.bal(maker, in).compareTo(making) < 0) return Res.json(400, J.o("error", "Insufficient balance for the order", "code", 400));
                String key = World.addr("order:" + maker + ":" + w.nextId());
                w.orders.add(J.o("orderKey", key, "userPubkey", maker, "inputMint", in, "outputMint", out, "rawMakingAmount", making.toString(),
                        "rawTakingAmount", taking.toString(), "makingAmount", J.s(w.ui(in, making)), "takingAmount", J.s(w.ui(out, taking)),
                        "expiredAt", prm.optString("expiredAt", null), "status", "Pending", "createdAt", World.iso(World.now())));
                return Res.json(J.o("requestId", key, "order", key, "transaction",
                        Base64.getEncoder().encodeToString(Chain.memoTx(maker, J.o("k", "trigger-open", "order", key)))));
            }
            case "cancelOrder": {
                JSONObject o = order(b.optString("order"));
                if (o == null || !o.getString("userPubkey").equals(b.optString("maker")) || !o.getString("status").equals("Open"))
                    return Res.json(400, J.o("error", "No open order of this maker", "code", 400));
                return Res.json(J.o("requestId", o.getString("orderKey"), "transaction",
                        Base64.getEncoder().encodeToString(Chain.memoTx(o.getString("userPubkey"), J.o("k", "trigger-cancel", "order", o.getString("orderKey"))))));
            }
            case "execute": {
                JSONObject res = Chain.submit(Base64.getDecoder().decode(b.optString("signedTransaction", "")));
                if (res.has("error")) return Res.json(J.o("status", "Failed", "signature", res.optString("sig", ""), "error", res.getString("error"), "code", 1));
                return Res.json(J.o("status", "Success", "signature", res.getString("sig"), "code", 0));
            }
            case "getTriggerOrders": {
                String st = r.q("orderStatus", "active");
                JSONArray a = new JSONArray();
                for (JSONObject o : w.orders)
                    if (o.getString("userPubkey").equals(r.q("user")) && (st.equals("active") == o.getString("status").equals("Open"))
                            && !o.getString("status").equals("Pending")) a.put(o);
                // page and totalPages are fixed at 1 and no page argument is read. Jupiter's
                // trigger API pages its results.
                return Res.json(J.o("orders", a, "user", r.q("user"), "orderStatus", st, "page", 1, "totalPages", 1));
            }
            default:
                return null;
        }
    }

    static JSONObject order(String key) { for (JSONObject o : w.orders) if (o.getString("orderKey").equals(key)) return o; return null; }

    /** An open order whose price the market reached is filled from its escrow. */
    static void fillOrders() {
        // Orders are checked against current World prices only when a balances or trigger request
        // arrives. Jupiter fills trigger orders through its own keepers, independent of API calls.
        for (JSONObject o : w.orders) {
            if (!o.getString("status").equals("Open")) continue;
            Coin in = w.coin(o.getString("inputMint")), out = w.coin(o.getString("outputMint"));
            BigInteger making = new BigInteger(o.getString("rawMakingAmount")), taking = new BigInteger(o.getString("rawTakingAmount"));
            double worth = w.ui(in.mint, making) * in.px() / out.px();
            if (worth < w.ui(out.mint, taking)) continue;
            w.credit(o.getString("userPubkey"), out.mint, taking);
            o.put("status", "Completed").put("updatedAt", World.iso(World.now()));
        }
    }

    // ---------------------------------------------------------------- datapi, worker, pump.fun

    static Res datapi(Req r) {
        if (r.path.startsWith("/v1/assets/search")) return search(r.q("query", ""));
        if (!r.path.startsWith("/v2/charts/")) return null;
        Coin c = w.byMint.get(r.path.substring(11));
        if (c == null) return Res.json(404, J.o("error", "token not found"));
        String iv = r.q("interval", "15_MINUTE");
        long dt = switch (iv) { case "1_MINUTE" -> 60; case "5_MINUTE" -> 300; case "1_HOUR" -> 3600; case "4_HOUR" -> 14400; case "1_DAY" -> 86400; default -> 900; };
        long to = Math.min(t(), Long.parseLong(r.q("to", String.valueOf(World.now()))) / 1000);
        int n = Math.min(1000, Integer.parseInt(r.q("candles", "100")));
        JSONArray a = new JSONArray();
        long first = Math.max((to - 1) / dt * dt - (n - 1) * dt, c.created / 1000 / dt * dt);
        for (long t0 = first; t0 <= to; t0 += dt) {
            double[] k = c.candle(t0, dt);
            if (t0 + dt > t()) k[3] = c.price(t());
            a.put(J.o("time", t0, "open", k[0], "high", Math.max(k[1], k[3]), "low", Math.min(k[2], k[3]), "close", k[3], "volume", J.round(k[4], 2)));
        }
        return Res.json(J.o("candles", a));
    }

    /** The wallet's swaps as they landed on the stand-in chain. */
    static Res worker(Req r) {
        if (!r.path.startsWith("/swap-transactions/")) return null;
        String wallet = r.path.substring(19);
        JSONArray a = new JSONArray();
        for (int i = w.txs.size() - 1; i >= 0; i--) {
            JSONObject t = w.txs.get(i), m = t.optJSONObject("memo");
            if (m == null || !"swap".equals(m.optString("k")) || !wallet.equals(t.getString("payer")) || t.has("err")) continue;
            a.put(J.o("txHash", t.getString("sig"), "inputMint", m.getString("in"), "outputMint", m.getString("out"),
                    "inputAmount", w.ui(m.getString("in"), new BigInteger(m.getString("inAmount"))),
                    "outputAmount", w.ui(m.getString("out"), new BigInteger(m.getString("outAmount"))), "blockTime", t.getLong("blockTime")));
        }
        return Res.json(J.o("swaps", a));
    }

    static JSONObject pumpCoin(Coin c) {
        double[] cv = c.curve();
        return J.o("mint", c.mint, "name", c.name, "symbol", c.symbol, "description", c.description, "image_uri", c.image(),
                "twitter", c.twitter, "telegram", c.telegram, "website", c.website, "bonding_curve", c.pool,
                "associated_bonding_curve", w.ata(c.pool, c.mint), "creator", c.creator, "created_timestamp", c.created,
                "complete", !c.dex.equals("pump-fun"), "virtual_sol_reserves", (long) cv[1], "virtual_token_reserves", (long) cv[0],
                "total_supply", (long) cv[4], "market_cap", c.mcap() / w.solPx(), "usd_market_cap", J.round(c.mcap(), 2),
                "ath_market_cap", J.round(athMcap(c), 2));
    }

    /** The highest hourly close since the coin began, as a market cap. */
    static double athMcap(Coin c) {
        double best = c.px();
        for (long t0 = c.created / 1000 / 3600 * 3600; t0 < t() && t0 > t() - 90L * 86400; t0 += 3600) best = Math.max(best, c.price(t0));
        return best * c.supply;
    }

    static Res pumpCoins(Req r) {
        if (!r.path.startsWith("/coins")) return null;
        String creator = r.q("creator");
        List<Coin> mine = new ArrayList<>();
        for (Coin c : w.coins) if (creator == null || creator.equals(c.creator)) mine.add(c);
        mine.sort(Comparator.comparingLong((Coin c) -> "ASC".equalsIgnoreCase(r.q("order")) ? c.created : -c.created));
        int off = Integer.parseInt(r.q("offset", "0")), lim = Integer.parseInt(r.q("limit", "50"));
        JSONArray a = new JSONArray();
        for (int i = off; i < Math.min(mine.size(), off + lim); i++) a.put(pumpCoin(mine.get(i)));
        return Res.json(a);
    }

    /** The picture upload: the image and the coin's details are kept and served as IPFS files. */
    static Res pumpUpload(Req r) throws Exception {
        if (!r.path.startsWith("/api/ipfs") || !r.method.equals("POST")) return null;
        io.javalin.http.UploadedFile f = r.file("file");
        if (f == null) return Res.error(400, "file is required");
        byte[] img = f.content().readAllBytes();
        if (img.length == 0 || img.length > 4 << 20) return Res.error(413, "the picture must be 1 byte to 4 MiB");
        // The identifier is "bafk" followed by the lowercased Base58 of the content's SHA-256.
        // Real IPFS CIDv1 identifiers are base32-encoded multihashes, so these do not resolve on
        // IPFS.
        String imgCid = "bafk" + World.B58.enc(World.sha256(img)).toLowerCase(Locale.US);
        w.blobs.put(imgCid, Res.bytes(f.contentType() == null ? "image/png" : f.contentType(), img));
        JSONObject meta = J.o("name", r.form("name"), "symbol", r.form("symbol"), "description", r.form("description"),
                "image", "https://ipfs.filebase.io/ipfs/" + imgCid, "showName", "true".equals(r.form("showName")), "createdOn", "https://pump.fun");
        for (String k : new String[]{"twitter", "telegram", "website"}) if (r.form(k) != null && !r.form(k).isEmpty()) meta.put(k, r.form(k));
        String metaCid = "bafk" + World.B58.enc(World.sha256(World.utf8(meta.toString()))).toLowerCase(Locale.US);
        w.blobs.put(metaCid, Res.json(meta));
        return Res.json(J.o("metadata", meta, "metadataUri", "https://ipfs.filebase.io/ipfs/" + metaCid));
    }

    // ---------------------------------------------------------------- spot feeds

    static Coin major(java.util.function.Function<Coin, String> field, String v) {
        for (Coin c : w.coins) if (v != null && v.equalsIgnoreCase(field.apply(c))) return c;
        return null;
    }

    static Res coinbase(Req r) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/v2/prices/([A-Z]+)-USD/spot").matcher(r.path);
        Coin c = m.matches() ? major(x -> x.coinbase, m.group(1)) : null;
        if (c == null) return Res.json(404, J.o("errors", J.a(J.o("id", "not_found", "message", "Invalid currency"))));
        return Res.json(J.o("data", J.o("amount", String.format(Locale.US, "%.2f", c.px()), "base", m.group(1), "currency", "USD")));
    }

    static Res kraken(Req r) {
        if (!r.path.startsWith("/0/public/OHLC")) return null;
        Coin c = major(x -> x.kraken, r.q("pair"));
        if (c == null) return Res.json(J.o("error", J.a("EQuery:Unknown asset pair")));
        long dt = 60L * Integer.parseInt(r.q("interval", "1")), now = t();
        JSONArray rows = new JSONArray();
        for (long t0 = (now / dt - 719) * dt; t0 <= now; t0 += dt) {
            double[] k = c.candle(t0, dt);
            if (t0 + dt > now) k[3] = c.price(now);
            // The volume column is USD volume divided by the close, and the trade count is USD
            // volume over 500. For example, 10000 USD at a close of 50 gives 200 and 20 trades.
            // Kraken reports actual base volume and trade counts.
            rows.put(J.a(t0, J.s(k[0]), J.s(k[1]), J.s(k[2]), J.s(k[3]), J.s((k[0] + k[3]) / 2), J.s(k[4] / k[3]), (int) (k[4] / 500)));
        }
        // The result is keyed by the pair text exactly as requested. Kraken keys it by its own
        // canonical pair name.
        return Res.json(J.o("error", new JSONArray(), "result", J.o(r.q("pair"), rows, "last", now / dt * dt)));
    }

    static Res coingecko(Req r) {
        if (!r.path.startsWith("/api/v3/simple/price")) return null;
        JSONObject o = new JSONObject();
        for (String id : r.q("ids", "").split(",")) {
            Coin c = major(x -> x.coingecko, id.trim());
            if (c == null) continue;
            JSONObject v = J.o("usd", J.round(c.px(), 6));
            if ("true".equals(r.q("include_market_cap"))) v.put("usd_market_cap", J.round(c.mcap(), 2));
            if ("true".equals(r.q("include_24hr_vol"))) v.put("usd_24h_vol", J.round(c.stats()[0][3], 2));
            if ("true".equals(r.q("include_24hr_change"))) v.put("usd_24h_change", J.round(c.change(86400), 4));
            o.put(id.trim(), v);
        }
        return Res.json(o);
    }
}
