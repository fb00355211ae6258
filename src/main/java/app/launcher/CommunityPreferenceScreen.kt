/*
 * Builds the nested community settings screen and hangs it under the parent screen builder. Each
 * entry's click handler opens an activity, a link, a share or mail flow, the rate flow or a
 * credits dialog. Every handler except the posts entry logs a named event through backupManager2
 * and then returns false. Some entries appear only when a boolean from saveManager allows it, and
 * the rate entry can also be turned on by FeatureFlags. The credits dialog text is put together
 * when the entry is clicked, not when the screen is built.
 */
package app.launcher

import android.content.Intent
import de.Maxr1998.modernpreferences.Preference
import de.Maxr1998.modernpreferences.PreferenceScreen
import de.Maxr1998.modernpreferences.PreferencesAdapter
import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.stream.StreamActivity
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.ShareHelper

class CommunityPreferenceScreen(component: AppComponent) :
    BasePreference(component, "KEY_SCREEN_COMMUNITY") {
    override fun buildPreference(screenBuilder: PreferenceScreen.Builder): PreferenceScreen {
        // The nested builder is keyed by this screen's own key and is only attached to the parent
        // in the final return, so entries added before that all land inside this sub-screen.
        val builder = PreferenceScreen.Builder(screenBuilder, key)
        builder.titleRes = R.string.pref_category_community
        builder.iconRes = (R.drawable.ic_group_24dp)
        builder.collapseIcon = (false)

        builder.addPreference(Preference("KEY_POSTS").apply {
            titleRes = R.string.pref_posts
            // This is the only entry that starts an in-app activity instead of an outside link,
            // and it logs no event.
            onClick { _, _ ->
                context.startActivity(Intent(context, StreamActivity::class.java).addTaskFlags())
                false
            }
        })

        // Remote flags hide an entry only when they are explicitly false.
        if (saveManager.getBoolean("show_discord_community") != false) {

            builder.addPreference(Preference("KEY_DISCORD").apply {
                titleRes = R.string.pref_discord
                summaryRes = R.string.pref_discord_summary_new
                iconRes = (R.drawable.ic_discord_logo_24dp)
                // The bound row's root view is passed along with the link resource, unlike the
                // Medium entry below, which passes no view.
                onClick { _, holder ->
                    LinkOpener.openUrlFromResource(context, R.string.discord_link, holder.root)
                    appCore.backupManager2.logEvent("pref_discord")
                    false
                }
            })

        }


        builder.addPreference(Preference("KEY_TWITTER").apply {
            titleRes = R.string.pref_twitter
            summaryRes = R.string.pref_twitter_summary
            iconRes = (R.drawable.ic_twitter_24dp)
            onClick { _, holder ->
                LinkOpener.openUrlFromResource(context, R.string.twitter_link, holder.root)
                appCore.backupManager2.logEvent("pref_twitter")
                false
            }
        })

        builder.addPreference(Preference("KEY_MEDIUM").apply {
            titleRes = R.string.pref_medium
            summaryRes = R.string.pref_medium_summary
            iconRes = (R.drawable.ic_medium_24dp)
            onClick { _, _ ->
                LinkOpener.openCustomTab(context, context.getString(R.string.medium_link))
                appCore.backupManager2.logEvent("pref_medium")
                false
            }
        })

        builder.addPreference(Preference("KEY_TELEGRAM").apply {
            titleRes = R.string.pref_telegram_group
            summaryRes = R.string.pref_telegram_group_summary
            iconRes = (R.drawable.ic_telegram)
            onClick { _, holder ->
                LinkOpener.openUrlFromResource(context, R.string.telegram_discussion_group_link, holder.root)
                appCore.backupManager2.logEvent("pref_telegram")
                false
            }
        })

        builder.addPreference(Preference("KEY_REDDIT").apply {
            titleRes = R.string.pref_reddit
            summaryRes = R.string.pref_reddit_summary
            iconRes = (R.drawable.ic_reddit_24dp)
            onClick { _, holder ->
                LinkOpener.openUrlFromResource(context, R.string.reddit_link, holder.root)
                appCore.backupManager2.logEvent("pref_reddit")
                false
            }
        })

        // The share entry is always added; no saveManager flag gates it.
        builder.addPreference(Preference("KEY_SHARE_APP").apply {
            title = (context.getString(R.string.pref_share))
            iconRes = (R.drawable.ic_share_24dp)
            onClick { _, _ ->
                ShareHelper.shareApp(context)
                appCore.backupManager2.logEvent("pref_share")
                false
            }
        })

        // The OR lets the local flag override a remote hide: a stored false with isRateEnabled()
        // true still shows the entry, and only a stored false with the flag off hides it.
        if (saveManager.getBoolean("show_rate_button") != false || FeatureFlags.isRateEnabled()) {
            builder.addPreference(Preference("KEY_RATE").apply {
                title = (context.getString(R.string.pref_rate))
                iconRes = (R.drawable.ic_round_star_border_24dp)
                onClick { _, holder ->
                    // Falls back to the store page when the in-app review cannot be shown.
                    if (!appCore.homeScreenManager.launch(holder.root)) {
                        StoreHelper.openStorePage(context)
                    }
                    // The event is logged whichever path ran, the in-app launch or the store page.
                    appCore.backupManager2.logEvent("pref_rate")
                    false
                }
            })
        }

        // Like the other remote-gated entries, an unset value (null) keeps this entry visible.
        if (saveManager.getBoolean("show_contact_via_mail_button") != false) {
            builder.addPreference(Preference("KEY_CONTACT_VIA_MAIL").apply {
                title = (context.getString(R.string.pref_contact_us))
                iconRes = (R.drawable.ic_mail_outline_white_24dp)
                onClick { _, _ ->
                    ShareHelper.contactViaMail(context)
                    appCore.backupManager2.logEvent("pref_contact_via_mail")
                    false
                }
            })
        }


        // Credits depend only on the local feature flag, with no remote override.
        if (FeatureFlags.isCreditsEnabled()) {
            builder.addPreference(Preference("KEY_CREDITS").apply {
                title = (context.getString(R.string.pref_credits))
                iconRes = (R.drawable.ic_theaters_24dp)
                onClick { _, _ ->
                    appCore.backupManager2.logEvent("pref_credits")
                    appCore.dialogManager.showDialog {
                        setTitle(R.string.pref_credits)
                        val mainDev = "Jordan Sample"
                        val coDev = "Casey Example"
                        // The app context from appCore, not the preference's context, is used for
                        // every role label in the message.
                        val language = appCore.context

                        val message = StringBuilder().apply {
                            append(language.getString(R.string.role_creator))
                            append(": ")
                            append(mainDev)
                            append('\n')

                            append(language.getString(R.string.co_developer))
                            append(": ")
                            append(coDev)
                            append('\n')


                            // A null or empty list skips the whole line, label included, so the
                            // message never shows a role with no names after it.
                            val translators = saveManager.getStringList("community_translators")
                            if (!translators.isNullOrEmpty()) {
                                append(language.getString(R.string.role_translators))
                                append(": ")
                                // Each stored entry goes through the formatter before joining, so
                                // three translators give "a, b, c" with no trailing separator.
                                append(translators.joinToString(separator = ", ", transform = TranslatorFormatter::format))
                                append('\n')
                            }

                            val moderators = saveManager.getStringList("community_moderators")
                            if (!moderators.isNullOrEmpty()) {
                                append(language.getString(R.string.role_community_moderators))
                                append(": ")
                                append(moderators.joinToString(separator = ", ", transform = ModeratorFormatter::format))
                                append('\n')
                            }
                        }


                        // The closing line is appended after the optional role lines, so the
                        // message always ends with a newline whichever lists were present.
                        setMessage(message.append(language.getString(R.string.made_in_germany)).append('\n'))

                    }
                    false
                }
            })
        }


        builder.addPreference(Preference("KEY_PRESS_KIT").apply {
            title = (context.getString(R.string.pref_press_kit))
            iconRes = (R.drawable.ic_sticky_note_2_24dp)
            onClick { _, _ ->
                val url = "https://help.example/article/83-press-kit"

                LinkOpener.openCustomTab(context, url)
                appCore.backupManager2.logEvent("pref_press_kit")
                false
            }
        })

        // The screen is built, registered with the parent builder through also, and that same
        // instance is returned.
        return builder.build().also(screenBuilder::addPreference)
    }

    /**
     * This returns a fixed key-like string, not the localized title resource set on the builder
     * above.
     */
    override val title: String
        get() = "pref_screen_community"
}
