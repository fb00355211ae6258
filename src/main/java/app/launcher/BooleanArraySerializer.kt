/*
 * Encodes a BooleanArray as a run of Boolean elements through the generic primitive-array base.
 * While decoding, the base grows a BooleanArrayBuilder that readElement fills; while encoding, it
 * passes the array and its size to writeContent.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

object BooleanArraySerializer : PrimitiveArraySerializer<Boolean, BooleanArray, BooleanArrayBuilder>(Boolean.serializer()),
	KSerializer<BooleanArray> {

	override fun BooleanArray.collectionSize(): Int = size

	override fun BooleanArray.toBuilder(): BooleanArrayBuilder = BooleanArrayBuilder(this)

	override fun empty(): BooleanArray = BooleanArray(0)

	/**
	 * Each decoded value is appended in arrival order, and checkIndex is not consulted.
	 */
	override fun readElement(decoder: CompositeDecoder, index: Int, builder: BooleanArrayBuilder, checkIndex: Boolean) {
		builder.append(decoder.decodeBooleanElement(descriptor, index))
	}

	override fun writeContent(encoder: CompositeEncoder, content: BooleanArray, size: Int) {
		for (i in 0 until size) {
			encoder.encodeBooleanElement(descriptor, i, content[i])
		}
	}
}
