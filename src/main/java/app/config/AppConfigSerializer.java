/*
 * Converts AppConfig to and from structured form through kotlinx.serialization, with one required
 * element, embedded_wallet_config, whose nested content EmbeddedWalletConfigSerializer handles.
 * Deserialization records which elements were seen in a bit mask and leaves the required-field
 * check to the AppConfig constructor.
 */
package app.config;

import app.serial.types.a0_2;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;

public final class AppConfigSerializer implements GeneratedSerializer {
    /**
     * Single shared instance, created in the static block together with the descriptor it owns.
     */
    public static final AppConfigSerializer instance;
    private static final SerialDescriptor descriptor;

    @Override
    public final void serialize(Encoder encoder, Object value) {
        AppConfig appConfig = (AppConfig)value;
        Intrinsics.checkNotNullParameter(appConfig, "value");
        SerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
        composite.encodeSerializableElement(serialDescriptor, 0, EmbeddedWalletConfigSerializer.instance, appConfig.embeddedWalletConfig);
        composite.endStructure(serialDescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return a0_2.b;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        // Elements are read in whatever order the decoder reports them; the loop ends when
        // decodeElementIndex returns -1, meaning no more elements.
        int reading = 1;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
        int seenMask = 0;
        EmbeddedWalletConfig embeddedWalletConfig = null;

        while(true) {
            while(reading != 0) {
                int index = composite.decodeElementIndex(serialDescriptor);
                switch(index) {
                    case -1:
                        reading = 0;
                        break;
                    case 0:
                        // Passing the previous value lets a repeated key be merged or replaced;
                        // bit 0 of seenMask records that the element was present.
                        embeddedWalletConfig = (EmbeddedWalletConfig)composite.decodeSerializableElement(serialDescriptor, 0, EmbeddedWalletConfigSerializer.instance, embeddedWalletConfig);
                        seenMask |= 1;
                        break;
                    default:
                        // Any index other than 0 is rejected rather than skipped.
                        throw new UnknownFieldException(index);
                }
            }

            composite.endStructure(serialDescriptor);
            // If element 0 never appeared the mask is 0, and the constructor rejects it.
            return new AppConfig(seenMask, embeddedWalletConfig);
        }
    }

    @Override
    public final KSerializer[] childSerializers() {
        return new KSerializer[]{EmbeddedWalletConfigSerializer.instance};
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        AppConfigSerializer serializer = new AppConfigSerializer();
        instance = serializer;
        PluginGeneratedSerialDescriptor pluginDescriptor = new PluginGeneratedSerialDescriptor("io.privy.appconfig.AppConfig", serializer, 1);
        // false marks the element as not optional, which is why a missing value fails.
        pluginDescriptor.addElement("embedded_wallet_config", false);
        descriptor = (SerialDescriptor)pluginDescriptor;
    }
}
