/*
 * Holds the app's embedded-wallet settings as a single serializable value, compared and hashed
 * through the wallet mode it contains.
 */
package app.config;

import app.serial.types.a0_2;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.Serializable;
import kotlinx.serialization.descriptors.SerialDescriptor;

@Serializable
public final class AppConfig {
    public final EmbeddedWalletConfig embeddedWalletConfig;
    public static final AppConfigCompanion Companion = new AppConfigCompanion();

    /**
     * seen1 is the element mask from deserialization, and bit 0 must be set. Otherwise a0_2.k gets
     * the mask, the required mask 1 and the descriptor; if it returns, throw null raises a
     * NullPointerException, so no instance exists without its field.
     */
    public AppConfig(int seen1, EmbeddedWalletConfig embeddedWalletConfig) {
        if(1 == (seen1 & 1)) {
            this.embeddedWalletConfig = embeddedWalletConfig;
        }
        else {
            a0_2.k(seen1, 1, ((SerialDescriptor)AppConfigSerializer.instance.getDescriptor()));
            throw null;
        }
    }
    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        else if(!(other instanceof AppConfig)) {
            return false;
        }
        else if(!Intrinsics.areEqual(this.embeddedWalletConfig, ((AppConfig)other).embeddedWalletConfig)) {
            return false;
        }
        else {
            return true;
        }
    }
    @Override
    public int hashCode() {
        // Hashes the nested mode directly, which agrees with equals because equal configs hold the
        // same mode.
        return this.embeddedWalletConfig.mode.hashCode();
    }
    @Override
    public String toString() {
        return "AppConfig(embeddedWalletConfig=" + this.embeddedWalletConfig + ")";
    }
}
