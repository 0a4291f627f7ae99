/*
 * Builds one lookup table from Kotlin classes to serializer objects for strings, chars, numbers,
 * booleans, their arrays, unsigned types, Unit, Void and a few newer standard-library types.
 * Values are typed Any, so whoever reads an entry must cast it to the serializer type that matches
 * the key.
 */
package app.serial.types

import kotlin.reflect.KClass
import kotlin.time.Duration
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

internal object TypeSerializers {
     @OptIn(ExperimentalUnsignedTypes::class, ExperimentalUuidApi::class)
     val serializersByType: Map<KClass<*>, Any> = buildMap {
         put(String::class, StringSerializer)
         put(Char::class, CharSerializer)
         put(CharArray::class, CharArraySerializer)
         put(Double::class, DoubleSerializer)
         put(DoubleArray::class, DoubleArraySerializer)
         put(Float::class, FloatSerializer)
         put(FloatArray::class, FloatArraySerializer)
         put(Long::class, LongSerializer)
         put(LongArray::class, LongArraySerializer)
         put(ULong::class, ULongSerializer)
         put(Int::class, IntSerializer)
         put(IntArray::class, IntArraySerializer)
         put(UInt::class, UIntSerializer)
         put(Short::class, ShortSerializer)
         put(ShortArray::class, ShortArraySerializer)
         put(UShort::class, UShortSerializer)
         put(Byte::class, ByteSerializer)
         put(ByteArray::class, ByteArraySerializer)
         put(UByte::class, UByteSerializer)
         put(Boolean::class, BooleanSerializer)
         put(BooleanArray::class, BooleanArraySerializer)
         put(Unit::class, UnitSerializer)
         // A lookup by the JVM Void class returns NothingSerializer.
         put(Void::class, NothingSerializer)
         // Newer stdlib types may be missing at runtime; skip them if so.
         try {
             put(Duration::class, DurationSerializer)
         } catch (e: NoClassDefFoundError) {
         } catch (e: ClassNotFoundException) {
         }
         try {
             put(ULongArray::class, ULongArraySerializer)
         } catch (e: NoClassDefFoundError) {
         } catch (e: ClassNotFoundException) {
         }
         try {
             put(UIntArray::class, UIntArraySerializer)
         } catch (e: NoClassDefFoundError) {
         } catch (e: ClassNotFoundException) {
         }
         try {
             put(UShortArray::class, UShortArraySerializer)
         } catch (e: NoClassDefFoundError) {
         } catch (e: ClassNotFoundException) {
         }
         try {
             put(UByteArray::class, UByteArraySerializer)
         } catch (e: NoClassDefFoundError) {
         } catch (e: ClassNotFoundException) {
         }
         try {
             // Uuid and the unsigned arrays above need the opt-ins declared on the property.
             put(Uuid::class, UuidSerializer)
         } catch (e: NoClassDefFoundError) {
         } catch (e: ClassNotFoundException) {
         }
    }
}
