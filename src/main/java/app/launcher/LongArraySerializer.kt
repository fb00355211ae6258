/*
 * Serializes a LongArray with the kotlinx ArraySerializer base, which drives the calls. Writing
 * encodes the first size longs, each at its own element index. Reading appends each decoded long
 * to a LongArrayBuilder, and the base class then turns the builder into the result.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object LongArraySerializer :
    ArraySerializer<Long, LongArray, LongArrayBuilder>(serializerOf(LongSerializer)),
    KSerializer<LongArray> {
    override fun toBuilder(array: LongArray): LongArrayBuilder {
        return LongArrayBuilder(array)
    }

    override fun empty(): LongArray {
        return LongArray(0)
    }

    override fun writeContent(encoder: CompositeEncoder, array: LongArray, size: Int) {
        for (index in 0 until size) {
            encoder.encodeLongElement(descriptor, index, array[index])
        }
    }

    override fun readElement(
        decoder: CompositeDecoder,
        index: Int,
        builder: LongArrayBuilder,
        checkIndex: Boolean
    ) {
        // Elements are appended in the order they are read, so index is passed only to the
        // decoder, and checkIndex is not used.
        builder.append(decoder.decodeLongElement(descriptor, index))
    }

    override fun collectionSize(array: LongArray): Int {
        return array.size
    }
}
