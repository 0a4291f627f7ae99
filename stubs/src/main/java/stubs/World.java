/*
 * Stands in for no host: the in-memory state every stand-in reads and changes, seeded from the
 * data file. Coins (majors and memecoins with their pools), wallets with their balances, the
 * backend's tables and accounts, and the chain's transactions live here. Prices are not stored: a
 * coin's price at any moment comes from a deterministic series (smooth noise of several periods
 * around the coin's seeded price, keyed by the data file's seed and the coin's mint), so candles,
 * changes and quotes agree with each other and are the same on every run. The market's trades are
 * made the same way, five-minute bucket by bucket, plus the swaps that really went through the
 * stand-in chain. Also here: Base58, SHA-256, program-derived addresses and associated token
 * accounts, as Solana computes them.
 */
package stubs;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class World {
    static final String SOL = "So11111111111111111111111111111111111111112";
    static final String USDC = "EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v";
    static final String TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    static final String ATA_PROGRAM = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL";
    static final String PUMP_PROGRAM = "6EF8rrecthR5Dkzon8Nwu78hRvfCKubJ14M5uBEwF6P";
    static final String IMG = "https://images.example/";

    /** Everything a request touches is guarded by this one lock. */
    static final Object LOCK = new Object();

    long seed;
    final List<Coin> coins = new ArrayList<>();
    final Map<String, Coin> byMint = new HashMap<>(), byPool = new HashMap<>();
    /** The backend's tables, by name. */
    final Map<String, List<JSONObject>> tables = new LinkedHashMap<>();
    /** Accounts of the backend (id, wallet, email, identities) and of the wallet service. */
    final List<JSONObject> users = new ArrayList<>(), wallets = new ArrayList<>();
    /** owner → (mint or "SOL") → raw amount. */
    final Map<String, Map<String, BigInteger>> balances = new HashMap<>();
    /** Chain transactions in the order they landed, each a record Chain wrote. */
    final List<JSONObject> txs = new ArrayList<>();
    /** Swaps that went through the chain, as market trades: {mint, ts, usd, kind, sig, from}. */
    final List<JSONObject> swaps = new ArrayList<>();
    /** Jupiter trigger (limit) orders: {orderKey, maker, inputMint, outputMint, making, taking, status, ...}. */
    final List<JSONObject> orders = new ArrayList<>();
    /** Uploaded or generated files by key ({type, bytes}), served by Misc. */
    final Map<String, Main.Res> blobs = new HashMap<>();
    JSONObject update = new JSONObject();
    long ids = 1000;

    static long now() { return System.currentTimeMillis(); }
    static String iso(long ms) { return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(Instant.ofEpochMilli(ms).atOffset(ZoneOffset.UTC)).replace("Z", "+00:00"); }
    static long ms(String iso) {
        if (iso == null || iso.isEmpty() || iso.equals("null")) return 0;
        try { return java.time.OffsetDateTime.parse(iso.replace(" ", "T")).toInstant().toEpochMilli(); }
        catch (Exception e) { try { return Instant.parse(iso).toEpochMilli(); } catch (Exception f) { return 0; } }
    }
    synchronized long nextId() { return ++ids; }

    // ---------------------------------------------------------------- loading

    static World load(JSONObject d) {
        World w = new World();
        w.seed = d.optLong("seed", 1);
        JSONArray cs = d.optJSONArray("coins");
        for (int i = 0; cs != null && i < cs.length(); i++) w.addCoin(new Coin(w, relTimes(cs.getJSONObject(i))));
        JSONObject t = d.optJSONObject("tables");
        if (t != null) for (String name : t.keySet()) {
            JSONArray rows = t.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) w.table(name).add(relTimes(rows.getJSONObject(i)));
        }
        JSONArray us = d.optJSONArray("users");
        for (int i = 0; us != null && i < us.length(); i++) w.users.add(us.getJSONObject(i));
        JSONArray ws = d.optJSONArray("wallets");
        for (int i = 0; ws != null && i < ws.length(); i++) {
            JSONObject wl = ws.getJSONObject(i);
            w.wallets.add(wl);
            w.credit(wl.getString("address"), "SOL", BigInteger.valueOf(Math.round(wl.optDouble("sol", 0) * 1e9)));
            JSONObject tok = wl.optJSONObject("tokens");
            if (tok != null) for (String m : tok.keySet()) w.credit(wl.getString("address"), m, w.raw(m, tok.getDouble(m)));
        }
        // Each coin's other holders, sharing what its holder spread says the top 40 hold.
        for (Coin c : w.coins) {
            double[] sp = c.spread();
            double total = c.supply * Math.pow(10, c.decimals);
            for (int i = 0; i < 40; i++) {
                double share = i < 10 ? sp[0] * (0.19 - 0.016 * i) : i < 20 ? sp[1] / 10 : sp[2] / 20;
                w.credit(addr("holder:" + c.mint + ":" + i), c.mint, BigInteger.valueOf((long) (total * share / 100 * (0.9 + 0.2 * u01(c.key, i)))));
            }
        }
        if (d.has("update")) w.update = d.getJSONObject("update");
        Main.log(w.coins.size() + " coins, " + w.wallets.size() + " wallets, " + w.users.size() + " users, tables " + w.tables.keySet());
        return w;
    }

    /** Strings like "-3h", "-20m", "-2d" or "now" in the data file are times relative to start;
     *  "week" and "week-N" are the Monday (YYYY-MM-DD) of this week and of N weeks before. */
    static JSONObject relTimes(JSONObject o) {
        for (String k : new ArrayList<>(o.keySet())) {
            Object v = o.get(k);
            if (v instanceof String && ((String) v).matches("week(-\\d+)?")) {
                String s = (String) v;
                long weeks = s.length() > 4 ? Long.parseLong(s.substring(5)) : 0;
                o.put(k, java.time.LocalDate.now(ZoneOffset.UTC).with(java.time.temporal.TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY)).minusWeeks(weeks).toString());
            } else if (v instanceof String && ((String) v).matches("now|-\\d+[smhd]")) {
                String s = (String) v;
                long back = s.equals("now") ? 0 : Long.parseLong(s.substring(1, s.length() - 1))
                        * switch (s.charAt(s.length() - 1)) { case 's' -> 1000L; case 'm' -> 60_000L; case 'h' -> 3_600_000L; default -> 86_400_000L; };
                o.put(k, iso(now() - back));
            } else if (v instanceof JSONObject) relTimes((JSONObject) v);
        }
        return o;
    }

    List<JSONObject> table(String name) { return tables.computeIfAbsent(name, k -> new ArrayList<>()); }

    void addCoin(Coin c) { coins.add(c); byMint.put(c.mint, c); byPool.put(c.pool, c); }

    Coin coin(String mintOrPool) { Coin c = byMint.get(mintOrPool); return c != null ? c : byPool.get(mintOrPool); }

    double solPx() { return byMint.get(SOL).price(now() / 1000.0); }

    /** Decimal places of a mint: SOL 9, USDC 6, a coin's own, else 6. */
    int decimals(String mint) {
        if ("SOL".equals(mint) || SOL.equals(mint)) return 9;
        Coin c = byMint.get(mint);
        return c == null ? 6 : c.decimals;
    }
    BigInteger raw(String mint, double ui) { return new java.math.BigDecimal(ui).movePointRight(decimals(mint)).toBigInteger(); }
    double ui(String mint, BigInteger raw) { return new java.math.BigDecimal(raw).movePointLeft(decimals(mint)).doubleValue(); }

    // ---------------------------------------------------------------- balances

    Map<String, BigInteger> holdings(String owner) { return balances.computeIfAbsent(owner, k -> new LinkedHashMap<>()); }
    BigInteger bal(String owner, String mint) {
        Map<String, BigInteger> h = balances.get(owner);
        BigInteger v = h == null ? null : h.get(SOL.equals(mint) ? "SOL" : mint);
        return v == null ? BigInteger.ZERO : v;
    }
    /** Adds to a balance; a token balance also makes its token account known (ataOf). */
    void credit(String owner, String mint, BigInteger amount) {
        holdings(owner).merge(SOL.equals(mint) ? "SOL" : mint, amount, BigInteger::add);
        if (!SOL.equals(mint) && !"SOL".equals(mint)) ata(owner, mint);
    }

    JSONObject walletByAddress(String a) { for (JSONObject w : wallets) if (a.equals(w.optString("address"))) return w; return null; }
    JSONObject walletById(String id) { for (JSONObject w : wallets) if (id.equals(w.optString("id"))) return w; return null; }
    JSONObject user(String id) { for (JSONObject u : users) if (id != null && id.equals(u.optString("id"))) return u; return null; }
    JSONObject userByWallet(String a) { for (JSONObject u : users) if (a.equals(u.optString("wallet"))) return u; return null; }
    JSONObject profile(String id) { for (JSONObject p : table("profiles")) if (id != null && id.equals(p.optString("id"))) return p; return null; }
    JSONObject profileByHandle(String h) {
        for (JSONObject p : table("profiles")) if (h != null && h.replace("@", "").equalsIgnoreCase(p.optString("handle"))) return p;
        return null;
    }

    // ---------------------------------------------------------------- numbers

    static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >>> 31);
    }
    static long hash(long... parts) { long h = 0x9E3779B97F4A7C15L; for (long p : parts) h = mix(h ^ p) + 0x9E3779B97F4A7C15L; return mix(h); }
    static double u01(long... parts) { return (hash(parts) >>> 11) / (double) (1L << 53); }
    static long key(String s) { return hash(s.hashCode(), s.length(), s.isEmpty() ? 0 : s.charAt(s.length() - 1)); }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) d.update(p);
            return d.digest();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
    /** A made-up but well-formed address (or, with n=64, signature) named by a label. */
    static String addr(String label) { return B58.enc(sha256(utf8(label))); }
    static String sig(String label) { byte[] a = sha256(utf8(label)), b = sha256(a, utf8(label)); byte[] s = new byte[64];
        System.arraycopy(a, 0, s, 0, 32); System.arraycopy(b, 0, s, 32, 32); return B58.enc(s); }

    // ---------------------------------------------------------------- Solana addresses

    static final BigInteger P = BigInteger.TWO.pow(255).subtract(BigInteger.valueOf(19));
    static final BigInteger D = BigInteger.valueOf(-121665).multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);

    /** Whether 32 bytes decode to a point of Ed25519 (program-derived addresses must not). */
    static boolean onCurve(byte[] k) {
        byte[] le = new byte[32];
        for (int i = 0; i < 32; i++) le[i] = k[31 - i];
        le[0] &= 0x7f;
        BigInteger y = new BigInteger(1, le);
        if (y.compareTo(P) >= 0) return false;
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger x2 = y2.subtract(BigInteger.ONE).multiply(D.multiply(y2).add(BigInteger.ONE).modInverse(P)).mod(P);
        return x2.signum() == 0 || x2.modPow(P.subtract(BigInteger.ONE).shiftRight(1), P).equals(BigInteger.ONE);
    }

    static String pda(String program, byte[]... seeds) {
        for (int bump = 255; bump >= 0; bump--) {
            byte[][] all = new byte[seeds.length + 3][];
            System.arraycopy(seeds, 0, all, 0, seeds.length);
            all[seeds.length] = new byte[]{(byte) bump};
            all[seeds.length + 1] = B58.dec(program);
            all[seeds.length + 2] = utf8("ProgramDerivedAddress");
            byte[] h = sha256(all);
            if (!onCurve(h)) return B58.enc(h);
        }
        throw new IllegalStateException("no address");
    }

    private final Map<String, String[]> ataOwners = new HashMap<>();
    private final Map<String, String> atas = new HashMap<>();

    /** The associated token account of owner for mint; remembered so it can be read back. */
    String ata(String owner, String mint) {
        return atas.computeIfAbsent(owner + "|" + mint, k -> {
            String a = pda(ATA_PROGRAM, B58.dec(owner), B58.dec(TOKEN_PROGRAM), B58.dec(mint));
            ataOwners.put(a, new String[]{owner, mint});
            return a;
        });
    }
    void knownAta(String account, String owner, String mint) { ataOwners.put(account, new String[]{owner, mint}); }

    /** {owner, mint} of a token account made by ata, or null. */
    String[] ataOf(String account) { return ataOwners.get(account); }

    static final class B58 {
        private static final String ABC = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        static String enc(byte[] b) {
            StringBuilder s = new StringBuilder();
            BigInteger n = new BigInteger(1, b), f = BigInteger.valueOf(58);
            while (n.signum() > 0) { BigInteger[] qr = n.divideAndRemainder(f); s.append(ABC.charAt(qr[1].intValue())); n = qr[0]; }
            for (int i = 0; i < b.length && b[i] == 0; i++) s.append('1');
            return s.reverse().toString();
        }
        /** The bytes as written: each leading '1' is a zero byte. */
        static byte[] raw(String s) {
            BigInteger n = BigInteger.ZERO;
            int zeros = 0;
            for (char c : s.toCharArray()) {
                int d = ABC.indexOf(c);
                if (d < 0) throw new IllegalArgumentException("not base58: " + s);
                if (n.signum() == 0 && d == 0) zeros++;
                n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(d));
            }
            byte[] b = n.signum() == 0 ? new byte[0] : n.toByteArray();
            int from = b.length > 1 && b[0] == 0 ? 1 : 0;
            byte[] out = new byte[zeros + b.length - from];
            System.arraycopy(b, from, out, zeros, b.length - from);
            return out;
        }
        /** To 32 bytes (or 64 for a signature), left-padded. */
        static byte[] dec(String s) {
            byte[] b = raw(s);
            int size = b.length > 32 ? 64 : 32;
            byte[] out = new byte[size];
            System.arraycopy(b, Math.max(0, b.length - size), out, Math.max(0, size - b.length), Math.min(size, b.length));
            return out;
        }
    }

    // ---------------------------------------------------------------- coins

    /** One coin and its pool; every figure about it is computed from its seeded numbers. */
    static final class Coin {
        final World w;
        final String mint, pool, symbol, name, imageUrl, dex, quote, creator, description, twitter, telegram, website, coingecko, kraken, coinbase;
        final int decimals;
        final double base, vol, supply, reserveUsd, volumeUsd;
        final long created, key;
        final int holders;
        final boolean major;

        Coin(World w, JSONObject o) {
            this.w = w;
            mint = o.getString("mint");
            symbol = o.getString("symbol");
            name = o.optString("name", symbol);
            imageUrl = o.optString("image", null);
            dex = o.optString("dex", "pump-fun");
            pool = o.optString("pool", "pump-fun".equals(dex) ? pda(PUMP_PROGRAM, utf8("bonding-curve"), B58.dec(mint)) : addr("pool:" + mint));
            quote = o.optString("quote", SOL.equals(mint) ? USDC : SOL);
            creator = o.optString("creator", null);
            description = o.optString("description", "");
            twitter = o.optString("twitter", "");
            telegram = o.optString("telegram", "");
            website = o.optString("website", "");
            coingecko = o.optString("coingecko", null);
            kraken = o.optString("kraken", null);
            coinbase = o.optString("coinbase", null);
            decimals = o.optInt("decimals", 6);
            base = o.getDouble("price");
            vol = o.optDouble("vol", 0.2);
            supply = o.optDouble("supply", 1e9);
            reserveUsd = o.optDouble("reserve_usd", 50_000);
            volumeUsd = o.optDouble("volume_h24", 100_000);
            created = o.has("created") ? ms(o.getString("created")) : World.now() - 30L * 86_400_000L;
            holders = o.optInt("holders", 500);
            major = o.optBoolean("major", false);
            key = hash(w.seed, World.key(mint));
        }

        String image() { return imageUrl != null ? imageUrl : IMG + "coin/" + mint + ".png"; }

        private static final double[] PERIOD = {60, 300, 3600, 6 * 3600, 86400, 7 * 86400};
        private static final double[] AMP = {0.03, 0.12, 0.3, 0.55, 0.9, 1.2};

        /** The dollar price at second t. */
        double price(double t) {
            if (vol == 0) return base;
            double lp = 0;
            for (int k = 0; k < PERIOD.length; k++) {
                double x = t / PERIOD[k];
                long i = (long) Math.floor(x);
                double f = x - i, s = f * f * (3 - 2 * f);
                double a = u01(key, k, i) * 2 - 1, b = u01(key, k, i + 1) * 2 - 1;
                lp += AMP[k] * (a + (b - a) * s);
            }
            return base * Math.exp(vol * lp);
        }

        double px() { return price(World.now() / 1000.0); }
        double mcap() { return px() * supply; }
        double change(double seconds) { double t = World.now() / 1000.0; return (price(t) / price(t - seconds) - 1) * 100; }

        /** {open, high, low, close, volume} of the span [t0, t0+dt) in seconds. */
        double[] candle(long t0, long dt) {
            double o = price(t0), c = price(t0 + dt), h = Math.max(o, c), l = Math.min(o, c);
            for (int i = 1; i < 4; i++) { double p = price(t0 + dt * i / 4.0); h = Math.max(h, p); l = Math.min(l, p); }
            double wig = 1 + 0.15 * vol * u01(key, t0, 7) * Math.min(1, dt / 3600.0 + 0.2);
            double v = volumeUsd * dt / 86400.0 * (0.4 + 1.2 * u01(key, t0, dt));
            return new double[]{o, h * wig, l / wig, c, v};
        }

        /** Market trades between two times (seconds), oldest first: made ones plus real swaps. */
        List<JSONObject> trades(long from, long to) {
            List<JSONObject> out = new ArrayList<>();
            from = Math.max(from, created / 1000);
            if (!major) for (long b = from / 300; b <= to / 300; b++) {
                int n = 2 + (int) (hash(key, b) % 6 + 6) % 6;
                double avg = volumeUsd / (288 * 4.5);
                for (int i = 0; i < n; i++) {
                    long ts = b * 300 + (long) (u01(key, b, i, 1) * 300);
                    if (ts < from || ts >= to) continue;
                    double g = Math.sqrt(-2 * Math.log(1 - u01(key, b, i, 2))) * Math.cos(2 * Math.PI * u01(key, b, i, 3));
                    double usd = avg * Math.exp(g - 0.5);
                    boolean up = price(ts + 60) >= price(ts);
                    boolean buy = u01(key, b, i, 4) < (up ? 0.65 : 0.35);
                    out.add(Main.J.o("ts", ts, "usd", usd, "kind", buy ? "buy" : "sell",
                            "sig", sig("trade:" + mint + ":" + b + ":" + i), "from", addr("trader:" + mint + ":" + hash(key, b, i) % 40)));
                }
            }
            for (JSONObject s : w.swaps) if (s.getString("mint").equals(mint) && s.getLong("ts") >= from && s.getLong("ts") < to) out.add(s);
            out.sort((a, b) -> Long.compare(a.getLong("ts"), b.getLong("ts")));
            return out;
        }

        /** Volume and buy/sell counts over the last m5, h1, h6, h24: {vol[4], buys[4], sells[4]}. */
        double[][] stats() {
            long t = World.now() / 1000;
            long[] span = {300, 3600, 6 * 3600, 86400};
            double[][] r = new double[3][4];
            if (major) {
                for (int k = 0; k < 4; k++) { r[0][k] = volumeUsd * span[k] / 86400.0; r[1][k] = r[0][k] / 900; r[2][k] = r[0][k] / 950; }
                return r;
            }
            for (JSONObject tr : trades(t - 86400, t)) {
                long age = t - tr.getLong("ts");
                for (int k = 0; k < 4; k++) if (age < span[k]) {
                    r[0][k] += tr.getDouble("usd");
                    r["buy".equals(tr.getString("kind")) ? 1 : 2][k]++;
                }
            }
            return r;
        }

        /**
         * The pump.fun bonding curve at the current price: {virtual token, virtual SOL, real token,
         * real SOL, supply} in raw units and the progress in percent, from the constant product of
         * the curve's start (1,073,000,000 tokens against 30 SOL). Off the curve (another dex) the
         * curve is complete.
         */
        double[] curve() {
            double k = 1.073e15 * 30e9, p = px() / w.solPx() * 1e3;
            double vSol = Math.sqrt(k * p), vTok = Math.sqrt(k / p);
            double realTok = Math.max(0, vTok - 2.799e14), realSol = Math.max(0, vSol - 30e9);
            double progress = "pump-fun".equals(dex) ? Math.min(100, 100 - realTok * 100 / 7.931e14) : 100;
            return new double[]{vTok, vSol, realTok, realSol, supply * Math.pow(10, decimals), progress};
        }

        /** Percent of supply held by the top 10, 11-20, 21-40 and the rest. */
        double[] spread() {
            double top = major ? 4 + 6 * u01(key, 10) : 14 + 30 * u01(key, 10);
            double mid = top * (0.25 + 0.15 * u01(key, 11)), low = mid * (0.6 + 0.2 * u01(key, 12));
            return new double[]{top, mid, low, 100 - top - mid - low};
        }
    }
}
