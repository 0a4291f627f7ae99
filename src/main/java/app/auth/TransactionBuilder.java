/*
 * Assembles a signed transaction from a 64-byte signature and message bytes, but only after
 * confirming that the message matches the one inside the original serialized transaction.
 * buildSignedTransaction checks sizes, then calls extractMessage, which reads the leading
 * signature count with decodeShortU16 and skips that many 64-byte signatures. Each failure is
 * logged through the shared Logger and returned via t2.a_2.b.
 */
package app.auth;

import app.common.AuthException;
import app.logging.Logger;

import I2.i_2;

import java.io.Serializable;
import java.util.Arrays;

public final class TransactionBuilder {
    public final Logger logger;

    public TransactionBuilder(Logger logger) {
        this.logger = logger;
    }

    // Output layout: a 0x01 prefix byte, the 64-byte signature, then the message bytes.
    public final Serializable buildSignedTransaction(byte[] signature, byte[] messageBytes, byte[] originalTransactionBytes) {
        Logger logger = this.logger;
        try {
            // Sizes are checked before any parsing. A 63- or 65-byte signature would shift every
            // message byte in the output.
            if (signature.length != 64) {
                logger.error("Invalid signature size: " + signature.length);
                return t2.a_2.b(new AuthException(5, "Invalid signature size: " + signature.length + " (expected 64)"));
            }
            if (messageBytes.length == 0) {
                logger.error("Empty message bytes");
                return t2.a_2.b(new AuthException("Message bytes cannot be empty", false));
            }
            Serializable serializable = extractMessage(originalTransactionBytes);
            Throwable e = t2.i_2.a(serializable);
            if (e == null) {
                // The transaction is assembled only when the message matches the extracted one
                // byte for byte.
                if (!Arrays.equals(messageBytes, (byte[]) serializable)) {
                    logger.error("Message bytes mismatch with original transaction");
                    return t2.a_2.b(new AuthException("Message bytes do not match original transaction", false));
                }
                byte[] prefix = {0x01};
                // The 65 is 1 prefix byte plus 64 signature bytes. A 100-byte message gives 165
                // bytes, with the signature at offsets 1..64 and the message starting at offset
                // 65.
                int totalLength = messageBytes.length + 65;
                byte[] signedTransaction = new byte[totalLength];
                u2.g_2.B0(prefix, signedTransaction, 0, 0, 0, 12);
                u2.g_2.B0(signature, signedTransaction, 1, 0, 0, 12);
                u2.g_2.B0(messageBytes, signedTransaction, 65, 0, 0, 12);
                logger.info("Built signed transaction (" + totalLength + " bytes)");
                return signedTransaction;
            }
            logger.error("Failed to parse original transaction: " + e.getMessage());
            return t2.a_2.b(e);
        } catch (Exception ex) {
            logger.error("Failed to build transaction: " + ex.getMessage());
            return t2.a_2.b(new AuthException(5, A.i_2.p("Failed to build signed transaction: ", ex.getMessage())));
        }
    }

    public static Serializable extractMessage(byte[] transactionBytes) {
        i_2.e(transactionBytes, "transactionBytes");
        if (transactionBytes.length < 4) {
            return t2.a_2.b(new AuthException("Transaction too small to be valid", false));
        }
        Throwable error;
        parse: {
            t2.g_2 header;
            try {
                header = decodeShortU16(transactionBytes);
                if (header == null) {
                    return t2.a_2.b(new AuthException("Failed to read signature count", false));
                }
            } catch (Exception e) {
                error = e;
                break parse;
            }
            Object signatureCount = header.a;
            try {
                int headerBytesUsed = ((Number) header.b).intValue();
                int signatureCountInt = ((Number) signatureCount).intValue();
                if (signatureCountInt < 0) {
                    return t2.a_2.b(new AuthException(5, "Invalid signature count: " + signatureCountInt));
                }
                // The message starts after the count header and all signatures. A count of 1 with
                // a 1-byte header gives offset 65.
                int messageStart = signatureCountInt * 64 + headerBytesUsed;
                if (messageStart > transactionBytes.length) {
                    return t2.a_2.b(new AuthException("Invalid transaction structure: insufficient bytes for signatures", false));
                }
                // Equality here means the signatures end exactly at the end of the buffer, so no
                // message bytes remain.
                if (messageStart >= transactionBytes.length) {
                    return t2.a_2.b(new AuthException("No message bytes found after signatures", false));
                }
                M2.e_2 indices = a.a_2.w0(messageStart, transactionBytes.length);
                i_2.e(indices, "indices");
                if (indices.isEmpty()) {
                    return new byte[0];
                }
                int subEnd = indices.b + 1;
                return u2.g_2.C0(transactionBytes, indices.a, subEnd);
            } catch (Exception ex) {
                error = ex;
            }
        }
        // Reached only from the two catch blocks; the parse label lets the first catch skip the
        // rest of the parsing.
        return t2.a_2.b(new AuthException(5, A.i_2.p("Failed to parse transaction: ", error.getMessage())));
    }

    // Reads the leading signature count; returns (count, bytes read) or null when the data is too short.
    public static t2.g_2 decodeShortU16(byte[] data) {
        if (data.length > 0) {
            byte firstByte = data[0];
            int value = firstByte & 0xFF;
            // Values below 0x80 fit in the first byte, so [0x05, ...] yields a count of 5 using 1
            // byte.
            if (value < 0x80) {
                return new t2.g_2(value, 1);
            }
            // A set high bit means another byte follows, each adding 7 higher bits. For example,
            // [0x81, 0x03] gives 1 + (3 << 7) = 385.
            if (1 < data.length) {
                int secondByte = data[1] & 0xFF;
                int low = (value & 0x7F) | ((secondByte & 0x7F) << 7);
                if (secondByte < 0x80) {
                    return new t2.g_2(low, 2);
                }
                if (2 < data.length) {
                    int thirdByte = data[2] & 0xFF;
                    return new t2.g_2(low | (thirdByte << 14), 3);
                }
            }
        }
        // Input too short for the selected form, including an empty array, returns null, which
        // extractMessage reports as a failure to read the signature count.
        return null;
    }
}
