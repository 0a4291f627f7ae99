/*
 * Holds the embedded-wallet mode as a serializable value whose equality and hash depend only on
 * that enum constant.
 */
package app.config;

import app.serial.types.a0_2;

import kotlin.Lazy;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.Serializable;

@Serializable
public final class EmbeddedWalletConfig {
    public final EmbeddedWalletMode mode;
    /**
     * Index 0 holds the lazily built serializer for mode, which EmbeddedWalletConfigSerializer
     * reads.
     */
    public static final Lazy[] serializers;
    public static final EmbeddedWalletConfigCompanion Companion;

    /**
     * Bit 0 of seen1 must be set; otherwise a0_2.k is called with the mask, the required mask 1
     * and the descriptor, and throw null ensures no instance is built.
     */
    public EmbeddedWalletConfig(int seen1, EmbeddedWalletMode mode) {
        if (1 == (seen1 & 1)) {
            this.mode = mode;
        } else {
            a0_2.k(seen1, 1, EmbeddedWalletConfigSerializer.instance.getDescriptor());
            throw null;
        }
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        else if(!(other instanceof EmbeddedWalletConfig)) {
            return false;
        }
        else if(this.mode != ((EmbeddedWalletConfig)other).mode) {
            return false;
        }
        else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        return this.mode.hashCode();
    }

    @Override
    public String toString() {
        return "EmbeddedWalletConfig(mode=" + this.mode + ")";
    }

    static {
        // PUBLICATION lets concurrent first reads each run ValueFactory(0), but only one result is
        // kept and seen by all.
        serializers = new Lazy[]{t2.a_2.c(LazyThreadSafetyMode.PUBLICATION, new ValueFactory(0))};
        Companion = new EmbeddedWalletConfigCompanion();
    }
}
