package app.launcher

/**
 * The info cards (onboarding steps, prompts, promotions) the home screen can show; the ordinal is
 * the card's item type.
 */
enum class Choice {
    // Onboarding steps (see OnboardingFlags)
    PRO_ONBOARDING_CALENDAR,
    /**
     * The ordinals are item types, so inserting or reordering entries renumbers every card after
     * it; add new entries at the end.
     */
    PRO_PROMOTION,
    HIDE_APPS_ONBOARDING,
    NOTIFICATION_ONBOARDING,
    LEFT_ALPHABET_ONBOARDING,
    ONBOARDING_BUNDLE,
    SEARCH_GESTURE_CHANGED,
    FAMILIARIZE_ONBOARDING,
    SETTINGS_ONBOARDING,
    PRO_ONBOARDING_WEATHER,

    // Prompts of single features
    MEDIA_EXPLANATION,
    SESAME_PERMISSION_PROMPT,
    SESAME_PRO_PROMOTION,
    GRANT_CALENDAR_PERMISSION,
    ENTER_LOCATION,
    NOTIFICATION_NO_PERMISSION,
    NOTIFICATION_ENABLE_DOTS,
    NOTIFICATION_LISTENER_BROKEN,

    // App updates and default launcher
    SET_DEFAULT_LAUNCHER,
    UPDATE_LAUNCHER,
    CHANGELOG
}
