/*
 * Returns the enum serializer, creating it through the mode's lazy holder on the first request.
 */
package app.config;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class EmbeddedWalletModeCompanion {
    public final KSerializer serializer() {
        return (KSerializer)((Lazy)EmbeddedWalletMode.lazySerializer).getValue();
    }
}
