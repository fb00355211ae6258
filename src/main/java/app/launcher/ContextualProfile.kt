package app.launcher

/**
 * A contextual profile an automation app (Tasker, Automate, MacroDroid) switches on and off: a row of the
 * ContextualProfile table, which [Task] holds (feed type = id, uuid, flags, creation and last trigger time).
 */
typealias ContextualProfile = Task
