/*
 * Lists the two wallet modes. Their order matters because ValueFactory case 1 maps serial names to
 * constants by position.
 */
package app.config;

import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.Serializable;

@Serializable
public enum EmbeddedWalletMode {
    LegacyEmbeddedWalletsOnly,
    UserControlledServerWalletsOnly;
    public static final Object lazySerializer;
    public static final EmbeddedWalletModeCompanion Companion;

    static {
        Companion = new EmbeddedWalletModeCompanion();
        // The serializer is created on first use from ValueFactory(1).
        lazySerializer = t2.a_2.c(LazyThreadSafetyMode.PUBLICATION, new ValueFactory(1));
    }
}
