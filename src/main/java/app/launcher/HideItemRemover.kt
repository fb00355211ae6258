package app.launcher

/** Removes the stored items of uninstalled packages (started on construction). */
typealias HideItemRemover = RemoveDeleteTask
