package app.launcher

import android.content.Context
import dralalio.launcher.R

/** The pro features sold through the purchase screen. */
object Billing {

    /** A pro feature, by the flag the onboarding flags keep for it. */
    enum class Feature(val flag: Long) {
        /**
         * A single bit, so several features fit together in one Long of flags.
         */
        AGENDA_DASHBOARD(2L);

        /** The label of the button that unlocks the feature. */
        fun getPriceTag(context: Context): CharSequence = context.getText(R.string.purchase_pro_unlock_feature)
    }
}
