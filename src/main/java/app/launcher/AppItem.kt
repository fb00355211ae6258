package app.launcher

/** A row that shows an installed app: [info] is what it shows. */
interface AppItem {
    val info: AppInfo
}
