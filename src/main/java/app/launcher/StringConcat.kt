package app.launcher

import android.content.Context
import androidx.annotation.StringRes

/** Joins the strings [parts] pairwise with the two-argument [pattern] (e.g. "%1$s · %2$s"). */
fun Context.concat(@StringRes pattern: Int, @StringRes vararg parts: Int): CharSequence =
    parts.map { getText(it) }.reduce { joined, part -> getString(pattern, joined, part) }

/** Joins [text1] and [text2] with the two-argument [pattern]. */
fun Context.concat(@StringRes pattern: Int, text1: CharSequence?, text2: CharSequence?): CharSequence =
    getString(pattern, text1, text2)
