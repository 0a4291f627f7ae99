/*
 * Returns the shared EmbeddedWalletConfigSerializer instance for EmbeddedWalletConfig values.
 */
package app.config;

import kotlinx.serialization.KSerializer;

public final class EmbeddedWalletConfigCompanion {
    public final KSerializer serializer() {
        return EmbeddedWalletConfigSerializer.instance;
    }
}
