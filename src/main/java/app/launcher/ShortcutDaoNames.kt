package app.launcher

import dralalio.launcher.shortcut.ShortcutDao

/** Deletes the stored shortcuts with the given ids (HideShortcutsTask's name for it). */
fun ShortcutDao.deleteIds(ids: IntArray) = deleteShortcuts(ids)
