package dralalio.launcher.util

/**
 * An app, shortcut or widget entity whose data can't be used (invalid intent, missing label, ...).
 */
class EntityException(message: String) : Exception(message)
