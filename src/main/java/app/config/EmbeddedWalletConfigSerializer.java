/*
 * Converts EmbeddedWalletConfig to and from structured form with one required element, mode. The
 * mode's serializer comes from EmbeddedWalletConfig.serializers[0], a lazy value, so the enum
 * serializer is built only when a method here first needs it. Deserialization collects a seen-bit
 * mask and leaves the required check to the EmbeddedWalletConfig constructor.
 */
package app.config;

import app.serial.types.a0_2;

import kotlin.Lazy;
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

public final class EmbeddedWalletConfigSerializer implements GeneratedSerializer {
    public static final EmbeddedWalletConfigSerializer instance;
    private static final SerialDescriptor descriptor;

    @Override
    public final void serialize(Encoder encoder, Object value) {
        EmbeddedWalletConfig embeddedWalletConfig = (EmbeddedWalletConfig)value;
        Intrinsics.checkNotNullParameter(embeddedWalletConfig, "value");
        SerialDescriptor serialDescriptor = descriptor;
        CompositeEncoder composite = encoder.beginStructure(serialDescriptor);
        // Reads the lazy mode serializer on each call; after the first call getValue returns the
        // same stored instance.
        composite.encodeSerializableElement(serialDescriptor, 0, (KSerializer)EmbeddedWalletConfig.serializers[0].getValue(), embeddedWalletConfig.mode);
        composite.endStructure(serialDescriptor);
    }

    @Override
    public final KSerializer[] typeParametersSerializers() {
        return a0_2.b;
    }

    @Override
    public final Object deserialize(Decoder decoder) {
        int reading = 1;
        SerialDescriptor serialDescriptor = descriptor;
        CompositeDecoder composite = decoder.beginStructure(serialDescriptor);
        // Read once before the loop, so every mode element uses the same lazy holder.
        Lazy[] childSerializers = EmbeddedWalletConfig.serializers;
        int seenMask = 0;
        EmbeddedWalletMode mode = null;

        while(true) {
            while(reading != 0) {
                // -1 ends the loop, 0 reads the mode, and any other index throws
                // UnknownFieldException.
                int index = composite.decodeElementIndex(serialDescriptor);
                switch(index) {
                    case -1:
                        reading = 0;
                        break;
                    case 0:
                        // A repeated mode key is decoded again with the previous value passed in;
                        // bit 0 records presence.
                        mode = (EmbeddedWalletMode)composite.decodeSerializableElement(serialDescriptor, 0, (KSerializer)childSerializers[0].getValue(), mode);
                        seenMask |= 1;
                        break;
                    default:
                        throw new UnknownFieldException(index);
                }
            }

            composite.endStructure(serialDescriptor);
            // A missing mode leaves the mask at 0, which the constructor rejects.
            return new EmbeddedWalletConfig(seenMask, mode);
        }
    }

    @Override
    public final KSerializer[] childSerializers() {
        KSerializer modeSerializer = (KSerializer)EmbeddedWalletConfig.serializers[0].getValue();
        return new KSerializer[]{modeSerializer};
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        EmbeddedWalletConfigSerializer serializer = new EmbeddedWalletConfigSerializer();
        instance = serializer;
        PluginGeneratedSerialDescriptor pluginDescriptor = new PluginGeneratedSerialDescriptor("io.privy.appconfig.EmbeddedWalletConfig", serializer, 1);
        // Declared as required, so the constructor's bit-0 check always applies.
        pluginDescriptor.addElement("mode", false);
        descriptor = (SerialDescriptor)pluginDescriptor;
    }
}
