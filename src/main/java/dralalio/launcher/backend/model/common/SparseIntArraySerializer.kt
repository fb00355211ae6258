/*
 * Converts an Android SparseIntArray to and from a map-shaped serial form whose keys are the
 * decimal strings of the int keys. Serialization walks the array by position and writes
 * alternating key and value elements. Deserialization reads those pairs back in the same order
 * until the decoder reports completion. For example, {3→7, 10→2} becomes the JSON object
 * {"3":7,"10":2} and parses back to the same array.
 */
package dralalio.launcher.backend.model.common

import android.util.SparseIntArray
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.mapSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object SparseIntArraySerializer : KSerializer<SparseIntArray> {
    private val keySerializer = String.serializer()
    private val intSerializer = Int.serializer()
    // A map of string keys to int values
    override val descriptor = mapSerialDescriptor(
        PrimitiveSerialDescriptor(SparseIntArray::class.java.simpleName + ":key", PrimitiveKind.STRING),
        PrimitiveSerialDescriptor(SparseIntArray::class.java.simpleName + ":value", PrimitiveKind.INT)
    )

    /**
     * The declared collection size is the entry count; each entry uses two consecutive element
     * indices, key then value.
     */
    override fun serialize(encoder: Encoder, value: SparseIntArray) {
        encoder.beginCollection(descriptor, value.size()).run {
            var index = 0
            repeat(value.size()) { i ->
                encodeSerializableElement(descriptor, index++, keySerializer, value.keyAt(i).toString())
                encodeSerializableElement(descriptor, index++, intSerializer, value.valueAt(i))
            }

            endStructure(descriptor)
        }
    }

    override fun deserialize(decoder: Decoder): SparseIntArray {
        val sparseIntArray = SparseIntArray()
        decoder.beginStructure(descriptor).apply {
            while (true) {
                // Each loop turn consumes one key index and then fetches the next index for its
                // value. String.toInt throws NumberFormatException on a non-numeric key. A
                // repeated key overwrites the earlier value through put.
                when (val index = decodeElementIndex(descriptor)) {
                    // An empty map ends here at once, so an empty SparseIntArray is returned.
                    CompositeDecoder.DECODE_DONE -> break
                    else -> sparseIntArray.put(
                        decodeSerializableElement(
                            descriptor,
                            index,
                            keySerializer
                        ).toInt(),
                        decodeSerializableElement(descriptor, decodeElementIndex(descriptor), intSerializer)
                    )
                }
            }
            endStructure(descriptor)
        }

        return sparseIntArray
    }
}
