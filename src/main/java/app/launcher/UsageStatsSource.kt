package app.launcher

/** Room DAO of the Oc table (the launches of items); [UsageStatsSourceImpl] implements it. */
abstract class UsageStatsSource {

    /** The launches from [start] to [end] (milliseconds), oldest first. */
    abstract fun getSessions(start: Long, end: Long): Array<LaunchSession>

    abstract fun clear()
}
