package app.launcher

/** The target of a home-screen item that opens an app of one user. */
class AppTarget(val packageUser: PackageUser)
