package app.launcher

/** The queue a [ScheduledTask] belongs to; a task may be in one queue only. */
interface TaskOwner
