package app.launcher

import dralalio.launcher.R
import dralalio.launcher.core.AppComponent
import dralalio.launcher.util.LinkOpener
import dralalio.launcher.util.ShareHelper

class CommunityPreferenceScreen(component: AppComponent) :
    BasePreferenceScreen(component, "KEY_SCREEN_COMMUNITY") {
    override fun buildPreference(screenBuilder: PreferenceScreen.PreferenceScreenBuilder): PreferenceScreen {
        val builder = PreferenceScreen.PreferenceScreenBuilder(screenBuilder, key)
        builder.setTitle(R.string.pref_category_community)
        builder.setIcon(R.drawable.ic_group_24dp)
        builder.setCollapsible(false)

        // Remote flags hide an entry only when they are explicitly false.
        if (remoteConfig.getBoolean("show_discord_community") != false) {

            builder.addItem(PreferenceItem("KEY_DISCORD").apply {
                setTitle(R.string.pref_discord)
                setSummary(R.string.pref_discord_summary_new)
                setIcon(R.drawable.ic_discord_logo_24dp)
                setOnClickListener { _, holder ->
                    LinkOpener.openUrlFromResource(context, R.string.discord_link, holder.view)
                    appCore.backupManager2.logEvent("pref_discord")
                    false
                }
            })

        }


        builder.addItem(PreferenceItem("KEY_TWITTER").apply {
            setTitle(R.string.pref_twitter)
            setSummary(R.string.pref_twitter_summary)
            setIcon(R.drawable.ic_twitter_24dp)
            setOnClickListener { _, holder ->
                LinkOpener.openUrlFromResource(context, R.string.twitter_link, holder.view)
                appCore.backupManager2.logEvent("pref_twitter")
                false
            }
        })

        builder.addItem(PreferenceItem("KEY_MEDIUM").apply {
            setTitle(R.string.pref_medium)
            setSummary(R.string.pref_medium_summary)
            setIcon(R.drawable.ic_medium_24dp)
            setOnClickListener { _, _ ->
                LinkOpener.openCustomTab(context, context.getString(R.string.medium_link))
                appCore.backupManager2.logEvent("pref_medium")
                false
            }
        })

        builder.addItem(PreferenceItem("KEY_TELEGRAM").apply {
            setTitle(R.string.pref_telegram_group)
            setSummary(R.string.pref_telegram_group_summary)
            setIcon(R.drawable.ic_telegram)
            setOnClickListener { _, holder ->
                LinkOpener.openUrlFromResource(context, R.string.telegram_discussion_group_link, holder.view)
                appCore.backupManager2.logEvent("pref_telegram")
                false
            }
        })

        builder.addItem(PreferenceItem("KEY_REDDIT").apply {
            setTitle(R.string.pref_reddit)
            setSummary(R.string.pref_reddit_summary)
            setIcon(R.drawable.ic_reddit_24dp)
            setOnClickListener { _, holder ->
                LinkOpener.openUrlFromResource(context, R.string.reddit_link, holder.view)
                appCore.backupManager2.logEvent("pref_reddit")
                false
            }
        })

        builder.addItem(PreferenceItem("KEY_SHARE_APP").apply {
            setTitle(context.getString(R.string.pref_share))
            setIcon(R.drawable.ic_share_24dp)
            setOnClickListener { _, _ ->
                ShareHelper.shareApp(context)
                appCore.backupManager2.logEvent("pref_share")
                false
            }
        })

        if (remoteConfig.getBoolean("show_rate_button") != false || FeatureFlags.isRateEnabled()) {
            builder.addItem(PreferenceItem("KEY_RATE").apply {
                setTitle(context.getString(R.string.pref_rate))
                setIcon(R.drawable.ic_round_star_border_24dp)
                setOnClickListener { _, holder ->
                    // Falls back to the store page when the in-app review cannot be shown.
                    if (!appCore.inAppReview.launch(holder.view)) {
                        StoreHelper.openStorePage(context)
                    }
                    appCore.backupManager2.logEvent("pref_rate")
                    false
                }
            })
        }

        if (remoteConfig.getBoolean("show_contact_via_mail_button") != false) {
            builder.addItem(PreferenceItem("KEY_CONTACT_VIA_MAIL").apply {
                setTitle(context.getString(R.string.pref_contact_us))
                setIcon(R.drawable.ic_mail_outline_white_24dp)
                setOnClickListener { _, _ ->
                    ShareHelper.contactViaMail(context)
                    appCore.backupManager2.logEvent("pref_contact_via_mail")
                    false
                }
            })
        }


        if (FeatureFlags.isCreditsEnabled()) {
            builder.addItem(PreferenceItem("KEY_CREDITS").apply {
                setTitle(context.getString(R.string.pref_credits))
                setIcon(R.drawable.ic_theaters_24dp)
                setOnClickListener { _, _ ->
                    appCore.backupManager2.logEvent("pref_credits")
                    appCore.dialogManager.showDialog {
                        setTitle(R.string.pref_credits)
                        val mainDev = "Jordan Sample"
                        val coDev = "Casey Example"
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


                            val translators = remoteConfig.getStringList("community_translators")
                            if (!translators.isNullOrEmpty()) {
                                append(language.getString(R.string.role_translators))
                                append(": ")
                                append(translators.joinToString(separator = ", ", transform = TranslatorFormatter::format))
                                append('\n')
                            }

                            val moderators = remoteConfig.getStringList("community_moderators")
                            if (!moderators.isNullOrEmpty()) {
                                append(language.getString(R.string.role_community_moderators))
                                append(": ")
                                append(moderators.joinToString(separator = ", ", transform = ModeratorFormatter::format))
                                append('\n')
                            }
                        }


                        setMessage(message.append(language.getString(R.string.made_in_germany)).append('\n'))

                    }
                    false
                }
            })
        }


        builder.addItem(PreferenceItem("KEY_PRESS_KIT").apply {
            setTitle(context.getString(R.string.pref_press_kit))
            setIcon(R.drawable.ic_sticky_note_2_24dp)
            setOnClickListener { _, _ ->
                val url = "https://help.example/article/83-press-kit"

                LinkOpener.openCustomTab(context, url)
                appCore.backupManager2.logEvent("pref_press_kit")
                false
            }
        })

        return builder.build().also(screenBuilder::addItem)
    }

    override fun getTitle(): String {
        return "pref_screen_community"
    }
}
