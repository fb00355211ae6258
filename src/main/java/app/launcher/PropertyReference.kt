package app.launcher

import kotlin.jvm.internal.PropertyReference0Impl

// The property references the Kotlin compiler makes for `instance::property`.
typealias PropertyReference = PropertyReference0Impl

/**
 * Same type as PropertyReference; the two names can be used interchangeably.
 */
typealias BoundPropertyReference = PropertyReference0Impl
