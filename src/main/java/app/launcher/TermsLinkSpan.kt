package app.launcher

import android.content.Context

/**
 * Link in the first-start terms text that opens the terms of service.
 */
class TermsLinkSpan(context: Context) : PrivacyLinkSpan(context, URL) {

    companion object {
        /**
         * The address opened on a click, passed to [PrivacyLinkSpan] at construction.
         */
        private const val URL = "https://homescreen.example/tos"
    }
}
