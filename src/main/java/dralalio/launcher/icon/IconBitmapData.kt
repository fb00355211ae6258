package dralalio.launcher.icon

import android.graphics.Bitmap

/**
 * The bitmap of an item's icon, with its PNG bytes as stored in the database and its hash,
 * the icon's main colour (what the dots icon pack draws for the item).
 */
class IconBitmapData(val bitmap: Bitmap) {

    /**
     * The PNG is encoded only on first read, and then only once.
     */
    val data: ByteArray? by lazy { AdaptiveIconManager.bitmapToPng(bitmap) }

    @get:JvmName("hashValue")
    val hash: Int by lazy { mainColor(bitmap) }

    fun getHash(): Int = hash

    private companion object {
        fun mainColor(bitmap: Bitmap): Int {
            // 32×32 with filtering, so at most 1024 pixels are counted.
            val scaled = Bitmap.createScaledBitmap(bitmap, 32, 32, true)
            val counts = HashMap<Int, Int>()
            for (x in 0 until scaled.width) for (y in 0 until scaled.height) {
                val pixel = scaled.getPixel(x, y)
                // Pixels below half opacity do not vote.
                if (pixel ushr 24 < 0x80) continue
                // Quantize to 4 bits a channel so that close shades count together.
                val key = pixel and 0xF0F0F0
                counts[key] = (counts[key] ?: 0) + 1
            }
            // An icon with no pixel at half opacity or more gets 0.
            val best = counts.maxByOrNull { it.value }?.key ?: return 0
            // Makes the colour opaque and sets the middle of each 16-step band. Example: pixel
            // 0xFFA53CF2 gives key 0xA030F0 and result 0xFFA838F8.
            return best or 0xFF080808.toInt()
        }
    }
}
