/*
 * Turns two JSON market-feed shapes into flat Coin records for display. parse reads a response
 * with "data" pools plus an "included" list that it indexes by id to find each pool's base token.
 * parseDex reads a "pairs" response, keeping only Solana pairs and one per token address. Both
 * leave numeric fields as NaN when absent and createdAt at 0. plain decodes HTML entities in names
 * and symbols, and age formats createdAt relative to the current clock.
 */
package app.raldaria.preview;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Coin {
    /**
     * Decimal references take 1 to 7 digits and hex references 1 to 6, so the parsed value always
     * fits an int.
     */
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|amp|lt|gt|quot|apos);");
    String mint, pool, symbol, name, image, dex;
    double price = Double.NaN, mcap = Double.NaN;
    double change = Double.NaN, m5 = Double.NaN, h1 = Double.NaN, h6 = Double.NaN; // %
    double volume = Double.NaN, liquidity = Double.NaN; // USD
    boolean moved; // pump-fun pool whose reserve has dropped below 1 USD
    boolean live;
    int buys, sells; long createdAt; int copies = 1;

    public Coin() {}

    /**
     * Reads the value as a string and parses it; a null object, a missing or JSON-null key, or any
     * parse failure yields NaN.
     */
    public static double num(JSONObject attrs, String k) {
        if (attrs == null || attrs.isNull(k)) return Double.NaN;
        try { return Double.parseDouble(attrs.getString(k)); } catch (Exception e) { return Double.NaN; }
    }

    public static List<Coin> parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // Maps each included entry's id to its attributes so pools can look up their base token by
        // relationship id.
        Map<String, JSONObject> inc = new HashMap<>();
        JSONArray incl = root.optJSONArray("included");
        if (incl != null) for (int i = 0; i < incl.length(); i++) {
            JSONObject o = incl.getJSONObject(i);
            inc.put(o.optString("id"), o.optJSONObject("attributes"));
        }
        List<Coin> out = new ArrayList<>();
        // A missing "data" array, or a pool without "attributes", throws and fails the whole
        // parse.
        JSONArray data = root.getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            JSONObject pool = data.getJSONObject(i);
            JSONObject a = pool.getJSONObject("attributes");
            Coin c = new Coin();
            c.pool = a.optString("address");
            JSONObject rel = pool.optJSONObject("relationships");
            JSONObject token = null;
            if (rel != null && rel.optJSONObject("base_token") != null)
                token = inc.get(rel.getJSONObject("base_token").getJSONObject("data").optString("id"));
            String pair = a.optString("name", "?");
            // Without a token, the symbol is the part of the pool name before " / "; a nameless
            // pool gets "?".
            c.symbol = plain(token != null ? token.optString("symbol", "") : pair.split(" / ")[0]);
            c.name = token != null ? plain(token.optString("name", c.symbol)) : c.symbol;
            c.mint = token != null ? token.optString("address", "") : "";
            c.image = (token != null && !token.isNull("image_url")) ? token.optString("image_url", "") : "";
            // Placeholder image URLs are blanked so callers see an empty string for both absent
            // and placeholder images.
            if ("missing.png".equals(c.image) || c.image.endsWith("/missing.png")) c.image = "";
            c.price = num(a, "base_token_price_usd");
            c.mcap = num(a, "market_cap_usd");
            // fdv_usd is used only when market_cap_usd gives NaN.
            if (Double.isNaN(c.mcap)) c.mcap = num(a, "fdv_usd");
            // Caps mcap at price × 1e9 for mints ending in "pump". Example: price 0.00002 and mcap
            // 50000 exceed 1.05e9 × 0.00002 = 21000, so mcap becomes 20000.
            if (c.mint.endsWith("pump") && c.price > 0 && c.mcap > 1.05e9 * c.price) c.mcap = c.price * 1e9;
            JSONObject pc = a.optJSONObject("price_change_percentage");
            c.change = num(pc, "h24"); c.m5 = num(pc, "m5"); c.h1 = num(pc, "h1"); c.h6 = num(pc, "h6");
            if (rel != null && rel.optJSONObject("dex") != null && rel.getJSONObject("dex").optJSONObject("data") != null)
                c.dex = rel.getJSONObject("dex").getJSONObject("data").optString("id", "");
            c.volume = num(a.optJSONObject("volume_usd"), "h24");
            c.liquidity = num(a, "reserve_in_usd");
            // A pump-fun pool with a reserve below 1 USD counts as moved.
            c.moved = "pump-fun".equals(c.dex) && c.liquidity >= 0 && c.liquidity < 1.0;
            JSONObject tx = a.optJSONObject("transactions");
            if (tx != null && tx.optJSONObject("h24") != null) { c.buys = tx.getJSONObject("h24").optInt("buys"); c.sells = tx.getJSONObject("h24").optInt("sells"); }
            // A missing timestamp makes optString return "" and Instant.parse throw, leaving
            // createdAt at 0.
            try { c.createdAt = Instant.parse(a.optString("pool_created_at")).toEpochMilli(); } catch (Throwable ignored) {}
            // Coins with an empty symbol are dropped, while an empty mint is kept.
            if (c.symbol != null && !c.symbol.isEmpty()) out.add(c);
        }
        return out;
    }

    /**
     * Parses a "pairs" response, keeping only Solana pairs and one coin per
     * base-token address.
     */
    public static List<Coin> parseDex(String json) throws JSONException {
        List<Coin> out = new ArrayList<>();
        JSONArray pairs = new JSONObject(json).optJSONArray("pairs");
        if (pairs == null) return out;
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < pairs.length(); i++) {
            JSONObject p = pairs.optJSONObject(i);
            if (p == null || !"solana".equals(p.optString("chainId"))) continue;
            JSONObject t = p.optJSONObject("baseToken");
            if (t == null) continue;
            String mint = t.optString("address");
            // seen.add returns false for a repeated address, so the first pair listed for each
            // token wins.
            if (mint.isEmpty() || !seen.add(mint)) continue;
            Coin c = new Coin();
            c.mint = mint; c.pool = p.optString("pairAddress");
            c.symbol = t.optString("symbol", "?");
            c.name = t.optString("name", c.symbol);
            JSONObject info = p.optJSONObject("info");
            c.image = info == null ? "" : info.optString("imageUrl", "");
            c.price = num(p, "priceUsd");
            // When the marketCap key is present, fdv is not consulted, even if marketCap is null,
            // in which case mcap is NaN.
            c.mcap = p.optDouble(p.has("marketCap") ? "marketCap" : "fdv", Double.NaN);
            JSONObject liq = p.optJSONObject("liquidity");
            c.liquidity = liq == null ? Double.NaN : liq.optDouble("usd", Double.NaN);
            JSONObject vol = p.optJSONObject("volume");
            c.volume = vol == null ? Double.NaN : vol.optDouble("h24", Double.NaN);
            JSONObject pc = p.optJSONObject("priceChange");
            if (pc != null) {
                c.change = pc.optDouble("h24", Double.NaN); c.m5 = pc.optDouble("m5", Double.NaN);
                c.h1 = pc.optDouble("h1", Double.NaN); c.h6 = pc.optDouble("h6", Double.NaN);
            }
            JSONObject tx = p.optJSONObject("txns"); tx = tx == null ? null : tx.optJSONObject("h24");
            if (tx != null) { c.buys = tx.optInt("buys"); c.sells = tx.optInt("sells"); }
            // A missing pairCreatedAt leaves createdAt at 0, which age shows as "—".
            c.dex = p.optString("dexId", ""); c.createdAt = p.optLong("pairCreatedAt", 0L);
            out.add(c);
        }
        return out;
    }

    /**
     * Decodes HTML entities in a feed-supplied string so names/symbols render as
     * plain text. Handles named (&amp;), decimal (&#39;) and hex (&#x27;) forms,
     * covering all of a string's entities at once.
     */
    public static String plain(String s) {
        // Strings without '&' are returned as the same object, with no regex work.
        if (s == null || s.indexOf('&') < 0) return s;
        Matcher m = ENTITY.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String ent = m.group(1), rep;
            switch (ent) {
                // Decoding is a single pass, so "&amp;lt;" becomes "&lt;" and not "<".
                case "amp": rep = "&"; break;  case "lt": rep = "<"; break;
                case "gt": rep = ">"; break;   case "quot": rep = "\""; break;
                case "apos": rep = "'"; break;
                default:
                    try {
                        // Example: "#x27" parses as hex 27 = 39 and yields an apostrophe, and
                        // "#39" gives the same.
                        int cp = (ent.charAt(1) == 'x' || ent.charAt(1) == 'X')
                                ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
                        // invalid code points and NUL keep the original entity text
                        rep = (Character.isValidCodePoint(cp) && cp != 0) ? new String(Character.toChars(cp)) : m.group();
                    } catch (Exception e) { rep = m.group(); }
            }
            // quoteReplacement keeps '$' or '\' in a decoded character from being read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(rep));
        }
        // Copies the text after the last entity; text before each match was copied by
        // appendReplacement.
        m.appendTail(sb);
        return sb.toString();
    }

    public String age() {
        if (createdAt <= 0) return "—";
        // Counts whole minutes since creation; a creation time in the future gives a negative
        // count shown in minutes.
        long m = (System.currentTimeMillis() - createdAt) / 60000;
        if (m < 60) return m + "m";
        // Hours are shown up to 48 h (2880 min) and days up to 60 days (86400 min). Example: 3000
        // min is "2d", and 144000 min falls through to 30-day months, giving "3mo".
        if (m < 60 * 48) return (m / 60) + "h";
        if (m < 1440 * 60) return (m / 1440) + "d";
        return (m / (1440 * 30)) + "mo";
    }

}
