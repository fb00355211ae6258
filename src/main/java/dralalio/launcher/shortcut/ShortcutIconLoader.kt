package dralalio.launcher.shortcut

import common.SystemShortcuts

/** The system's shortcuts, as the update tasks read them. */
typealias ShortcutIconLoader = SystemShortcuts

/** A shortcut's identity and change marker (id, package, user, last change), stored or current. */
typealias ShortcutRecord = ShortcutInfo3

/** The packages whose shortcuts are updated by ShortcutManager.onShortcutsChanged. */
typealias ShortcutUpdate = UpdateShortcutTask

/** The check, at start, whether the system's pinned shortcuts changed since they were stored. */
typealias ShortcutSync = CheckShortcutsChangedTask
