/*
 * Plain stand-ins for the Solana side, enough for the app's code to run:
 * - the chain's JSON-RPC at wallet-site.example/rpc, solana-rpc.publicnode.com,
 *   public.rpc.solanavibestation.com and rpc-gateway.example/rpc: balances and token accounts from
 *   World, mints and pump.fun bonding curves as account bytes, token supply and largest holders,
 *   transactions that were sent here (history, statuses, details), blockhash and block height,
 *   simulateTransaction, and sendTransaction, which checks the wallet's signature, applies what
 *   the transaction says (swap, coin launch, creator-fee collection, trigger order, SPL and SOL
 *   transfers, closing empty token accounts) and is confirmed on the next status poll;
 * - its pubsub websocket at solana-rpc.publicnode.com: accountSubscribe answers with a
 *   subscription id and sends accountNotification when the account's bytes change;
 * - the transaction builders (Jupiter's swap/v1/swap and trigger orders, pumpportal.fun's
 *   trade-local): well-formed unsigned legacy transactions for the wallet asked, whose memo
 *   instruction carries what the transaction does;
 * - the wallet service at wallet.example (Wallet.java): an emailed sign-in code (printed to the log
 *   and listed at GET /v1/outbox), a session token, and signatures of its own making, an HMAC of
 *   the message under a per-wallet secret, which sendTransaction and the backend's web3 sign-in
 *   check.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Main.J;
import stubs.Main.Req;
import stubs.Main.Res;
import stubs.World.B58;
import stubs.World.Coin;

/**
 * Serves the chain side from the shared World. Main routes each host to a handler here, and
 * JSON-RPC requests are dispatched in call. sendTransaction parses the raw bytes into a Tx, checks
 * signatures made by walletSign and replays each instruction against World balances. If any step
 * throws IllegalStateException, it restores a snapshot of those balances. The builders return
 * unsigned memo transactions, which the wallet handler signs and submit later acts on through
 * effect; work that must wait for success runs only after every instruction passes. Landed
 * transactions are appended to World.txs, which the history, status and pubsub paths read back.
 */
final class Chain {
    private Chain() {}

    static final String MEMO = "MemoSq4gqABAXKb96qnH8TysNcWxMyWCqXgDLGmfcHr";
    static final String SYSTEM = "11111111111111111111111111111111";
    static final long RENT_TOKEN = 2_039_280, RENT_VAULT = 890_880, FEE = 5000;
    static final long START = System.currentTimeMillis();
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "chain"); t.setDaemon(true); return t; });
    static World w;
    static final SecureRandom RND = new SecureRandom();
    /** Creator → ms of the last fee collection. */
    static final Map<String, Long> collected = new HashMap<>();

    static void register(World world) {
        w = world;
        for (String h : new String[]{"wallet-site.example", "solana-rpc.publicnode.com", "public.rpc.solanavibestation.com", "rpc-gateway.example"})
            Main.HOSTS.put(h, Chain::rpcHttp);
        Main.WS.put("solana-rpc.publicnode.com", Chain::pubsub);
        Main.HOSTS.put("wallet.example", Chain::wallet);
    }

    static long slot() { return 310_000_000L + (System.currentTimeMillis() - START) / 400; }
    static long height() { return slot() - 22_000_000L; }
    static String blockhash() { return World.addr("blockhash:" + w.seed + ":" + slot() / 20); }

    // ---------------------------------------------------------------- transactions: bytes

    static void shortVec(ByteArrayOutputStream o, int v) { while (true) { int b = v & 0x7f; v >>>= 7; if (v == 0) { o.write(b); return; } o.write(b | 0x80); } }

    /** A legacy transaction: the signers (writable), then writable accounts, then read-only
     *  programs; each instruction is {program key, account keys, data}. Signatures are zero. */
    static byte[] build(List<String> signers, List<String> writable, List<String> programs, List<Object[]> ixs) {
        List<String> keys = new ArrayList<>(signers);
        for (String k : writable) if (!keys.contains(k)) keys.add(k);
        for (String k : programs) if (!keys.contains(k)) keys.add(k);
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(signers.size()); m.write(0); m.write(programs.size());
        shortVec(m, keys.size());
        for (String k : keys) m.writeBytes(B58.dec(k));
        m.writeBytes(B58.dec(blockhash()));
        shortVec(m, ixs.size());
        for (Object[] ix : ixs) {
            m.write(keys.indexOf((String) ix[0]));
            @SuppressWarnings("unchecked") List<String> acc = (List<String>) ix[1];
            shortVec(m, acc.size());
            for (String a : acc) m.write(keys.indexOf(a));
            byte[] data = (byte[]) ix[2];
            shortVec(m, data.length);
            m.writeBytes(data);
        }
        ByteArrayOutputStream tx = new ByteArrayOutputStream();
        shortVec(tx, signers.size());
        tx.writeBytes(new byte[64 * signers.size()]);
        tx.writeBytes(m.toByteArray());
        return tx.toByteArray();
    }

    static byte[] memoTx(String payer, JSONObject memo) { return memoTx(List.of(payer), List.of(), List.of(), memo); }

    static byte[] memoTx(List<String> signers, List<String> writable, List<String> programs, JSONObject memo) {
        List<String> progs = new ArrayList<>(programs);
        progs.add(MEMO);
        return build(signers, writable, progs, List.<Object[]>of(new Object[]{MEMO, List.of(signers.get(0)), World.utf8(memo.toString())}));
    }

    /** A parsed transaction: signatures, the signed message, keys, signer count, instructions. */
    static final class Tx {
        final List<byte[]> sigs = new ArrayList<>();
        byte[] message;
        int sigAt, signers;
        final List<String> keys = new ArrayList<>();
        final List<Object[]> ixs = new ArrayList<>();   // {program index, int[] accounts, byte[] data}

        static Tx parse(byte[] b) {
            Tx t = new Tx();
            int[] p = {0};
            int n = vec(b, p);
            for (int i = 0; i < n; i++) { t.sigs.add(Arrays.copyOfRange(b, p[0], p[0] + 64)); p[0] += 64; }
            t.sigAt = p[0];
            t.message = Arrays.copyOfRange(b, p[0], b.length);
            // A versioned-message prefix byte is stepped over, but the message is then read as
            // legacy, so the address lookup tables that Solana's v0 format places after the
            // instructions are not read.
            if ((b[p[0]] & 0x80) != 0) p[0]++;
            t.signers = b[p[0]] & 0xff;
            p[0] += 3;
            int k = vec(b, p);
            for (int i = 0; i < k; i++) { t.keys.add(B58.enc(Arrays.copyOfRange(b, p[0], p[0] + 32))); p[0] += 32; }
            // The recent blockhash is skipped without any check, so a stale or unknown one is
            // accepted, whereas Solana rejects a transaction whose blockhash has expired.
            p[0] += 32;
            int ni = vec(b, p);
            for (int i = 0; i < ni; i++) {
                int prog = b[p[0]++] & 0xff, na = vec(b, p);
                int[] acc = new int[na];
                for (int j = 0; j < na; j++) acc[j] = b[p[0]++] & 0xff;
                int nd = vec(b, p);
                t.ixs.add(new Object[]{prog, acc, Arrays.copyOfRange(b, p[0], p[0] + nd)});
                p[0] += nd;
            }
            if (n != t.signers || p[0] > b.length) throw new IllegalArgumentException("malformed transaction");
            return t;
        }
        static int vec(byte[] b, int[] p) { int v = 0, s = 0; while (true) { int x = b[p[0]++] & 0xff; v |= (x & 0x7f) << s; if ((x & 0x80) == 0) return v; s += 7; } }
        String key(Object[] ix, int i) { return keys.get(((int[]) ix[1])[i]); }
        String program(Object[] ix) { return keys.get((int) ix[0]); }
    }

    // ---------------------------------------------------------------- the wallet's signature

    static byte[] walletSign(String address, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA512");
            mac.init(new SecretKeySpec(World.sha256(World.utf8("wallet-secret|" + w.seed + "|" + address)), "HmacSHA512"));
            return mac.doFinal(message);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    // ---------------------------------------------------------------- builders

    /** Jupiter's swap build for the quote it gave. */
    static Res swapBuild(JSONObject b) {
        JSONObject q = b.optJSONObject("quoteResponse");
        String user = b.optString("userPublicKey");
        if (q == null || !q.has("outAmount") || !valid(user)) return Res.json(400, J.o("error", "quoteResponse and userPublicKey are required"));
        String in = q.getString("inputMint"), out = q.getString("outputMint");
        Coin pool = w.coin(in) != null && !w.coin(in).major ? w.coin(in) : w.coin(out);
        JSONObject memo = J.o("k", "swap", "in", in, "out", out, "inAmount", q.getString("inAmount"), "outAmount", q.getString("outAmount"),
                "minOut", q.optString("otherAmountThreshold", q.getString("outAmount")));
        byte[] tx = memoTx(List.of(user), List.of(w.ata(user, in), w.ata(user, out)), pool == null ? List.of() : List.of(pool.pool), memo);
        return Res.json(J.o("swapTransaction", Base64.getEncoder().encodeToString(tx), "lastValidBlockHeight", height() + 150,
                "prioritizationFeeLamports", 0));
    }

    /** pumpportal.fun trade-local: the raw bytes of an unsigned transaction. */
    static Res tradeLocal(Req r) {
        JSONObject b = r.obj();
        String me = b.optString("publicKey"), action = b.optString("action");
        if (!valid(me)) return Res.text(400, "text/plain", "Invalid publicKey");
        byte[] tx;
        if (action.equals("create")) {
            String mint = b.optString("mint");
            JSONObject meta = b.optJSONObject("tokenMetadata");
            if (!valid(mint) || meta == null) return Res.text(400, "text/plain", "create needs mint and tokenMetadata");
            if (w.byMint.containsKey(mint)) return Res.text(400, "text/plain", "That mint already exists");
            String curve = World.pda(World.PUMP_PROGRAM, World.utf8("bonding-curve"), B58.dec(mint));
            tx = memoTx(List.of(me, mint), List.of(curve, w.ata(curve, mint)), List.of(World.PUMP_PROGRAM),
                    J.o("k", "create", "mint", mint, "name", meta.optString("name"), "symbol", meta.optString("symbol"), "uri", meta.optString("uri")));
        } else if (action.equals("collectCreatorFee")) {
            tx = memoTx(List.of(me), List.of(vault(me)), List.of(World.PUMP_PROGRAM), J.o("k", "collect"));
        } else return Res.text(400, "text/plain", "Unsupported action: " + action);
        return Res.bytes("application/octet-stream", tx);
    }

    static boolean valid(String a) { try { return a != null && a.length() >= 32 && B58.dec(a).length == 32; } catch (Exception e) { return false; } }

    static String vault(String creator) { return World.pda(World.PUMP_PROGRAM, World.utf8("creator-vault"), B58.dec(creator)); }

    private static final Map<String, String> VAULTS = new HashMap<>();

    /** The creator fees waiting in a vault: 0.05% of the creator's coins' volume since the last collection. */
    static long vaultLamports(String creator) {
        double usd = 0;
        long since = collected.getOrDefault(creator, 0L);
        for (Coin c : w.coins) if (creator.equals(c.creator))
            usd += c.volumeUsd / 86_400_000.0 * (World.now() - Math.max(c.created, since)) * 0.0005;
        return RENT_VAULT + (long) (usd / w.solPx() * 1e9);
    }

    static String vaultOwner(String address) {
        if (VAULTS.isEmpty() || !VAULTS.containsValue(address))
            for (Coin c : w.coins) if (c.creator != null) VAULTS.computeIfAbsent(c.creator, Chain::vault);
        for (Map.Entry<String, String> e : VAULTS.entrySet()) if (e.getValue().equals(address)) return e.getKey();
        return null;
    }

    // ---------------------------------------------------------------- sending

    /** Sends (or with dry, simulates) a signed transaction: {sig} or {error, logs}. */
    static JSONObject submit(byte[] raw) { return submit(raw, false); }

    static JSONObject submit(byte[] raw, boolean dry) {
        Tx t;
        try { t = Tx.parse(raw); } catch (Exception e) { return J.o("error", "failed to deserialize solana_sdk::transaction::versioned::VersionedTransaction", "logs", new JSONArray()); }
        String sig = B58.enc(t.sigs.get(0)), payer = t.keys.get(0);
        // A signature that is already recorded returns success again with no error, where Solana
        // reports the transaction as already processed.
        for (JSONObject x : w.txs) if (x.getString("sig").equals(sig)) return J.o("sig", sig);
        if (!dry) {
            // Only the fee payer's signature is compared with walletSign; the other signers merely
            // need non-zero bytes, while Solana verifies every signature as ed25519.
            if (!Arrays.equals(t.sigs.get(0), walletSign(payer, t.message))) return J.o("error", "Transaction signature verification failure", "logs", new JSONArray());
            for (byte[] s : t.sigs) if (Arrays.equals(s, new byte[64])) return J.o("error", "Transaction signature verification failure", "logs", new JSONArray());
        }
        Map<String, Map<String, BigInteger>> saved = new HashMap<>();
        w.balances.forEach((k, v) -> saved.put(k, new LinkedHashMap<>(v)));
        List<String> owners = new ArrayList<>(t.keys);
        JSONArray logs = new JSONArray();
        JSONObject memo = null;
        Runnable after = null;
        try {
            take(payer, "SOL", BigInteger.valueOf(FEE * t.signers), "insufficient lamports for the fee");
            // Instructions for programs not matched below change nothing and are still logged as
            // successful. The token and system branches don't check that the source owner signed,
            // which the real programs require.
            for (Object[] ix : t.ixs) {
                String prog = t.program(ix);
                byte[] d = (byte[]) ix[2];
                logs.put("Program " + prog + " invoke [1]");
                // Solana's memo program only records its text; here the memo's JSON decides what
                // the transaction does.
                if (prog.equals(MEMO)) {
                    memo = new JSONObject(new String(d, java.nio.charset.StandardCharsets.UTF_8));
                    after = effect(memo, payer, t, sig, owners, logs);
                } else if (prog.equals(World.TOKEN_PROGRAM) && d.length > 0 && (d[0] == 12 || d[0] == 3)) {
                    boolean checked = d[0] == 12;
                    String src = t.key(ix, 0), dst = t.key(ix, checked ? 2 : 1);
                    String[] so = w.ataOf(src), dOwn = w.ataOf(dst);
                    if (so == null || dOwn == null) throw new IllegalStateException("invalid account data for instruction");
                    BigInteger amt = new BigInteger(1, reverse(Arrays.copyOfRange(d, 1, 9)));
                    take(so[0], so[1], amt, "insufficient funds");
                    w.credit(dOwn[0], so[1], amt);
                    owners.add(so[0]); owners.add(dOwn[0]);
                    logs.put("Program log: Instruction: Transfer" + (checked ? "Checked" : ""));
                } else if (prog.equals(World.TOKEN_PROGRAM) && d.length > 0 && d[0] == 9) {
                    String[] o = w.ataOf(t.key(ix, 0));
                    if (o == null || w.bal(o[0], o[1]).signum() != 0) throw new IllegalStateException("Non-native account can only be closed if its balance is zero");
                    w.holdings(o[0]).remove(o[1]);
                    w.credit(t.key(ix, 1), "SOL", BigInteger.valueOf(RENT_TOKEN));
                    logs.put("Program log: Instruction: CloseAccount");
                } else if (prog.equals(World.ATA_PROGRAM)) {
                    String ata = t.key(ix, 1), owner = t.key(ix, 2), mint = t.key(ix, 3);
                    w.knownAta(ata, owner, mint);
                    if (!w.holdings(owner).containsKey(mint)) { take(payer, "SOL", BigInteger.valueOf(RENT_TOKEN), "insufficient lamports for rent"); w.holdings(owner).put(mint, BigInteger.ZERO); }
                    logs.put("Program log: Create");
                } else if (prog.equals(SYSTEM) && d.length >= 12 && d[0] == 2) {
                    BigInteger lamports = new BigInteger(1, reverse(Arrays.copyOfRange(d, 4, 12)));
                    take(t.key(ix, 0), "SOL", lamports, "insufficient lamports");
                    w.credit(t.key(ix, 1), "SOL", lamports);
                }
                logs.put("Program " + prog + " success");
            }
        } catch (IllegalStateException e) {
            restore(saved);
            logs.put("Program log: Error: " + e.getMessage());
            return J.o("error", "Transaction simulation failed: Error processing Instruction 0: " + e.getMessage(), "logs", logs, "sig", sig);
        }
        if (dry) { restore(saved); return J.o("sig", sig, "logs", logs); }
        if (after != null) after.run();
        JSONObject rec = J.o("sig", sig, "slot", slot(), "blockTime", World.now() / 1000, "sentAt", World.now(), "payer", payer,
                "keys", new JSONArray(t.keys), "signers", t.signers, "memo", memo, "fee", FEE * t.signers, "logs", logs);
        JSONArray pre = new JSONArray(), post = new JSONArray();
        for (String k : t.keys) {
            pre.put(saved.containsKey(k) ? saved.get(k).getOrDefault("SOL", BigInteger.ZERO) : BigInteger.ZERO);
            post.put(w.bal(k, World.SOL));
        }
        JSONArray preT = new JSONArray(), postT = new JSONArray();
        for (String o : new java.util.LinkedHashSet<>(owners)) {
            java.util.Set<String> mints = new java.util.LinkedHashSet<>(w.holdings(o).keySet());
            if (saved.containsKey(o)) mints.addAll(saved.get(o).keySet());
            for (String m : mints) {
                if (m.equals("SOL")) continue;
                BigInteger a = saved.containsKey(o) ? saved.get(o).getOrDefault(m, BigInteger.ZERO) : BigInteger.ZERO, b = w.bal(o, m);
                if (a.equals(b)) continue;
                int idx = Math.max(0, t.keys.indexOf(w.ata(o, m)));
                preT.put(tokenBalance(idx, o, m, a));
                postT.put(tokenBalance(idx, o, m, b));
            }
        }
        rec.put("pre", pre).put("post", post).put("preTok", preT).put("postTok", postT);
        w.txs.add(rec);
        Main.log("chain: landed " + sig.substring(0, 12) + "… " + (memo == null ? "" : memo.optString("k")));
        return J.o("sig", sig);
    }

    static JSONObject tokenBalance(int idx, String owner, String mint, BigInteger amount) {
        int dec = w.decimals(mint);
        double ui = w.ui(mint, amount);
        return J.o("accountIndex", idx, "mint", mint, "owner", owner, "programId", World.TOKEN_PROGRAM,
                "uiTokenAmount", J.o("amount", amount.toString(), "decimals", dec, "uiAmount", ui, "uiAmountString", J.s(ui)));
    }

    static byte[] reverse(byte[] b) { byte[] r = new byte[b.length]; for (int i = 0; i < b.length; i++) r[i] = b[b.length - 1 - i]; return r; }

    static void restore(Map<String, Map<String, BigInteger>> saved) { w.balances.clear(); w.balances.putAll(saved); }

    static void take(String owner, String mint, BigInteger amount, String why) {
        if (w.bal(owner, mint).compareTo(amount) < 0) throw new IllegalStateException(why);
        w.credit(owner, mint, amount.negate());
    }

    /** What a memo says the transaction does; the work that must wait for success comes back. */
    static Runnable effect(JSONObject m, String payer, Tx t, String sig, List<String> owners, JSONArray logs) {
        switch (m.optString("k")) {
            case "swap": {
                String in = m.getString("in"), out = m.getString("out");
                BigInteger amt = new BigInteger(m.getString("inAmount")), min = new BigInteger(m.getString("minOut"));
                Res q = Market.quote(in, out, amt.toString(), 0);
                if (q.status != 200) throw new IllegalStateException("no route any more");
                BigInteger got = new BigInteger(new JSONObject(new String(q.bytes, java.nio.charset.StandardCharsets.UTF_8)).getString("outAmount"));
                if (got.compareTo(min) < 0) throw new IllegalStateException("custom program error: 0x1771 (slippage tolerance exceeded)");
                take(payer, in, amt, "insufficient funds");
                w.credit(payer, out, got);
                m.put("outAmount", got.toString());
                logs.put("Program log: Instruction: Route");
                Coin c = w.coin(in) != null && !w.coin(in).major ? w.coin(in) : w.coin(out);
                double usd = w.ui(in, amt) * w.coin(in).px();
                return () -> { if (c != null && !c.major) w.swaps.add(J.o("mint", c.mint, "ts", World.now() / 1000, "usd", usd,
                        "kind", c.mint.equals(out) ? "buy" : "sell", "sig", sig, "from", payer)); };
            }
            case "create": {
                String mint = m.getString("mint");
                if (w.byMint.containsKey(mint) || !t.keys.subList(0, t.signers).contains(mint)) throw new IllegalStateException("custom program error: 0x0 (mint in use or not a signer)");
                logs.put("Program log: Instruction: Create");
                JSONObject meta = new JSONObject();
                String uri = m.optString("uri");
                Res blob = w.blobs.get(uri.substring(uri.lastIndexOf('/') + 1));
                if (blob != null && blob.type.startsWith("application/json")) meta = new JSONObject(new String(blob.bytes, java.nio.charset.StandardCharsets.UTF_8));
                double startUsd = 30.0 / 1.073e9 * w.solPx();
                JSONObject c = J.o("mint", mint, "symbol", m.optString("symbol"), "name", m.optString("name"), "dex", "pump-fun",
                        "price", startUsd, "vol", 0.25, "supply", 1e9, "reserve_usd", 60 * w.solPx(), "volume_h24", 2000, "holders", 1,
                        "created", World.iso(World.now()), "creator", payer, "description", meta.optString("description", ""),
                        "twitter", meta.optString("twitter", ""), "telegram", meta.optString("telegram", ""), "website", meta.optString("website", ""));
                if (meta.has("image")) c.put("image", meta.getString("image"));
                return () -> w.addCoin(new Coin(w, c));
            }
            case "collect": {
                long owed = vaultLamports(payer) - RENT_VAULT;
                if (owed <= 0) throw new IllegalStateException("nothing to collect");
                w.credit(payer, "SOL", BigInteger.valueOf(owed));
                logs.put("Program log: Instruction: CollectCreatorFee");
                return () -> collected.put(payer, World.now());
            }
            case "trigger-open": case "trigger-cancel": {
                JSONObject o = Market.order(m.optString("order"));
                boolean open = m.optString("k").equals("trigger-open");
                if (o == null || !o.getString("userPubkey").equals(payer) || !o.getString("status").equals(open ? "Pending" : "Open"))
                    throw new IllegalStateException("order not found");
                BigInteger making = new BigInteger(o.getString("rawMakingAmount"));
                if (open) take(payer, o.getString("inputMint"), making, "insufficient funds");
                else w.credit(payer, o.getString("inputMint"), making);
                return () -> o.put("status", open ? "Open" : "Cancelled").put("updatedAt", World.iso(World.now()));
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    static JSONObject ctx() { return J.o("slot", slot(), "apiVersion", "2.2.0"); }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    /** The bytes of a bonding-curve account, as ChainLive reads them. */
    static byte[] curveBytes(Coin c) {
        double[] cv = c.curve();
        ByteBuffer b = ByteBuffer.allocate(8 + 40 + 1 + 32).order(ByteOrder.LITTLE_ENDIAN);
        b.put(Arrays.copyOf(World.sha256(World.utf8("account:BondingCurve")), 8));
        for (int i = 0; i < 5; i++) b.putLong((long) cv[i]);
        b.put((byte) ("pump-fun".equals(c.dex) ? 0 : 1));
        b.put(c.creator == null ? new byte[32] : B58.dec(c.creator));
        return b.array();
    }

    static byte[] mintBytes(Coin c) {
        ByteBuffer b = ByteBuffer.allocate(82).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0).put(new byte[32]).putLong((long) (c.supply * Math.pow(10, c.decimals))).put((byte) c.decimals).put((byte) 1).putInt(0).put(new byte[32]);
        return b.array();
    }

    static JSONObject tokenAccount(String owner, String mint, BigInteger amount) {
        double ui = w.ui(mint, amount);
        JSONObject info = J.o("mint", mint, "owner", owner, "state", "initialized", "isNative", false,
                "tokenAmount", J.o("amount", amount.toString(), "decimals", w.decimals(mint), "uiAmount", ui, "uiAmountString", J.s(ui)));
        return J.o("lamports", RENT_TOKEN, "owner", World.TOKEN_PROGRAM, "executable", false, "rentEpoch", 18446744073709551615.0, "space", 165,
                "data", J.o("program", "spl-token", "parsed", J.o("type", "account", "info", info), "space", 165));
    }

    static JSONObject raw(String owner, long lamports, byte[] data) {
        return J.o("lamports", lamports, "owner", owner, "executable", false, "rentEpoch", 18446744073709551615.0, "space", data.length,
                "data", J.a(b64(data), "base64"));
    }

    /** Any account by address, or null. */
    static Object account(String a, boolean parsed) {
        Coin c = w.byMint.get(a);
        if (c != null) return raw(World.TOKEN_PROGRAM, 1_461_600, mintBytes(c));
        c = w.byPool.get(a);
        if (c != null && c.dex.equals("pump-fun")) return raw(World.PUMP_PROGRAM, (long) c.curve()[3] + 1_500_000, curveBytes(c));
        String[] ta = w.ataOf(a);
        // Unparsed token accounts come back as 165 zero bytes, not the mint, owner and amount
        // layout that the token program stores.
        if (ta != null) return parsed ? tokenAccount(ta[0], ta[1], w.bal(ta[0], ta[1])) : raw(World.TOKEN_PROGRAM, RENT_TOKEN, new byte[165]);
        String creator = vaultOwner(a);
        if (creator != null) return raw(SYSTEM, vaultLamports(creator), new byte[0]);
        if (w.balances.containsKey(a)) return raw(SYSTEM, w.bal(a, World.SOL).longValue(), new byte[0]);
        return null;
    }

    /** The largest holders of a mint: the wallets that hold it (the seeded holders among them, see
     *  World.load) and the bonding curve. */
    static List<Object[]> largest(Coin c) {
        List<Object[]> out = new ArrayList<>();
        for (String o : w.balances.keySet()) { BigInteger b = w.bal(o, c.mint); if (b.signum() > 0) out.add(new Object[]{o, b}); }
        if (c.dex.equals("pump-fun")) out.add(new Object[]{c.pool, BigInteger.valueOf((long) c.curve()[2])});
        out.sort((x, y) -> ((BigInteger) y[1]).compareTo((BigInteger) x[1]));
        return out.subList(0, Math.min(20, out.size()));
    }

    // ---------------------------------------------------------------- JSON-RPC

    static Res rpcHttp(Req r) {
        if (!r.method.equals("POST")) return Res.text(405, "text/plain", "Used HTTP Method is not allowed. POST or OPTIONS is required");
        Object body;
        try { body = r.json(); } catch (Exception e) { return Res.json(J.o("jsonrpc", "2.0", "error", J.o("code", -32700, "message", "Parse error"), "id", null)); }
        if (body instanceof JSONArray) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < ((JSONArray) body).length(); i++) out.put(call(((JSONArray) body).getJSONObject(i)));
            return Res.json(out);
        }
        return Res.json(call((JSONObject) body));
    }

    static JSONObject ok(Object id, Object result) { return J.o("jsonrpc", "2.0", "result", result, "id", id); }
    static JSONObject err(Object id, int code, String msg, Object data) {
        JSONObject e = J.o("code", code, "message", msg);
        if (data != null) e.put("data", data);
        return J.o("jsonrpc", "2.0", "error", e, "id", id);
    }

    static JSONObject call(JSONObject q) {
        Object id = q.opt("id");
        JSONArray p = q.optJSONArray("params");
        if (p == null) p = new JSONArray();
        JSONObject opt = p.length() > 1 ? p.optJSONObject(p.length() - 1) : null;
        boolean parsed = opt != null && "jsonParsed".equals(opt.optString("encoding"));
        try {
            switch (q.optString("method")) {
                case "getBalance": {
                    Object a = account(p.getString(0), false);
                    return ok(id, J.o("context", ctx(), "value", a == null ? 0 : ((JSONObject) a).getLong("lamports")));
                }
                case "getTokenAccountsByOwner": {
                    String owner = p.getString(0);
                    JSONObject f = p.getJSONObject(1);
                    JSONArray v = new JSONArray();
                    if (!f.has("programId") || World.TOKEN_PROGRAM.equals(f.getString("programId")))
                        for (Map.Entry<String, BigInteger> e : new ArrayList<>(w.holdings(owner).entrySet())) {
                            if (e.getKey().equals("SOL") || (f.has("mint") && !f.getString("mint").equals(e.getKey()))) continue;
                            v.put(J.o("pubkey", w.ata(owner, e.getKey()), "account", tokenAccount(owner, e.getKey(), e.getValue())));
                        }
                    return ok(id, J.o("context", ctx(), "value", v));
                }
                case "getAccountInfo":
                    return ok(id, J.o("context", ctx(), "value", account(p.getString(0), parsed)));
                case "getMultipleAccounts": {
                    JSONArray v = new JSONArray();
                    for (int i = 0; i < p.getJSONArray(0).length(); i++) v.put(account(p.getJSONArray(0).getString(i), parsed));
                    return ok(id, J.o("context", ctx(), "value", v));
                }
                case "getTokenSupply": {
                    Coin c = w.byMint.get(p.getString(0));
                    if (c == null) return err(id, -32602, "Invalid param: not a Token mint", null);
                    BigInteger raw = BigInteger.valueOf((long) (c.supply * Math.pow(10, c.decimals)));
                    return ok(id, J.o("context", ctx(), "value", J.o("amount", raw.toString(), "decimals", c.decimals, "uiAmount", c.supply, "uiAmountString", J.s(c.supply))));
                }
                case "getTokenLargestAccounts": {
                    Coin c = w.byMint.get(p.getString(0));
                    if (c == null) return err(id, -32602, "Invalid param: not a Token mint", null);
                    JSONArray v = new JSONArray();
                    for (Object[] h : largest(c)) {
                        double ui = w.ui(c.mint, (BigInteger) h[1]);
                        v.put(J.o("address", w.ata((String) h[0], c.mint), "amount", h[1].toString(), "decimals", c.decimals, "uiAmount", ui, "uiAmountString", J.s(ui)));
                    }
                    return ok(id, J.o("context", ctx(), "value", v));
                }
                case "getSignaturesForAddress": {
                    String a = p.getString(0), before = opt == null ? null : opt.optString("before", null);
                    int lim = opt == null ? 1000 : opt.optInt("limit", 1000);
                    JSONArray v = new JSONArray();
                    boolean on = before == null;
                    for (int i = w.txs.size() - 1; i >= 0 && v.length() < lim; i--) {
                        JSONObject t = w.txs.get(i);
                        if (!on) { on = t.getString("sig").equals(before); continue; }
                        if (!t.getJSONArray("keys").toList().contains(a) && !owners(t).contains(a)) continue;
                        // memo is null here even for memo transactions, whereas Solana's signature
                        // history includes the memo text.
                        v.put(J.o("signature", t.getString("sig"), "slot", t.getLong("slot"), "err", t.opt("err"), "memo", null,
                                "blockTime", t.getLong("blockTime"), "confirmationStatus", status(t)));
                    }
                    return ok(id, v);
                }
                case "getTransaction": {
                    JSONObject t = find(p.getString(0));
                    return ok(id, t == null ? null : txJson(t, parsed));
                }
                case "getSignatureStatuses": {
                    JSONArray v = new JSONArray();
                    for (int i = 0; i < p.getJSONArray(0).length(); i++) {
                        JSONObject t = find(p.getJSONArray(0).getString(i));
                        v.put(t == null ? null : J.o("slot", t.getLong("slot"), "confirmations", status(t).equals("finalized") ? null : (slot() - t.getLong("slot")),
                                "err", null, "status", J.o("Ok", null), "confirmationStatus", status(t)));
                    }
                    return ok(id, J.o("context", ctx(), "value", v));
                }
                case "getLatestBlockhash":
                    return ok(id, J.o("context", ctx(), "value", J.o("blockhash", blockhash(), "lastValidBlockHeight", height() + 150)));
                case "getBlockHeight": return ok(id, height());
                case "getSlot": return ok(id, slot());
                case "simulateTransaction": case "sendTransaction": {
                    boolean b58 = "base58".equals(opt == null ? "base58" : opt.optString("encoding", "base58"));
                    byte[] raw = b58 ? B58.raw(p.getString(0)) : Base64.getDecoder().decode(p.getString(0));
                    boolean sim = q.optString("method").equals("simulateTransaction");
                    JSONObject res = submit(raw, sim);
                    // Simulation reports a fixed 48,000 compute units and, on any failure, the
                    // same Custom 1 error rather than the real instruction error; sendTransaction
                    // failures below are shaped the same way.
                    if (sim) return ok(id, J.o("context", ctx(), "value", J.o("err", res.has("error") ? J.o("InstructionError", J.a(0, J.o("Custom", 1))) : null,
                            "logs", res.optJSONArray("logs"), "accounts", null, "unitsConsumed", 48_000, "returnData", null)));
                    if (res.has("error")) return err(id, -32002, res.getString("error"), J.o("err", J.o("InstructionError", J.a(0, J.o("Custom", 1))), "logs", res.optJSONArray("logs")));
                    return ok(id, res.getString("sig"));
                }
                default:
                    return err(id, -32601, "Method not found", null);
            }
        } catch (Exception e) {
            return err(id, -32602, "Invalid params: " + e.getMessage(), null);
        }
    }

    static JSONObject find(String sig) { for (JSONObject t : w.txs) if (t.getString("sig").equals(sig)) return t; return null; }

    static List<String> owners(JSONObject t) {
        List<String> o = new ArrayList<>();
        for (Object x : t.getJSONArray("postTok")) o.add(((JSONObject) x).getString("owner"));
        return o;
    }

    /** Processed for the first second, confirmed after, finalized after half a minute. */
    static String status(JSONObject t) {
        long age = World.now() - t.getLong("sentAt");
        return age < 1000 ? "processed" : age < 30_000 ? "confirmed" : "finalized";
    }

    static JSONObject txJson(JSONObject t, boolean parsed) {
        JSONArray keys = new JSONArray();
        JSONArray k = t.getJSONArray("keys");
        for (int i = 0; i < k.length(); i++)
            keys.put(parsed ? J.o("pubkey", k.getString(i), "signer", i < t.getInt("signers"), "writable", true, "source", "transaction") : k.getString(i));
        JSONObject meta = J.o("err", null, "status", J.o("Ok", null), "fee", t.getLong("fee"), "preBalances", t.get("pre"), "postBalances", t.get("post"),
                "preTokenBalances", t.get("preTok"), "postTokenBalances", t.get("postTok"), "logMessages", t.get("logs"),
                "innerInstructions", new JSONArray(), "computeUnitsConsumed", 48_000);
        // The stored detail has no instructions or inner instructions, marks every key writable,
        // and gives the current blockhash instead of the one the transaction carried.
        JSONObject msg = J.o("accountKeys", keys, "recentBlockhash", blockhash(), "instructions", new JSONArray());
        return J.o("slot", t.getLong("slot"), "blockTime", t.getLong("blockTime"), "meta", meta, "version", "legacy",
                "transaction", J.o("signatures", J.a(t.getString("sig")), "message", msg));
    }

    // ---------------------------------------------------------------- pubsub

    static Main.Peer pubsub(Main.Sock s) {
        Map<Long, String> subs = new LinkedHashMap<>();
        Map<Long, String> last = new HashMap<>();
        long[] next = {1};
        // Changes are found by polling every two seconds, so notifications can lag by up to that
        // long; subscription options such as encoding and commitment are ignored.
        ScheduledFuture<?> tick = TIMER.scheduleAtFixedRate(() -> {
            synchronized (World.LOCK) {
                for (Map.Entry<Long, String> e : new ArrayList<>(subs.entrySet())) {
                    Object a = account(e.getValue(), false);
                    String now = a == null ? "null" : a.toString();
                    if (now.equals(last.get(e.getKey()))) continue;
                    last.put(e.getKey(), now);
                    s.send(J.o("jsonrpc", "2.0", "method", "accountNotification", "params",
                            J.o("result", J.o("context", J.o("slot", slot()), "value", a), "subscription", e.getKey())));
                }
            }
        }, 2, 2, TimeUnit.SECONDS);
        return new Main.Peer() {
            public void text(String msg) {
                JSONObject q = new JSONObject(msg);
                Object id = q.opt("id");
                JSONArray p = q.optJSONArray("params");
                switch (q.optString("method")) {
                    case "accountSubscribe": {
                        long sid = next[0]++;
                        subs.put(sid, p.getString(0));
                        Object a = account(p.getString(0), false);
                        last.put(sid, a == null ? "null" : a.toString());
                        s.send(ok(id, sid));
                        break;
                    }
                    case "accountUnsubscribe":
                        s.send(ok(id, subs.remove(p.getLong(0)) != null));
                        break;
                    default:
                        s.send(err(id, -32601, "Method not found", null));
                }
            }
            public void closed() { tick.cancel(false); }
        };
    }

    // ---------------------------------------------------------------- wallet.example

    static final Map<String, String> codes = new HashMap<>(), sessions = new HashMap<>();
    static final JSONArray outbox = new JSONArray();

    static Res wallet(Req r) {
        String p = r.path;
        JSONObject b = r.method.equals("POST") ? r.obj() : new JSONObject();
        if (p.equals("/v1/outbox")) return Res.json(outbox);
        if (p.equals("/v1/auth/email/code")) {
            String email = b.optString("email").trim().toLowerCase();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return Res.error(400, "That isn't an email address.");
            String code = String.format("%06d", RND.nextInt(1_000_000));
            codes.put(email, code);
            outbox.put(J.o("to", email, "code", code, "at", World.iso(World.now())));
            Main.log("wallet: sign-in code for " + email + " is " + code);
            return Res.json(J.o("ok", true));
        }
        if (p.equals("/v1/auth/email/verify")) {
            String email = b.optString("email").trim().toLowerCase();
            if (!b.optString("code").equals(codes.get(email))) return Res.error(400, "That code didn't work.");
            codes.remove(email);
            JSONObject wl = null;
            for (JSONObject x : w.wallets) if (email.equalsIgnoreCase(x.optString("email"))) wl = x;
            if (wl == null) {
                wl = J.o("id", "w" + w.nextId(), "email", email, "address", World.addr("wallet:" + email + ":" + w.seed));
                w.wallets.add(wl);
            }
            String token = new BigInteger(128, RND).toString(16);
            sessions.put(token, wl.getString("id"));
            return Res.json(J.o("token", token, "wallet", J.o("id", wl.getString("id"), "address", wl.getString("address"))));
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/v1/wallets/([^/]+)/(rpc|signers)").matcher(p);
        if (!m.matches()) return null;
        String auth = r.header("authorization"), token = auth == null ? "" : auth.replaceFirst("(?i)^bearer ", "");
        JSONObject wl = w.walletById(m.group(1));
        if (wl == null || !m.group(1).equals(sessions.get(token))) return Res.error(401, "Your wallet session has ended. Sign in again.");
        String address = wl.getString("address");
        if (m.group(2).equals("signers")) {
            if (r.method.equals("POST")) {
                // The delegated signer that away mode lets the server use: one per wallet.
                JSONArray have = wl.optJSONArray("signers");
                if (have == null || have.isEmpty()) wl.put("signers", new JSONArray().put("away-server"));
                return Res.json(J.o("ok", true, "signers", wl.getJSONArray("signers").length()));
            }
            if (!r.method.equals("DELETE")) return null;
            int n = wl.has("signers") ? wl.getJSONArray("signers").length() : 0;
            wl.put("signers", new JSONArray());
            return Res.json(J.o("ok", true, "removed", n));
        }
        JSONObject params = b.optJSONObject("params");
        if (params == null) return Res.error(400, "params are required");
        switch (b.optString("method")) {
            case "signTransaction": {
                byte[] tx;
                Tx t;
                try { tx = Base64.getDecoder().decode(params.optString("transaction")); t = Tx.parse(tx); }
                catch (Exception e) { return Res.error(400, "That isn't a transaction."); }
                int slotAt = t.keys.subList(0, t.signers).indexOf(address);
                if (slotAt < 0) return Res.error(400, "This transaction isn't for this wallet.");
                System.arraycopy(walletSign(address, t.message), 0, tx, t.sigAt - 64 * t.signers + 64 * slotAt, 64);
                return Res.json(J.o("method", "signTransaction", "data", J.o("signed_transaction", b64(tx), "encoding", "base64")));
            }
            case "signMessage": {
                byte[] msg;
                try { msg = Base64.getDecoder().decode(params.optString("message")); } catch (Exception e) { return Res.error(400, "That isn't a message."); }
                return Res.json(J.o("method", "signMessage", "data", J.o("signature", B58.enc(walletSign(address, msg)), "encoding", "base58")));
            }
            default:
                return Res.error(400, "Unknown method " + b.optString("method"));
        }
    }
}
