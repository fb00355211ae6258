package dralalio.launcher.shortcut;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import java.util.Set;

/**
 * Common view of a shortcut's data: a system shortcut (ShortcutInfoItem), a row cached from the database
 * (CachedShortcutItem) or a shortcut made in memory (ShortcutItem). Kotlin callers read the getters as
 * properties (info.isPinned, info.lastUsed, ...).
 */
public interface ShortcutInfo3 {

    Drawable getIcon(int density);

    /** The shortcut id. */
    String getKey();

    /** The long label. */
    CharSequence getLongLabel();

    /** The short label. */
    CharSequence getLongLabel2();

    CharSequence getDisabledMessage();

    Set<String> getCategories();

    /** The rank of the shortcut among its app's shortcuts. */
    int getIconResId();

    Intent[] getIntents();

    long getLastChangedTimestamp();

    /** The serial number of the shortcut's user. */
    long getLastUsed();

    String getPackageName();

    ComponentName getComponent();

    boolean isPinned();

    boolean isDynamic();

    /** Whether the shortcut is declared in its app's manifest. */
    boolean isDynamic2();

    boolean isEnabled();

    boolean isEphemeral();

    /**
     * Never null: a missing short label reads as an empty string.
     */
    default String getShortLabel() {
        CharSequence shortLabel = getLongLabel2();
        return shortLabel != null ? shortLabel.toString() : "";
    }

    default Set<String> getCategory() {
        return getCategories();
    }

    default int getIconResName() {
        return getIconResId();
    }

    /**
     * The rank is held in getIconResId, so getIconResName and getRank both return that same int.
     */
    default int getRank() {
        return getIconResId();
    }

    /**
     * getTimestamp, getUpdatedAt and getLastChanged all return getLastChangedTimestamp.
     */
    default long getTimestamp() {
        return getLastChangedTimestamp();
    }

    default long getUpdatedAt() {
        return getLastChangedTimestamp();
    }

    default long getLastChanged() {
        return getLastChangedTimestamp();
    }

    /**
     * Like getUser, this returns the user serial held in getLastUsed.
     */
    default long getUserId() {
        return getLastUsed();
    }

    /** The serial number of the shortcut's user. */
    default long getUser() {
        return getLastUsed();
    }

    default String getId() {
        return getKey();
    }

    default String getPackage() {
        return getPackageName();
    }

    /**
     * Manifest declaration is read from isDynamic2.
     */
    default boolean isDeclaredInManifest() {
        return isDynamic2();
    }

    /** Long label if present, else short label, else an empty string. */
    default String getLabel() {
        CharSequence longLabel = getLongLabel();
        if (longLabel != null) return longLabel.toString();
        // getShortLabel already turns a missing short label into an empty string, so a shortcut
        // with neither label gets an empty string.
        CharSequence shortLabel = getShortLabel();
        return shortLabel != null ? shortLabel.toString() : "";
    }
}
