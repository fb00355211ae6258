package app.launcher

/** The answer to a permission request: the same states as [PermissionState]. */
typealias PermissionResult = PermissionState
