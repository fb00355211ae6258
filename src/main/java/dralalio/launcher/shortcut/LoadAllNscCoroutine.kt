package dralalio.launcher.shortcut

/** The outer step of loading every shortcut (LoadAllNscInnerCoroutine names its parent so). */
internal typealias LoadAllNscCoroutine = LoadAllNscCoroutine2
