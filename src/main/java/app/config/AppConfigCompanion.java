/*
 * Gives the serializer for AppConfig, always the shared AppConfigSerializer instance.
 */
package app.config;

import kotlinx.serialization.KSerializer;

public final class AppConfigCompanion {
    public final KSerializer serializer() {
        return AppConfigSerializer.instance;
    }
}
