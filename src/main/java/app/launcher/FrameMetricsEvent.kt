package app.launcher

/** An event of the calendar dialog's list: an event with its location and colour. */
typealias FrameMetricsEvent = EventData
