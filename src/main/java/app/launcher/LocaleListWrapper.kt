/*
 * Answers whether Japanese or Chinese ranks first in the user's locale preferences, from a
 * LocaleList plus an optional override locale. Both checks test the override (or default) locale
 * first, then scan the list in order and stop at the first Japanese or Chinese entry.
 */
package app.launcher

import android.os.LocaleList
import java.util.Locale

class LocaleListWrapper private constructor(val localeList: LocaleList, private val locale: Locale?) {

    /**
     * Falls back to the process default when no override was given, as with createDefault.
     */
    private fun getLocale(): Locale = locale ?: Locale.getDefault()

    /** Whether Japanese comes before Chinese in the user's locale preferences. */
    fun isJapaneseFirst(): Boolean {
        // A Japanese current locale wins even if Chinese precedes Japanese in the list.
        if (isJapaneseLocale(getLocale())) {
            return true
        }

        val localeCount = localeList.size()
        // Example: list [en, zh, ja] with an English default returns false at zh.
        for (i in 0 until localeCount) {
            val locale = localeList.get(i)
            if (isJapaneseLocale(locale)) {
                return true
            }
            if (isChineseLocale(locale)) {
                return false
            }
        }

        // Neither language appears, so both checks can return false together.
        return false
    }

    /** Whether Chinese comes before Japanese in the user's locale preferences. */
    fun isChineseFirst(): Boolean {
        if (isChineseLocale(getLocale())) {
            return true
        }

        val localeCount = localeList.size()
        for (i in 0 until localeCount) {
            val locale = localeList.get(i)
            if (isChineseLocale(locale)) {
                return true
            }
            if (isJapaneseLocale(locale)) {
                return false
            }
        }

        return false
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocaleListWrapper) return false

        // The override locale is ignored, so wrappers with equal lists compare equal.
        return localeList == other.localeList
    }

    override fun hashCode(): Int {
        return localeList.hashCode()
    }

    override fun toString(): String = localeList.toString()

    companion object {
        // Only the language code counts, so every region variant matches.
        private fun isJapaneseLocale(locale: Locale?): Boolean = locale != null && "ja" == locale.language
        private fun isChineseLocale(locale: Locale?): Boolean = locale != null && "zh" == locale.language

        fun createDefault(): LocaleListWrapper = LocaleListWrapper(LocaleList.getDefault(), null)
    }
}
