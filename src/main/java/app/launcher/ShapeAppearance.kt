package app.launcher

import com.google.android.material.shape.ShapeAppearanceModel

/** Builds the shape of a background: the same corner on all four sides. */
object ShapeAppearance {
    class Builder {
        private val builder = ShapeAppearanceModel.Builder()

        /** [cornerFamily]: CornerFamily.ROUNDED (0) or CUT (1). */
        fun setCornerRadius(cornerFamily: Int, radius: Float): Builder {
            // Sets all four corners at once; a later call replaces them.
            builder.setAllCorners(cornerFamily, radius)
            return this
        }

        fun build(): ShapeAppearanceModel = builder.build()
    }
}
