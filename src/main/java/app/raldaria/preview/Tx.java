/*
 * Builds the bytes of an unsigned Solana legacy transaction that moves a USDC amount from an
 * owner's associated token account to a recipient's. usdcSend first derives both token accounts
 * with ata, which hashes the seeds for each bump value and keeps the first digest that onCurve
 * rejects. It then writes the message using shortVec, ixBytes and the little-endian u32/u64
 * helpers, and puts a zeroed 64-byte signature in front of it for a signer to fill. validAddress
 * and b58 depend on Live.Base58 for decoding.
 */
package app.raldaria.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Tx {
    private Tx() {}
    /**
     * Program ids serve two roles: they are account keys in the message, and ata also uses
     * TOKEN_PROGRAM and ATA_PROGRAM as hash seeds.
     */
    static final String TOKEN_PROGRAM = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA";
    static final String ATA_PROGRAM   = "ATokenGPvbdGVxr1b2hvZbsiqW5xWH25efTNsLJA8knL";
    static final String SYSTEM_PROGRAM = "11111111111111111111111111111111";
    static final String COMPUTE_BUDGET = "ComputeBudget111111111111111111111111111111";

    /**
     * Accepts only 32 to 44 characters that decode to exactly 32 bytes. Any exception from
     * decoding becomes false instead of propagating. This check is stricter than b58, which
     * left-pads shorter results.
     */
    public static boolean validAddress(String a) {
        try { return a != null && a.length() >= 32 && a.length() <= 44 && Live.Base58.decode(a).length == 32; }
        catch (Exception e) { return false; }
    }

    /** Builds a USDC SPL send (Token-legacy transferChecked) as an unsigned legacy transaction.
     *  Owner account → fee payer. Idempotently creates the recipient's USDC ATA.
     *  The last argument is written into the recent-blockhash slot; the signature slot is zero-filled. */
    public static byte[] usdcSend(String owner, String to, long usdcMicro, String referenceB58) throws Exception {
        byte[] ownerK = b58(owner), toK = b58(to);
        byte[] mint = b58("EPjFWdd5AufqSSqeM2qN1xzybapC8G4wEGGkZwyTDt1v");
        // Both accounts are derived from the same mint. The owner's is the transfer source, and
        // the recipient's is created by the CreateIdempotent step if it does not exist.
        byte[] ownerAta = ata(ownerK, mint), toAta = ata(toK, mint);
        // account order: signers first (owner), then writable non-signers, then readonly.
        List<byte[]> accts = Arrays.asList(ownerK, ownerAta, toAta, toK, mint,
            b58(SYSTEM_PROGRAM), b58(TOKEN_PROGRAM), b58(ATA_PROGRAM),
            b58(COMPUTE_BUDGET));
        // These are positions in accts and must change whenever that list is reordered.
        int tokenProg = 6, ataProg = 7, cuProg = 8;
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        // With 9 keys, the header marks key 0 as the only signer and the last six (indices 3 to 8)
        // as read-only. This leaves owner, ownerAta and toAta writable, so moving an entry changes
        // its permissions.
        m.write(1); m.write(0); m.write(6);                 // header: 1 sig, 0 ro-signed, 6 ro-unsigned
        shortVec(m, accts.size());
        for (byte[] a : accts) m.write(a);
        // A reference that decodes to more than 32 bytes makes b58 throw
        // IndexOutOfBoundsException.
        m.write(b58(referenceB58));                         // recent-blockhash slot
        // Instruction order matters: compute-budget settings come first, and the ATA creation
        // comes before TransferChecked so the destination exists when the transfer runs.
        List<byte[]> ixs = new ArrayList<>();
        // SetComputeUnitPrice 20000
        ixs.add(ixBytes(cuProg, new int[]{}, concat(new byte[]{0x03}, u64(20000))));
        // SetComputeUnitLimit 60000
        ixs.add(ixBytes(cuProg, new int[]{}, concat(new byte[]{0x02}, u32(60000))));
        // CreateIdempotent(payer owner, ata toAta, owner toK, mint, system, token)
        ixs.add(ixBytes(ataProg, new int[]{0,2,3,4,5,6}, new byte[]{0x01}));
        // TransferChecked(src ata, mint, dst ata, owner) amount, dec 6
        ixs.add(ixBytes(tokenProg, new int[]{1, 4, 2, 0}, concat(concat(new byte[]{12}, u64(usdcMicro)), new byte[]{6})));
        shortVec(m, ixs.size());
        for (byte[] ix : ixs) m.write(ix);
        ByteArrayOutputStream tx = new ByteArrayOutputStream();
        shortVec(tx, 1);                       // 1 signature
        byte[] msg = m.toByteArray();
        // The signature goes in front of the message. Only the message bytes written after it are
        // what a signer signs.
        tx.write(new byte[64]);                // signature placeholder
        tx.write(msg);
        return tx.toByteArray();
    }

    /**
     * The compiled instruction is laid out as program index, shortVec account count, one byte per
     * index, shortVec data length, then data. For example, SetComputeUnitLimit 60000 becomes 08 00
     * 05 02 60 EA 00 00. write(int) keeps only the low 8 bits, so indices above 255 would wrap.
     */
    private static byte[] ixBytes(int progIdx, int[] accts, byte[] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(progIdx); shortVec(o, accts.length); for (int a : accts) o.write(a);
        shortVec(o, data.length); o.write(data);
        return o.toByteArray();
    }
    /**
     * A decode shorter than 32 bytes is left-padded with zeros. A longer one makes arraycopy throw
     * because of the negative offset.
     */
    public static byte[] b58(String b58) {
        byte[] raw = Live.Base58.decode(b58);
        if (raw.length == 32) return raw;
        byte[] out = new byte[32];
        System.arraycopy(raw, 0, out, 32 - raw.length, raw.length);
        return out;
    }
    /**
     * Writes 7 bits per byte, low group first, with 0x80 marking that more bytes follow. So 9
     * becomes 09 and 300 becomes AC 02. Callers pass non-negative counts.
     */
    public static void shortVec(ByteArrayOutputStream o, int v) { while (true) { int b = v & 0x7f; v >>= 7; if (v == 0) { o.write(b); break; } o.write(b | 0x80); } }
    /**
     * Little-endian; only the low 32 bits of v are kept.
     */
    public static byte[] u32(long v) { byte[] b = new byte[4]; for (int i=0;i<4;i++) b[i]=(byte)(v>>>(8*i)); return b; }
    public static byte[] u64(long v) { byte[] b = new byte[8]; for (int i=0;i<8;i++) b[i]=(byte)(v>>>(8*i)); return b; }
    public static byte[] concat(byte[] a, byte[] c) { byte[] r = Arrays.copyOf(a, a.length + c.length); System.arraycopy(c, 0, r, a.length, c.length); return r; }

    /** PDA via SHA-256 over "ProgramDerivedAddress" seeds, checking off-curve. */
    public static byte[] ata(byte[] owner, byte[] mint) throws Exception {
        // Tries bump values from 255 downward and returns the first SHA-256 digest that is
        // off-curve. The seed order is owner, token program, mint, bump, then program id and the
        // marker string.
        byte[] token = b58(TOKEN_PROGRAM), ata = b58(ATA_PROGRAM);
        for (int nonce = 255; nonce >= 0; nonce--) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(owner); md.update(token); md.update(mint); md.update(new byte[]{(byte) nonce});
            md.update(ata); md.update("ProgramDerivedAddress".getBytes("UTF-8"));
            byte[] h = md.digest();
            if (!onCurve(h)) return h;
        }
        // Reached only if all 256 bump values give on-curve digests.
        throw new Exception("no address");
    }

    /** Curve25519 point validation (so the derived address is off-curve). Ed25519:
     *  a 32-byte key is on-curve iff (y²−1)·(d·y²+1)⁻¹ is a square mod p (y = low 255 bits). */
    public static boolean onCurve(byte[] kb) {
        java.math.BigInteger p = java.math.BigInteger.valueOf(2).pow(255).subtract(java.math.BigInteger.valueOf(19));
        java.math.BigInteger d = java.math.BigInteger.valueOf(-121665).multiply(
                java.math.BigInteger.valueOf(121666).modInverse(p)).mod(p);
        // The top bit of byte 31 is x's sign bit, not part of y, so it is cleared before reading
        // y.
        byte[] b = kb.clone(); b[31] &= 0x7f;
        // The key bytes are little-endian, but BigInteger expects big-endian, so they are
        // reversed.
        byte[] le = new byte[32]; for (int i = 0; i < 32; i++) le[i] = b[31 - i];     // little-endian → BigInteger
        java.math.BigInteger y = new java.math.BigInteger(1, le);
        // A non-canonical y (at or above p) counts as off-curve, so ata would return such a
        // digest.
        if (y.compareTo(p) >= 0) return false;
        java.math.BigInteger y2 = y.multiply(y).mod(p);
        java.math.BigInteger u = y2.subtract(java.math.BigInteger.ONE).mod(p);
        java.math.BigInteger v = d.multiply(y2).add(java.math.BigInteger.ONE).mod(p);
        java.math.BigInteger x2 = u.multiply(v.modInverse(p)).mod(p);
        // x² = 0 gives the point with x = 0, which is on the curve.
        if (x2.signum() == 0) return true;
        java.math.BigInteger e = p.subtract(java.math.BigInteger.ONE).shiftRight(1);   // (p−1)/2
        // Euler's criterion: x² raised to (p−1)/2 equals 1 exactly when x² is a nonzero square,
        // meaning some x exists.
        return x2.modPow(e, p).equals(java.math.BigInteger.ONE);                       // legendre 1 ⇒ square
    }
}
